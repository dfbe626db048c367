/*
 * Registers one shared instance of each screen view with HSPUiFactory under its action string, so
 * a URI with that action gets that view; the context is not used.
 */
package com.ixrorio.hsp.ui.view;

import android.content.Context;

import com.ixrorio.hsp.ui.HSPUiFactory;

/**
 * Registers the SDK's screens by URI action.
 */
public final class ViewInitializer {

	private ViewInitializer() {}

	public static void initialize(Context context) {
		HSPUiFactory.registerView("profile.myprofile", new MyProfileView());
		HSPUiFactory.registerView("ranking.list", new RankingListView());
	}
}
