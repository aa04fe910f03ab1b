/*
 * Wraps android.util.Log so that each level method first compares its priority with
 * GlobalPreferences.LOG_LEVEL, logs only at or above it, and returns 0 when the message is
 * dropped. Helpers format Bundles and stack traces, split long text into pieces and show debug
 * toasts.
 */
package com.lanrodex.dash.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

/**
 * android.util.Log that drops messages below GlobalPreferences.LOG_LEVEL, an Android priority
 * from 1 to 5 (2 verbose, 3 debug, 4 info, 5 warn).
 */
public class Log {

	/**
	 * The largest number of characters vlongStr puts in one log call.
	 */
	private static final int CHUNK = 4000;

	private static boolean on(int priority) {
		// A priority equal to the level passes: with a level of 4, i, w and e log while v and d
		// return 0.
		return priority >= GlobalPreferences.LOG_LEVEL;
	}

	public static int v(String tag, String msg) {
		return on(android.util.Log.VERBOSE) ? android.util.Log.v(tag, msg) : 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return on(android.util.Log.VERBOSE) ? android.util.Log.v(tag, msg, tr) : 0;
	}

	public static int d(String tag, String msg) {
		return on(android.util.Log.DEBUG) ? android.util.Log.d(tag, msg) : 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return on(android.util.Log.DEBUG) ? android.util.Log.d(tag, msg, tr) : 0;
	}

	public static int i(String tag, String msg) {
		return on(android.util.Log.INFO) ? android.util.Log.i(tag, msg) : 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return on(android.util.Log.INFO) ? android.util.Log.i(tag, msg, tr) : 0;
	}

	public static int w(String tag, String msg) {
		return on(android.util.Log.WARN) ? android.util.Log.w(tag, msg) : 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return on(android.util.Log.WARN) ? android.util.Log.w(tag, msg, tr) : 0;
	}

	public static int e(String tag, String msg) {
		return on(android.util.Log.ERROR) ? android.util.Log.e(tag, msg) : 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return on(android.util.Log.ERROR) ? android.util.Log.e(tag, msg, tr) : 0;
	}

	public static int e(String tag, Throwable tr) {
		// Only the stack trace is logged, as the text getStackTraceString makes.
		return on(android.util.Log.ERROR) ? android.util.Log.e(tag, getStackTraceString(tr)) : 0;
	}

	public static int wtf(String tag, String msg) {
		// wtf skips the level check and always goes to android.util.Log.
		return android.util.Log.wtf(tag, msg);
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	public static String getBundleString(Bundle bundle) {
		if (bundle == null)
			return "null";
		StringBuilder sb = new StringBuilder("Bundle[");
		for (String key : bundle.keySet()) {
			// Entries come in keySet order, each as key=value followed by a semicolon: a Bundle
			// holding a=1 gives Bundle[a=1;].
			sb.append(key).append('=').append(bundle.get(key)).append(';');
		}
		return sb.append(']').toString();
	}

	/**
	 * Logs a long text at verbose level in pieces that the log buffer keeps whole.
	 */
	public static void vlongStr(String tag, String text) {
		if (text == null) {
			v(tag, "null");
			return;
		}
		// Example: 9000 characters log as 0 to 4000, 4000 to 8000 and 8000 to 9000; an empty text
		// logs nothing, and each piece still goes through the verbose check.
		for (int i = 0; i < text.length(); i += CHUNK) {
			v(tag, text.substring(i, Math.min(text.length(), i + CHUNK)));
		}
	}

	/**
	 * Shows the message as a toast only with the developer settings on.
	 */
	public static void debugToast(Context context, String msg) {
		// The message is logged at debug level whether or not the toast shows; a null context only
		// skips the toast.
		d("debugToast", msg);
		if (GlobalPreferences.UNDER_THE_HOOD_VISIBLE && context != null)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
