package com.ralrador.android.client;

import android.util.Log;

/**
 * Writes to the Android log under one tag, or under the caller's class name.
 */
public class LogHelper {
	private static final String TAG = "Wallet";

	public static void addDebugLog(String msg) {
		Log.d(TAG, msg);
	}

	public static void addErrorLog(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void addVerboseLog(Object caller, String msg) {
		Log.v(caller.getClass().getSimpleName(), msg);
	}
}
