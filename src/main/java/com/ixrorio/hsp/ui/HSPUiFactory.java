/*
 * Maps action strings to the screen builders that HSPUiActivity looks up when it starts.
 */
package com.ixrorio.hsp.ui;

import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's screens, registered by URI action.
 */
public final class HSPUiFactory {

	/** builds a screen's view inside HSPUiActivity */
	public interface HSPUiView {
		View createView(HSPUiActivity activity, HSPUiUri uri);
	}

	/**
	 * Registering an action again replaces its builder; an unregistered action gets null.
	 */
	private static final Map<String, HSPUiView> sViews = new HashMap<String, HSPUiView>();

	private HSPUiFactory() {}

	public static void registerView(String action, HSPUiView view) {
		sViews.put(action, view);
	}

	public static HSPUiView getView(String action) {
		return sViews.get(action);
	}

	/**
	 * Builds a URI with the action and an empty parameter bundle.
	 */
	public static HSPUiUri getUiUri(String action) {
		return new HSPUiUri(action, new Bundle());
	}
}
