/*
 * Keeps the launching info as one shared JSON object and reads its flags.
 */
package com.ixrorio.hsp.auth.lnc;

import org.json.JSONObject;

/**
 * The launching info that login gets from the HSP server: service domain, detection flags, servers.
 */
public final class LncInfoManager {

	/**
	 * Starts as an empty object, so every getter gives false before login; volatile because
	 * login's worker thread replaces it.
	 */
	private static volatile JSONObject sLncInfo = new JSONObject();

	private LncInfoManager() {}

	public static void setLncInfo(JSONObject lncInfo) {
		sLncInfo = lncInfo;
	}

	public static JSONObject getLncInfo() {
		return sLncInfo;
	}

	/**
	 * optBoolean gives false when a flag is absent.
	 */
	public static boolean useRootingDetection() {
		return sLncInfo.optBoolean("useRootingDetection");
	}

	public static boolean isPlayableOnRootedPhone() {
		return sLncInfo.optBoolean("playableOnRootedPhone");
	}

	public static boolean useHackingDetection() {
		return sLncInfo.optBoolean("useHackingDetection");
	}

	public static boolean isPlayableOnHackedPhone() {
		return sLncInfo.optBoolean("playableOnHackedPhone");
	}
}
