/*
 * Tracks whether Wi-Fi or mobile data is connected and forwards each change to registered Android
 * Handlers. start creates the single instance, whose constructor builds the shared receiver. It
 * then adds the caller's handler and registers the receiver once. On each connectivity broadcast
 * the receiver compares both flags with the stored ones, and only when one differs does it update
 * the state and send every handler its own message code. stop unregisters the receiver and drops
 * every handler, and all state is static, so every caller shares one receiver and one handler map.
 */
package com.calreto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

public class NetworkStatusListener{
	
	/**
	 * Both flags start false, so a first broadcast reporting no connection sends nothing, while
	 * one reporting Wi-Fi up (true vs stored false) notifies handlers.
	 */
	static boolean mWifiConnected = false;
	static boolean mMobileConnected = false;
	private static int mState = -1; // -1 unknown, 0 disconnected, 1 connected
	/**
	 * Maps each handler to the message code it receives; putting the same handler again replaces
	 * its code rather than adding a second entry.
	 */
	private static HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	
	private static NetworkStatusListener mThis = null;
	private static ConnectivityBroadcastReceiver mReceiver;
	
	public static void start(Context context, Handler handler, int msg) {
		// This has to happen before startNetworkListening, because the constructor is what creates
		// mReceiver.
		if (mThis == null) {	mThis = new NetworkStatusListener();	}
		registerHandler(handler, msg);
		startNetworkListening(context);
		
		AMGUtil.PrintLog("ConnectivityBroadcastReceiver: start");
	}
	
	public static void stop() {
		stopNetworkListening();
		mHandlers.clear();
		AMGUtil.PrintLog("ConnectivityBroadcastReceiver: stop");
	}

	public NetworkStatusListener() {
		mReceiver = new ConnectivityBroadcastReceiver();
	}
	
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction(); 
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) { 
				try {
					boolean wifiConnected, mobileConnected;
					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					wifiConnected = (infoWifi == null) ? false : infoWifi.isConnected();
					mobileConnected = (info == null) ? false : info.isConnected();
					
					// Example: stored wifi=true, mobile=false and new wifi=false, mobile=true
					// counts as a change, so state stays 1 but handlers are still notified.
					if (mWifiConnected != wifiConnected || mMobileConnected != mobileConnected) {

						if (wifiConnected || mobileConnected) {
							mState = 1;

							AMGUtil.PrintLog("ConnectivityBroadcastReceiver: connected (wifi = " + wifiConnected
									+ ", mobile = " + mobileConnected + ")");
							
						} else {
							mState = 0;
							
							AMGUtil.PrintLog("ConnectivityBroadcastReceiver: disconnected");
						}
						
			        	mWifiConnected = wifiConnected;
			        	mMobileConnected = mobileConnected;

						// Notify every registered handler with its own message code
						Iterator<Handler> iterator = mHandlers.keySet().iterator();
						while (iterator.hasNext()) {
								Handler handler = iterator.next();
								// The message carries only the registered code as its what field,
								// so it signals that a change happened, not which network changed.
								Message msg = Message.obtain(handler, mHandlers.get(handler).intValue()); 
								handler.sendMessage(msg);
						}
					}
					
				} catch(Exception e) {
					
				}

			} 
		} 
	}
	
	private static Context mContext = null;
	private static boolean mListening = false;
	/**
	 * The mListening guard keeps repeated start calls from registering the receiver twice; the
	 * context is kept so stopNetworkListening can unregister through the same one.
	 */
	public static synchronized void startNetworkListening(Context context) {
	   if (!mListening) {
	      // Register a BroadcastReceiver for CONNECTIVITY_ACTION broadcasts
		   mContext = context;
	       IntentFilter filter = new IntentFilter();
	       filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	       context.registerReceiver(mReceiver, filter);
	       mListening = true;
	   }
	}
	
	public static synchronized void stopNetworkListening() {
	   if (mListening) {
		  mContext.unregisterReceiver(mReceiver);
	      mContext = null;
	      mListening = false;
	   }
	}
	
	public static void registerHandler(Handler handler, int msg) {
		mHandlers.put(handler, msg);
	}
	
	public static void unregisterHandler(Handler handler) {
		mHandlers.remove(handler);
	}
}
