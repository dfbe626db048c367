/*
 * Reports the device's language and country. The language always comes from the default Locale.
 * The country prefers the SIM card's ISO code and falls back to the default Locale's country when
 * the SIM gives none. The telephony lookups get the service through ResourceUtil's context on
 * every call, so that context must be available before getCountry, getSimCountry or
 * getNetworkCountry run.
 */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.Locale;

/**
 * Locale 유틸리티
 *
 */
public final class LocaleUtil {

	private LocaleUtil() {
		
	}
	
	/** 
	 * 언어가 일본어인지 확인한다. 
	 *    
	 * @return 일본어일 경우 true
	 */
	public static boolean isJapaneseLanguage() {
		
		return Locale.JAPANESE.getLanguage().equalsIgnoreCase(LocaleUtil.getLanguage());
	}

	/**
	 * 해당 플랫폼의 언어설정을 반환한다.
	 * 
	 * @return 언어 Locale 객체
	 */
	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/** 
	 * 국가 ISO 코드를 반환한다.
	 *  
	 * @return 국가 ISO 코드
	 */
	public static String getCountry() {
		// TextUtils.isEmpty treats both null and "" as empty, so either one from the SIM makes
		// this return the Locale's country instead.
		String simCountry = LocaleUtil.getSimCountry();
		return TextUtils.isEmpty(simCountry) ? LocaleUtil.getLocale().getCountry() : simCountry;
	}

	/** 
	 * SIM 카드에서 국가 ISO 코드를 반환한다.
	 * 
	 * @return SIM 카드 국가 ISO 코드
	 */
	public static String getSimCountry() {
		TelephonyManager telephonyManager = (TelephonyManager) ResourceUtil
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getSimCountryIso();
	}

	/** 
	 * 네트워크에서 국가 ISO 코드를 반환한다.
	 * 
	 * @return 네트워크 국가 ISO 코드
	 */
	public static String getNetworkCountry() {
		TelephonyManager telephonyManager = (TelephonyManager) ResourceUtil
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getNetworkCountryIso();

	}

	/** 
	 * 해당 플랫폼의 언어설정을 반환한다.
	 * 
	 * @return 언어 ISO 코드
	 */
	public static String getLanguage() {
		return LocaleUtil.getLocale().getLanguage();
	}
}
