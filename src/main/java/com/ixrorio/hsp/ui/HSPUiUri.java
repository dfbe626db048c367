/*
 * Holds a screen's action string and the Bundle of its parameters. setParameter and getParameter
 * write and read string values in that same Bundle, so a change also shows through
 * getParameters().
 */
package com.ixrorio.hsp.ui;

import android.os.Bundle;

/**
 * A screen of the SDK: its action (such as "ranking.list") and its parameters.
 */
public class HSPUiUri {

	private final String mAction;
	private final Bundle mParameters;

	public HSPUiUri(String action, Bundle parameters) {
		mAction = action;
		mParameters = parameters;
	}

	public String getAction() {
		return mAction;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameter(String key, String value) {
		mParameters.putString(key, value);
	}

	public String getParameter(String key) {
		return mParameters.getString(key);
	}
}
