/*
 * Pairs start and end calls by name under one class lock and logs the elapsed milliseconds.
 */
package com.ixrorio.hsp.debug;

import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs how long a named piece of work took.
 */
public final class ProfilingManager {
	private static final String TAG = "ProfilingManager";

	private static final Map<String, Long> sStartTimes = new HashMap<String, Long>();

	private ProfilingManager() {}

	public static synchronized void startTimeMeasure(String name) {
		// Starting a name again overwrites its earlier start.
		sStartTimes.put(name, System.currentTimeMillis());
	}

	public static synchronized void endTimeMeasure(String name) {
		// Removed so that each start is logged once; an end without a start logs nothing.
		Long start = sStartTimes.remove(name);
		if (start != null) {
			Log.d(TAG, name + ": " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
