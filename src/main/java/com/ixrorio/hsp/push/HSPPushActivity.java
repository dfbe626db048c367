/*
 * Displays a push message as plain text in a TextView built in code.
 */
package com.ixrorio.hsp.push;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Opened from a push notification: shows its message.
 */
public class HSPPushActivity extends Activity {
	/**
	 * Extra key shared with HSPPushReceiver, which reads it from the broadcast and puts it on the
	 * opening intent.
	 */
	public static final String EXTRA_MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView messageView = new TextView(this);
		messageView.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
		setContentView(messageView);
	}
}
