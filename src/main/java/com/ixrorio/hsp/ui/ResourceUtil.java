/*
 * Keeps the application context that initialize() sets and uses it to look up the SDK's string
 * resources by dotted name. initialize() must run before getContext() or getString() returns
 * anything useful.
 */
package com.ixrorio.hsp.ui;

import android.content.Context;

/**
 * Resource 유틸리티: the SDK's strings are named "hsp.a.b" and stored as resource hsp_a_b.
 */
public final class ResourceUtil {

	private static Context sContext;

	private ResourceUtil() {}

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	public static String getString(String name) {
		int id = sContext.getResources().getIdentifier(name.replace('.', '_'), "string",
				sContext.getPackageName());
		return sContext.getString(id);
	}
}
