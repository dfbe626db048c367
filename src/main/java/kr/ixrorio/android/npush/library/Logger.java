/*
 * Writes every NPush client log under the single tag "NPush". w() and e(Throwable) pass their
 * values through String.valueOf, so a null logs as "null".
 */
package kr.ixrorio.android.npush.library;

import android.util.Log;

/**
 * NPush client log, over android.util.Log with one tag.
 */
public class Logger {
	private static final String TAG = "NPush";

	private Logger() {}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		Log.e(TAG, String.valueOf(tr), tr);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
