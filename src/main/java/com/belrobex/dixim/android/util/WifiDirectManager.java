/*
 * Sets up Wi-Fi P2P and routes its broadcasts to a WifiP2pReceiver. initialize, or start with a
 * no-op listener, adds four P2P actions to the intent filter, obtains the WifiP2pManager and opens
 * a channel on the main looper. register then attaches a receiver to this manager's channel and
 * context and registers it for that filter, and unregister removes it. release drops the
 * references, so unregister has to come first.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

public class WifiDirectManager {

	private WifiP2pManager manager = null;
	private final IntentFilter intentFilter = new IntentFilter();
	private Channel channel = null;
	private Context context = null;
	@SuppressWarnings( "unused" )
	private ActionListener actionListener = null;
	private WifiP2pReceiver receiver = null;

	/**
	 * Every callback is empty, so registering this receiver only keeps the P2P broadcasts
	 * registered.
	 */
	private WifiP2pReceiver defaultReceiver = new WifiP2pReceiver() {

		@Override
		public void onConnectionChanged( NetworkInfo info ) {
		}

		@Override
		public void onPeersChanged() {
		}

		@Override
		public void onStateChanged( int state ) {
		}

		@Override
		public void onThisDeviceChanged( WifiP2pDevice device ) {
		}

		@Override
		public void onPeersAvailable( WifiP2pDeviceList peers ) {
		}

	};

	/**
	 * Initializes with a no-op {@code ActionListener}.
	 */
	public boolean start( Context context ) {

		ActionListener listener = new ActionListener() {

			@Override
			public void onFailure( int reasonCode ) {
			}

			@Override
			public void onSuccess() {
			}

		};

		boolean result = initialize( context, listener );

		return result;
	}

	public boolean initialize( Context context, ActionListener actionListener ) {
		this.context = context;
		this.actionListener = actionListener;
		intentFilter.addAction( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION );
		intentFilter.addAction( WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION );
		intentFilter.addAction( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION );
		intentFilter.addAction( WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION );
		manager = ( WifiP2pManager ) context.getSystemService( Context.WIFI_P2P_SERVICE );
		// The channel listener is null, so a lost framework channel is not reported through this
		// class.
		channel = manager.initialize( context, context.getMainLooper(), null );
		return true;
	}

	public void release() {
		context = null;
		actionListener = null;
		manager = null;
		channel = null;
	}

	public WifiP2pManager.Channel getChannel() {
		return channel;
	}

	public WifiP2pManager getManager() {
		return manager;
	}

	public void registerDefaultReceiver() {
		register( defaultReceiver );
	}

	/**
	 * Needs initialize first, since attach and registration use the channel and context stored
	 * there.
	 */
	public void register( WifiP2pReceiver receiver ) {
		receiver.attach( this, channel, context );
		this.receiver = receiver;
		BroadcastUtils.registerLegacy( context, receiver, intentFilter );
	}

	public void unregister() {
		// Only the receiver from the most recent register call is removed.
		if ( receiver != null ) {
			context.unregisterReceiver( receiver );
		}
	}

}
