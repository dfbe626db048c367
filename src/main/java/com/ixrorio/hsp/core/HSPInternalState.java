/*
 * Holds the SDK state in one volatile static field shared across threads.
 */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPState;

/**
 * The SDK's state, read through HSPCore.getState().
 */
public final class HSPInternalState {

	/**
	 * Null until initialize runs; any caller may set it, with no checks.
	 */
	private static volatile HSPState sState;

	private HSPInternalState() {}

	public static void initialize() {
		sState = HSPState.HSP_STATE_INIT;
	}

	public static HSPState getState() {
		return sState;
	}

	public static void setState(HSPState state) {
		sState = state;
	}
}
