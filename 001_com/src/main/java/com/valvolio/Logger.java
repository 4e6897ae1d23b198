/*
 * Writes the app's messages to logcat under one fixed tag. The short and alias methods forward to
 * debug or info. Only the debug and verbose levels are gated by isDebug; warnings, info and errors
 * are always written.
 */
package com.valvolio;

import android.util.Log;

/** The app's log: every level goes to logcat under one tag. */
public class Logger {

	/**
	 * Gates only debug and verbose output, and with it d and print; the other levels ignore it.
	 */
	public static boolean isDebug = true;
	private static final String TAG = "wps";

	public static void d(String msg) {
		debug(msg);
	}

	public static void i(String msg) {
		info(msg);
	}

	public static void w(String msg) {
		// String.valueOf turns a null message into the text "null", so no level ever passes null
		// to Log.
		Log.w(TAG, String.valueOf(msg));
	}

	public static void debug(String msg) {
		if (isDebug) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void verbose(String msg) {
		if (isDebug) {
			Log.v(TAG, String.valueOf(msg));
		}
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void log(String msg) {
		info(msg);
	}

	public static void logInfo(String msg) {
		info(msg);
	}

	public static void print(String msg) {
		debug(msg);
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
