/*
 * Initialization only logs the call; no handler is registered and the context is not used.
 */
package com.ixrorio.hsp.webclient;

import android.content.Context;

import com.ixrorio.hsp.util.Log;

/**
 * Handlers for the SDK's web pages. No screen of this game loads web pages, so there is none to
 * register.
 */
public final class HSPWebClientHandlerManager {
	private static final String TAG = "HSPWebClientHandlerManager";

	private HSPWebClientHandlerManager() {}

	public static void initialize(Context context) {
		Log.d(TAG, "initialize()");
	}
}
