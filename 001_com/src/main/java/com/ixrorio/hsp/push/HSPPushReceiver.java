package com.ixrorio.hsp.push;

/** placeholder until the push branch lands */
public class HSPPushReceiver extends android.content.BroadcastReceiver {
	@Override
	public void onReceive(android.content.Context context, android.content.Intent intent) {}
}
