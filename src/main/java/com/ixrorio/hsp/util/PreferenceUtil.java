/*
 * Opens the SDK's private preferences file through ResourceUtil's context and keeps a random UUID
 * in it as the device id, created on the first request.
 */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.UUID;

/**
 * The SDK's SharedPreferences.
 */
public final class PreferenceUtil {

	private static final String PREFERENCES_NAME = "hsp_preferences";
	private static final String KEY_DEVICE_ID = "device_id";

	private PreferenceUtil() {}

	public static SharedPreferences getPreferences() {
		return ResourceUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return this device's id for sign-in and push, made once and kept
	 */
	public static synchronized String getDeviceId() {
		SharedPreferences preferences = getPreferences();
		String deviceId = preferences.getString(KEY_DEVICE_ID, null);
		// The method is synchronized so that two first calls cannot each create a different id.
		// commit() writes at once, so the id is stored before it is returned.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}
}
