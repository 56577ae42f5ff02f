package com.custom.share;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This class is used for checking the internet connection of the device.
 */
public class Internet_Check {

	/**
	 * @return true when the active network is connected.
	 */
	public static boolean checkInternetConnection(Activity mActivity) {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
