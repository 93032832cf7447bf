/*
 * Base broadcast receiver for Wi-Fi P2P events. onReceive maps each of the four P2P actions to its
 * abstract callback, pulling the state, network info or device extra from the intent, and ignores
 * any other action. attach, called by WifiDirectManager.register, supplies the helper, channel and
 * context that subclasses use, and onPeersAvailable receives peer lists as a PeerListListener.
 */
package com.belrobex.dixim.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

public abstract class WifiP2pReceiver extends BroadcastReceiver implements
		WifiP2pManager.PeerListListener {

	protected Context context;
	protected WifiP2pManager.Channel channel;
	protected WifiDirectManager helper = null;

	public void attach( WifiDirectManager helper, WifiP2pManager.Channel channel, Context context ) {
		this.helper = helper;
		this.channel = channel;
		this.context = context;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();
		if ( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals( action ) ) {
			// -1 is passed on when the intent carries no state extra.
			int state = intent.getIntExtra( WifiP2pManager.EXTRA_WIFI_STATE, -1 );
			onStateChanged( state );
		} else if ( WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals( action ) ) {
			onPeersChanged();
		} else if ( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals( action ) ) {
			// getParcelableExtra returns null when the extra is absent, and that null reaches the
			// callback unchanged.
			NetworkInfo networkInfo = intent.getParcelableExtra( WifiP2pManager.EXTRA_NETWORK_INFO );
			onConnectionChanged( networkInfo );
		} else if ( WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals( action ) ) {
			WifiP2pDevice nodeDevice = intent.getParcelableExtra(  WifiP2pManager.EXTRA_WIFI_P2P_DEVICE );
			onThisDeviceChanged( nodeDevice );
		}
	}

	public abstract void onStateChanged( int state );

	public abstract void onPeersChanged();

	public abstract void onConnectionChanged( NetworkInfo networkInfo );

	public abstract void onThisDeviceChanged( WifiP2pDevice device );

	@Override
	public abstract void onPeersAvailable( WifiP2pDeviceList peers );

}
