/*
 * onReceive handles two kinds of broadcast. An RSSI change updates the service's wifiRssi and
 * pushes it to every registered signal listener. Any other intent is treated as a connectivity
 * change: networkType maps it to one of three service callbacks.
 */
package com.dravitia.scrambl3.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dravitia.scrambl3.service.Scrambl3Service;

/**
 * Tells the service of network changes: the active network's type on connectivity changes, and
 * the Wi-Fi signal (RSSI) on signal changes.
 */
public class NetworkReceiver extends BroadcastReceiver
{
	private final Scrambl3Service service;

	public NetworkReceiver(Scrambl3Service service)
	{
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			// When the extra is missing, the previous wifiRssi is kept as the default.
			service.wifiRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, service.wifiRssi);
			for (Scrambl3Service.WifiSignalListener l : service.wifiSignalListeners) {
				l.onWifiSignalChanged(service.wifiRssi);
			}
			// Returning here keeps a signal change from reaching the connectivity callbacks.
			return;
		}

		String type = networkType(context);
		System.out.println("NetworkReceiver::onReceive() Network type is " + type + ".");
		if (type.equals("WIFI")) {
			service.onWifiConnected();
		} else if (type.equals("MOBILE")) {
			service.onMobileConnected();
		} else {
			service.onNoNetwork();
		}
	}

	/**
	 * "WIFI", "MOBILE" or "NONE", from the active network.
	 */
	public static String networkType(Context context)
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		// Any connected network that is not TYPE_WIFI, such as Ethernet, is reported as MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}
}
