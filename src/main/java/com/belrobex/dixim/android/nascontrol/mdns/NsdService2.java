/*
 * Discovers _http._tcp. services over Android NSD while the active network is Wi-Fi or Ethernet,
 * keeps NasDevice entries for the names isNasService accepts, and pushes that list to a
 * ServiceListener. discoveryListener registers a ServiceInfoCallbackListener for each found name,
 * and its onServiceUpdated picks the first IPv4 address and then adds or replaces the entry; lost
 * services are removed. Connectivity and screen broadcasts start and stop discovery through
 * handler posts, and screen-off tears everything down after 5 s unless the screen comes back on
 * first. Unbinding schedules stopSelf after 30 s and rebinding cancels it, while onCreate starts
 * discovery and onDestroy stops it and unregisters the receivers.
 */
package com.belrobex.dixim.android.nascontrol.mdns;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ext.SdkExtensions;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresExtension;

import com.belrobex.dixim.android.nascontrol.NasDevice;
import com.belrobex.dixim.android.nascontrol.ListItem;
import com.belrobex.dixim.android.util.BroadcastUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class NsdService2 extends MDNSService {
    /**
     * Fixed at 2; appended to log tags and returned by getStatus.
     */
    private final int version = 2;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * service; every delayed stop and discovery restart runs there.
     */
    private final Handler   handler = new Handler();
    /**
     * Holds NasDevice entries matched by title; every read and write sits inside synchronized
     * (resolvedServices) because service-info callbacks run on whatever thread delivers them.
     */
    private final List<ListItem>   resolvedServices = new ArrayList<>();
    private ServiceListener     listener = null;
    /**
     * Starts true; turns false only when onDiscoveryStarted confirms, and back to true on a stop,
     * a failed stop or a failed start, so it mirrors confirmed NsdManager state rather than
     * requests.
     */
    private boolean discoveryStopped = true;
    /**
     * Pending 30 s self-stop posted by onUnbind; while it is non-null the screen receiver leaves
     * discovery alone because the service is winding down.
     */
    private Runnable stopSelfTask = null;
    /**
     * Pending 5 s screen-off teardown; screen-on and onRebind check it to tell whether a teardown
     * was scheduled.
     */
    private Runnable waitStopDiscoveryTask = null;

    /**
     * Non-null only while the active network is Wi-Fi or Ethernet; connectivity broadcasts act
     * only when this field switches between null and non-null.
     */
    private NetworkInfo     activeNetwork = null;
    /**
     * Also marks whether the connectivity receiver is registered: initConnectivity sets it and
     * registers, and unregisterConnectivityReceiver unregisters and nulls it.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Changed by addBinding and removeBinding but only logged; stop timing follows onUnbind and
     * onRebind instead.
     */
    private int bindCount = 0;

    private static void logError(String tag, String msg) {
    }

    private static void logDebug(String tag, String msg) {
    }

    /**
     * Does nothing when already initialised, so screen-on and rebind can call it repeatedly. Takes
     * the current network as activeNetwork only if it is Wi-Fi or Ethernet; with mobile data or no
     * network the field stays null and discovery waits for a broadcast.
     */
    private void initConnectivity() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            BroadcastUtils.registerExported(this, connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni != null) logDebug("diximNsdService" + version, "onCreate ni type=" + ni.getType());
            else logDebug("diximNsdService" + version, "onCreate ni null");
            if (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                activeNetwork = ni;
            }
        }
    }

    private void registerScreenReceiver() {
        // One receiver is registered once per action with separate filters;
        // unregisterScreenReceiver removes it with a single call.
        BroadcastUtils.registerLegacy(this,  screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        BroadcastUtils.registerLegacy(this,  screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }


    private void unregisterConnectivityReceiver() {
        // Guarded so that a second call, for example screen-off teardown followed by onDestroy,
        // does not unregister twice.
        if (connectivityManager != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityManager = null;
            activeNetwork = null;
        }
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    NsdManager nsdManager;

    /**
     * Removes a pending 30 s self-stop; does nothing when none is pending.
     */
    private void cancelStopSelf() {
        logDebug("diximNsdService" + version, "cancelStopSelf");
        if (stopSelfTask != null) {
            handler.removeCallbacks(stopSelfTask);
            stopSelfTask = null;
        }
    }

    private void scheduleStopSelf() {
        logDebug("diximNsdService" + version, "scheduleStopSelf");
        // Replaces stopSelfTask with a new runnable; stopSelf runs after 30 s unless
        // cancelStopSelf removes it first, and the field is cleared when it runs.
        stopSelfTask = new Runnable() {
            @Override
            public void run() {
                logDebug("diximNsdService" + version, "stopTask run");
                stopSelfTask = null;
                stopSelf();
            }
        };
        handler.postDelayed(stopSelfTask, 30000);
    }


    private void startDiscovery() {
        // Because the flag changes only in listener callbacks, a call made after a stop request
        // but before onDiscoveryStopped still finds discovery running and returns;
        // startDiscoveryIfConnected restarts it once the stop is confirmed.
        if (!discoveryStopped) {
            logDebug("diximNsdService" + version, "started discovery()");
            return;
        }
        // Results arrive in discoveryListener, which filters them with isNasService.
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        logDebug("diximNsdService" + version, "discovery()");
    }

    private void stopDiscovery() {
        logDebug("diximNsdService" + version, "stopDiscovery");
        // The flag is left unchanged here; onDiscoveryStopped or onStopDiscoveryFailed sets it
        // once NsdManager answers.
        if (!discoveryStopped) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            logDebug("diximNsdService" + version, "stopDiscovery finish");
        }
        synchronized (serviceInfoCallbacks) {
            // Unregistering needs extension 7 of the TIRAMISU SDK extension, the same check under
            // which callbacks are registered; the map is cleared either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) >= 7) {
                for (ServiceInfoCallbackListener callback : serviceInfoCallbacks.values()) {
                    nsdManager.unregisterServiceInfoCallback(callback);
                }
            }
            serviceInfoCallbacks.clear();
        }
        // Cancels a pending screen-off teardown so it cannot run after this stop; this is the only
        // place the field is nulled.
        if (waitStopDiscoveryTask != null) {
            handler.removeCallbacks(waitStopDiscoveryTask);
            waitStopDiscoveryTask = null;
        }
    }

    /**
     * Reacts only to transitions: a usable network appearing while activeNetwork is null posts a
     * start, and losing it while non-null posts a clear and a stop. Example: a switch from Wi-Fi
     * straight to Ethernet keeps activeNetwork non-null, so nothing restarts.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
                return;
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                if (activeNetwork == null) {
                    activeNetwork = ni;
                    logDebug("diximNsdService" + version, "CONNECTIVITY_ACTION onReceive Connect");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the handler thread because a disconnect may have
                            // cleared the field after the post.
                            if (activeNetwork != null) {
                                startDiscovery();
                                logDebug("diximNsdService" + version, "run disocerty");
                            }
                        }
                    });
                }
            } else {
                if (activeNetwork != null) {
                    activeNetwork = null;
                    logDebug("diximNsdService" + version, "CONNECTIVITY_ACTION onReceive Disconnect");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The list is emptied and the listener told before discovery stops, so
                            // no stale devices stay listed while the stop is pending.
                            synchronized (resolvedServices) {
                                resolvedServices.clear();
                                if (listener != null)
                                    listener.onServicesChanged(resolvedServices);
                            }
                            stopDiscovery();
                            logDebug("diximNsdService" + version, "run stopDisocerty");
                        }
                    });
                }
            }
        }
    };

    /**
     * Screen off schedules a teardown 5 s later, and screen on within that window removes it;
     * otherwise screen on reconnects and restarts discovery. Both are skipped while a self-stop is
     * pending.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                logDebug("diximNsdService" + version, "ACTION_SCREEN_OFF onReceive");
                if (stopSelfTask == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the handler thread because onUnbind may have
                            // scheduled a stop after the broadcast arrived.
                            if (stopSelfTask == null) {
                                waitStopDiscoveryTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unregistering connectivity first keeps later
                                        // connectivity broadcasts from restarting discovery while
                                        // the screen is off.
                                        unregisterConnectivityReceiver();
                                        synchronized (resolvedServices) {
                                            resolvedServices.clear();
                                            if (listener != null)
                                                listener.onServicesChanged(resolvedServices);
                                        }
                                        stopDiscovery();
                                        logDebug("diximNsdService" + version, "run stopDisocerty");
                                    }
                                };
                                handler.postDelayed(waitStopDiscoveryTask, 5000);
                            }
                        }
                    });
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                logDebug("diximNsdService" + version, "ACTION_SCREEN_ON onReceive");
                if (stopSelfTask == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A teardown still inside its 5 s is removed, so receivers and
                            // discovery stay as they were.
                            if (waitStopDiscoveryTask != null) {
                                handler.removeCallbacks(waitStopDiscoveryTask);
                                logDebug("diximNsdService" + version, "run removeCallbacks waitStopDiscoveryTask");
                            } else if (stopSelfTask == null) {
                                // Registers the connectivity receiver again if the screen-off
                                // teardown removed it, which also refreshes activeNetwork.
                                initConnectivity();
                                if (activeNetwork != null) {
                                    startDiscovery();
                                    logDebug("diximNsdService" + version, "run disocerty");

                                }
                            }
                        }
                    });
                }
            }
        }
    };


    /**
     * Receives resolved details for one found service; it is registered only when extension 7 of
     * the TIRAMISU SDK extension is present.
     */
    @RequiresExtension(extension = 33, version = 7)
    class ServiceInfoCallbackListener implements NsdManager.ServiceInfoCallback {
        public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
            logDebug("ServiceInfoCallback", "onServiceInfoCallbackRegistrationFailed errorCode=" + errorCode);
        }

        public void onServiceInfoCallbackUnregistered() {
            logDebug("ServiceInfoCallback", "onServiceInfoCallbackUnregistered");
        }

        public void onServiceLost() {
            logDebug("ServiceInfoCallback", "onServiceLost");
        }

        /**
         * Builds a NasDevice from the chosen address and either appends it or replaces the entry
         * with the same title; the listener is notified only on append, not on replacement.
         */
        public void onServiceUpdated(@NonNull NsdServiceInfo serviceInfo) {
            logDebug("ServiceInfoCallback", "onServiceUpdated serviceInfo");
            logDebug("ServiceInfoCallback","serviceName" + serviceInfo.getServiceName());

            InetAddress host = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) >= 7) {
                    List<InetAddress> hostList = serviceInfo.getHostAddresses();
                    logDebug("resolveListener", "hostList.size() = " + hostList.size());

                    // Use the first IPv4 address
                    for (int i = 0; i < hostList.size(); ++i) {
                        logDebug("resolveListener", "hostList.get(" + i + ") = " + hostList.get(i).getHostAddress());
                        if (hostList.get(i) instanceof Inet4Address) {
                            host = hostList.get(i);
                            break;
                        }
                    }
                }
            } else {
                host = serviceInfo.getHost();
            }

            // Without an address the update is dropped and the list is left unchanged.
            if (host == null) {
                Log.e("diximNsdService" + version, "service Name = " + serviceInfo.getServiceName() + "is not host address");
                return;
            }

            logDebug("diximNsdService" + version, "service Name = " + serviceInfo.getServiceName() + " address=" + host);
            NasDevice item = new NasDevice(extractServiceName(serviceInfo.getServiceName()), host, serviceInfo.getPort());
            synchronized (resolvedServices) {
                // upsertService returns true only when no entry has this title, so the append
                // happens here while the lock is still held.
                if (upsertService(item)) {
                    resolvedServices.add(item);
                    if (listener != null)
                        listener.onServicesChanged(resolvedServices);
                }
            }
        }
    }

    /**
     * Maps each raw service name, as NsdManager reports it, to the one info callback registered
     * for it; guarded by synchronized (serviceInfoCallbacks) and emptied by stopDiscovery.
     */
    private final Map<String, ServiceInfoCallbackListener> serviceInfoCallbacks = new HashMap<>();

    /**
     * Posted when a stop completes or fails: a usable network that is present by then gets
     * discovery again.
     */
    private final Runnable startDiscoveryIfConnected = new Runnable() {
        @Override
        public void run() {
            if (activeNetwork != null) {
                startDiscovery();
            }
        }
    };

    /**
     * Browse callbacks for startDiscovery: found services get an info callback, and lost services
     * are removed from both the list and the map.
     */
    NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        //  Called as a confirmation that the network service discovery started successfully.
        @Override
        public void onDiscoveryStarted(String regType) {
            logDebug("discoveryListener", "onDiscoveryStarted");
            discoveryStopped = false;
        }

        //  Called when a network service is discovered.
        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // Names that isNasService rejects are ignored entirely, so they never get an info
            // callback or a list entry.
            if (!isNasService(service.getServiceName()))
                return;

            synchronized (serviceInfoCallbacks) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) >= 7) {
                        logDebug("discoveryListener", "onServiceFound=" + service.getServiceName());
                        Executor executor;
                        // Runs each info callback directly on the thread NsdManager delivers it
                        // on, which is why list updates take the lock.
                        executor = (Runnable r) -> r.run();
                        ServiceInfoCallbackListener serviceInfoCallbackListener = new ServiceInfoCallbackListener();
                        // A service found again under the same name gets a new callback, and the
                        // old one is unregistered so only one stays active per name.
                        ServiceInfoCallbackListener previous = serviceInfoCallbacks.put(service.getServiceName(), serviceInfoCallbackListener);
                        if (previous != null) {
                            nsdManager.unregisterServiceInfoCallback(previous);
                        }

                        nsdManager.registerServiceInfoCallback(service, executor, serviceInfoCallbackListener);
                    }
                }
            }
        }

        // When the network service is no longer available. Called on a network disconnection etc.
        @Override
        public void onServiceLost(NsdServiceInfo service) {
            logDebug("discoveryListener", "onServiceLost");
            if (!isNasService(service.getServiceName()))
                return;
            // The list is matched by the extracted name, as onServiceUpdated stores it, while the
            // callback map below uses the raw name.
            String serviceName = extractServiceName(service.getServiceName());
            logDebug("discoveryListener", "service name=" + serviceName);
            synchronized (resolvedServices) {
                // The listener is notified only when an entry was actually removed; a service that
                // never resolved to IPv4 leaves the list unchanged.
                if (removeService(serviceName)) {
                    if (listener != null) {
                        listener.onServicesChanged(resolvedServices);
                    }
                }
            }
            synchronized (serviceInfoCallbacks) {
                ServiceInfoCallbackListener serviceInfoCallbackListener = serviceInfoCallbacks.get(service.getServiceName());
                if (serviceInfoCallbackListener != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) >= 7) {
                            nsdManager.unregisterServiceInfoCallback(serviceInfoCallbackListener);
                        }
                    }
                    // Removed from the map whether or not the extension allowed unregistering.
                    serviceInfoCallbacks.remove(service.getServiceName());
                } else {
                    logError("discoveryListenr", "mapServiceInfoCallback not found");
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            logDebug("discoveryListener", "onDiscoveryStopped");
            discoveryStopped = true;
            // A usable network that returned while the stop was pending gets discovery again.
            handler.post(startDiscoveryIfConnected);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            logDebug("discoveryListener", "onStartDiscoveryFailed");
            // No restart is posted here, unlike the stop paths; discovery starts again on the next
            // connectivity, screen-on or rebind event.
            discoveryStopped = true;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            logError("discoveryListener", "onStopDiscoveryFailed");
            // The listener is already released by NsdManager, so discovery counts as stopped and
            // is started again on the handler thread if a usable network is present.
            discoveryStopped = true;
            handler.post(startDiscoveryIfConnected);
        }
    };


    /**
     * Scans by title and replaces a match in place, returning false; with no match it returns true
     * and leaves the append to the caller. It is called only under the resolvedServices lock, and
     * the cast holds because only NasDevice items are ever added.
     */
    private boolean upsertService(NasDevice service) {
        for (int i = 0; i < resolvedServices.size(); ++i) {
            NasDevice item = (NasDevice) resolvedServices.get(i);
            if (item.getTitle().equals(service.getTitle())) {
                resolvedServices.set(i, service);
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the first entry whose title equals name and returns true, or returns false when none
     * matches; called only under the resolvedServices lock.
     */
    private boolean removeService(String name) {
        for (int i = 0; i < resolvedServices.size(); ++i) {
            NasDevice item = (NasDevice) resolvedServices.get(i);
            if (item.getTitle().equals(name)) {
                resolvedServices.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setListener(ServiceListener listener) {
        // A new listener gets the current list on the handler thread, and it receives the same
        // list object that later updates change.
        this.listener = listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run()  {
                    // Checked again because the listener may have been replaced or cleared before
                    // the post ran.
                    if (NsdService2.this.listener != null) {
                        synchronized (resolvedServices) {
                            NsdService2.this.listener.onServicesChanged(resolvedServices);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void addBinding() {
        ++bindCount;
        logDebug("diximNsdService" + version, "addBindCount=" + bindCount);
    }

    @Override
    public void removeBinding() {
        --bindCount;
        logDebug("diximNsdService" + version, "removeBindCount=" + bindCount);
    }

    @Override
    public void release() {
        // ignore
    }

    @Override
    public int getStatus() {
        // Returns the version constant, 2.
        return version;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        logDebug("diximNsdService" + version, "onCreate");
        // Without NsdManager the method returns before registering receivers or starting
        // discovery.
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            logDebug("NasListFragment", "getSystemService(Context.NSD_SERVICE) null");
            return;
        }
        registerScreenReceiver();
        initConnectivity();
        // Discovery starts at creation only on Wi-Fi or Ethernet; otherwise the connectivity
        // receiver starts it when such a network appears.
        if (activeNetwork != null) {
            startDiscovery();
        }
    }

    @Override
    public void onDestroy() {
        // Stops discovery and unregisters all info callbacks, then drops the connectivity receiver
        // and finally the screen receiver.
        stopDiscovery();
        unregisterConnectivityReceiver();
        unregisterScreenReceiver();

        super.onDestroy();
        logDebug("diximNsdService" + version, "onDestroy");
    }

    ///////////////////////////////////////////////////////////////////////////
    // 以下 Bound Service 用
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        logDebug("diximNsdService" + version, "onBind");
        // Only an explicit intent naming this class gets the superclass binder; any other intent
        // is forwarded to startService, and that bind returns null.
        ComponentName intentComponentName = intent.getComponent();
        if (intentComponentName != null) {
            ComponentName componentName = new ComponentName(this, NsdService2.class);
            if (intentComponentName.equals(componentName)) {
                return binder;
            }
        }
        startService(intent);
        return null;
    }


    @Override
    public void onRebind(Intent intent) {
        // Keeps the service alive when a client binds again within the 30 s stop delay, and
        // restores connectivity and discovery if a screen-off teardown ran meanwhile.
        cancelStopSelf();
        if (waitStopDiscoveryTask == null) {
            initConnectivity();
            if (activeNetwork != null) {
                startDiscovery();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logDebug("diximNsdService" + version, "onUnbind");
        // Each unbind schedules stopSelf 30 s later; returning true makes later binds call
        // onRebind, which cancels the pending stop.
        scheduleStopSelf();
        return true;
    }
}
