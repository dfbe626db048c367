/*
 * Turns each NPush broadcast that has a message into a system notification titled with the app's
 * label.
 */
package com.ixrorio.hsp.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixrorio.hsp.util.Log;

/**
 * Gets the NPush notification broadcast for the game's service id and posts a notification with
 * its message; opening it starts HSPPushActivity.
 */
public class HSPPushReceiver extends BroadcastReceiver {
	private static final String TAG = "HSPPushReceiver";
	/**
	 * One channel for all pushes; on API 26 and later it is created on each receive.
	 */
	private static final String CHANNEL_ID = "hsp_push";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(HSPPushActivity.EXTRA_MESSAGE);
		String eventId = intent.getStringExtra("eventId");
		Log.d(TAG, "push event " + eventId + " : " + message);
		// A broadcast without a message posts nothing.
		if (message == null) {
			return;
		}

		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
		// The id comes from the event id's hash; String.valueOf turns a missing id into "null", so
		// all such pushes share one id, and each replaces the previous notification.
		int id = String.valueOf(eventId).hashCode();
		Intent open = new Intent(context, HSPPushActivity.class)
				.putExtra(HSPPushActivity.EXTRA_MESSAGE, message)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The same id is the request code, so FLAG_UPDATE_CURRENT puts the newest message on the
		// matching pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist only from API 26; older builders take no channel id.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		nm.notify(id, builder.build());
	}
}
