/*
 * Checks whether the active network is connected or connecting and caches whether it is Wi-Fi;
 * isWiFi only returns that cached result, false until isOnline has seen a Wi-Fi connection.
 */
package com.EVTARO.android.Tide;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetConn {
	private static boolean isWifi = false;

	public static boolean isOnline(Context act) {
		boolean isp = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			isWifi = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			isp = true;
		} else
			// not connected to the internet
			isWifi = false;

		return isp;
	}

	public static boolean isWiFi() {
		return isWifi;
	}
}
