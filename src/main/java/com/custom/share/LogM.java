package com.custom.share;

import android.util.Log;

/**
 * Debug log of the share module, under one tag.
 */
public class LogM {

	private static final String TAG = "log_tag";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
