/*
 * Looks up a registered screen builder for the launch action and wraps its view in a vertical
 * layout with an optional back button. It closes at once when no builder is registered.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixrorio.hsp.util.Log;

/**
 * Shows the SDK screen registered for the launched URI's action. "_backbutton=true" adds a button
 * that closes the screen; no navigation bar is built, so "_gnbShow" changes nothing.
 */
public class HSPUiActivity extends Activity {
	private static final String TAG = "HSPUiActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action and parameters come from the extras that HSPUiLauncher puts on the intent.
		HSPUiUri uri = new HSPUiUri(getIntent().getStringExtra(HSPUiLauncher.EXTRA_ACTION),
				getIntent().getBundleExtra(HSPUiLauncher.EXTRA_PARAMETERS));
		HSPUiFactory.HSPUiView view = HSPUiFactory.getView(uri.getAction());
		if (view == null) {
			Log.d(TAG, "no screen for " + uri.getAction());
			finish();
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Only the exact string "true" adds the button.
		if ("true".equals(uri.getParameter("_backbutton"))) {
			Button back = new Button(this);
			back.setText(ResourceUtil.getString("hsp.common.backtogame"));
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			layout.addView(back);
		}
		// The screen's view fills the rest of the layout below the button.
		layout.addView(view.createView(this, uri), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}
}
