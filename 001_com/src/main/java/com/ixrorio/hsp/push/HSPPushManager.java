package com.ixrorio.hsp.push;

import android.content.Context;

/** placeholder until the push branch lands */
public final class HSPPushManager {
	public enum NPushType { IXRORIO, LINE }
	private static final HSPPushManager sInstance = new HSPPushManager();
	public static HSPPushManager getInstance() { return sInstance; }
	public NPushType getNPushType() { return NPushType.IXRORIO; }
	public static void checkNPush(Context context) {}
}
