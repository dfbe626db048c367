/*
 * Starts HSPUiActivity with a URI's action and parameter bundle as extras.
 */
package com.ixrorio.hsp.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Opens an SDK screen in HSPUiActivity.
 */
public final class HSPUiLauncher {

	/**
	 * Package-private keys that HSPUiActivity reads back.
	 */
	static final String EXTRA_ACTION = "hsp.ui.action";
	static final String EXTRA_PARAMETERS = "hsp.ui.parameters";

	private static final HSPUiLauncher sInstance = new HSPUiLauncher();

	private HSPUiLauncher() {}

	public static HSPUiLauncher getInstance() {
		return sInstance;
	}

	public void launch(HSPUiUri uri) {
		Context context = ResourceUtil.getContext();
		// NEW_TASK lets a context that is not an activity start the screen.
		Intent intent = new Intent(context, HSPUiActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_ACTION, uri.getAction())
				.putExtra(EXTRA_PARAMETERS, uri.getParameters());
		context.startActivity(intent);
	}
}
