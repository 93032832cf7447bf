/*
 * Checks that WifiDirectManager, once started, passes each of the four Wi-Fi P2P broadcast actions
 * to the registered WifiP2pReceiver, and that after unregister and release a later broadcast no
 * longer reaches it. Broadcasts sent through the application context are handed over when the main
 * looper is idled, so each check follows an idle.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectManagerTest {

    @Test
    public void theRegisteredReceiverGetsEachWifiDirectBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        WifiDirectManager manager = new WifiDirectManager();
        // start returns true before the receiver is registered.
        assertTrue(manager.start(context));
        manager.register(new WifiP2pReceiver() {
            @Override public void onStateChanged(int state) { events.add("state " + state); }
            @Override public void onPeersChanged() { events.add("peers"); }
            @Override public void onConnectionChanged(NetworkInfo info) { events.add("connection " + info); }
            @Override public void onThisDeviceChanged(WifiP2pDevice device) { events.add("device " + device.deviceName); }
            @Override public void onPeersAvailable(WifiP2pDeviceList peers) { }
        });

        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "phone";
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The intent carries no network info extra, so onConnectionChanged receives null.
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        // Delivers the four queued broadcasts in the order they were sent.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("state 2", "peers", "connection null", "device phone"), events);

        manager.unregister();
        manager.release();
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        // The peers broadcast sent after unregister and release adds no event, so the count stays
        // at 4.
        assertEquals(4, events.size());
    }
}
