/*
 * Reads the active network from the ConnectivityManager and answers from it whether any connection
 * is up and whether that connection is Wi-Fi.
 */
package net.selsavik.android.lib.datadownloading.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager whether the device is online and how.
 */
public class NetworkStatus {

	public static boolean isOnWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Connected alone is not enough: the active network must also be of the Wi-Fi type.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean hasDataConnection(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service gives null, which both public checks treat as offline instead of
		// failing.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
