/*
 * Compares the launching info's serviceDomain with fixed names and reads its permission flags.
 */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;

/**
 * The service domain that login's launching info gives.
 */
public final class HSPServiceDomain {

	private HSPServiceDomain() {}

	private static boolean is(String domain) {
		// optString gives an empty string when the key is missing, so every check is false before
		// login.
		return domain.equals(LncInfoManager.getLncInfo().optString("serviceDomain"));
	}

	public static boolean isLineGame() {
		return is("LINE");
	}

	public static boolean isKakaoGame() {
		return is("KAKAO");
	}

	public static boolean isGBGame() {
		return is("GB");
	}

	public static final class HSPServiceDomainPermission {

		private HSPServiceDomainPermission() {}

		/** whether the service domain lets the game read the contacts */
		public static boolean readContacts() {
			// False when the flag is absent.
			return LncInfoManager.getLncInfo().optBoolean("readContacts");
		}
	}
}
