/*
 * Chooses the NPush client from the settings and, for the IXRORIO type, asks the NPush service to
 * subscribe this device. The singleton keeps the chosen type for getNPushType.
 */
package com.ixrorio.hsp.push;

import android.content.Context;
import android.content.Intent;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

import kr.ixrorio.android.npush.library.NPushIntent;
import kr.ixrorio.android.npush.service.NPushMessageService;

/**
 * The game's push: which NPush client the settings choose, and its subscription at start.
 */
public class HSPPushManager {
	private static final String TAG = "HSPPushManager";

	public enum NPushType { IXRORIO, LINE }

	private static HSPPushManager sInstance;

	/**
	 * IXRORIO until checkNPush runs with push enabled; a disabled push leaves it unchanged.
	 */
	private NPushType mNPushType = NPushType.IXRORIO;

	public static synchronized HSPPushManager getInstance() {
		if (sInstance == null) {
			sInstance = new HSPPushManager();
		}
		return sInstance;
	}

	private HSPPushManager() {}

	public NPushType getNPushType() {
		return mNPushType;
	}

	/**
	 * When push is used: takes the NPush type from the settings (HSP_NPUSH_TYPE, IXRORIO when
	 * absent) and, for IXRORIO, starts the NPush service asking it to subscribe the game's push
	 * service id (HSP_PUSH_SERVICE_ID) for this device. The LINE client isn't part of this app.
	 */
	public static void checkNPush(Context context) {
		HSPConfiguration configuration = HSPConfiguration.getInstance(context);
		if (!configuration.isUsePush()) {
			return;
		}
		HSPPushManager manager = getInstance();
		// Exact, case-sensitive match: "LINE" picks LINE, while "line", any other value or an
		// absent item picks IXRORIO.
		manager.mNPushType = NPushType.LINE.name().equals(configuration.getConfigurationItem("HSP_NPUSH_TYPE"))
				? NPushType.LINE : NPushType.IXRORIO;
		Log.d(TAG, "NPush type : " + manager.mNPushType);
		// LINE stops here with only the type recorded.
		if (manager.mNPushType != NPushType.IXRORIO) {
			return;
		}

		// The target is the device id, so the subscription belongs to this device.
		Intent intent = new Intent(context, NPushMessageService.class)
				.setAction(NPushIntent.REQUEST_SUBSCRIBE_INTENT)
				.putExtra(NPushIntent.EXTRA_SERVICE_ID, configuration.getConfigurationItem("HSP_PUSH_SERVICE_ID"))
				.putExtra(NPushIntent.EXTRA_TARGET_ID, PreferenceUtil.getDeviceId());
		// Starts the service each time checkNPush runs with push on.
		context.startService(intent);
	}
}
