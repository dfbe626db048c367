/*
 * Determines the SDK version at startup and keeps it, together with every module version, in
 * static fields. initialize first parses the optional hspsdk_version XML resource and stores each
 * module tag's name and version in the map. A module named HSPSDK also sets the SDK version and
 * the platform version derived from it. When no such entry is read, the built-in constant is used
 * instead. The getters only return what initialize stored, so before it runs they give null or an
 * empty map.
 */
package com.ixrorio.hsp.core;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.ixrorio.hsp.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HSPVersion {

	private final static String TAG = "HSPVersion";
	
	/**
	 * Fallback SDK version, used whenever no HSPSDK module entry is parsed.
	 */
	private static final String HSP_SDK_VERSION = "1.6.0.patch1";
	
	private static String sHSPVersion; // SDK version

	private static String sHSPPlatformVersion; // SDK platform-version

	private static Map<String, String> sVersionMap;

	static {
		// Insertion order keeps the modules in the order they appear in the resource.
		sVersionMap = new LinkedHashMap<String, String>();
	}

	public static void initialize(Context context) {
		boolean parseSuccess = loadVersion(context);
		// Also taken when modules were read but none of them is named HSPSDK.
		if (!parseSuccess) {
			sHSPVersion = HSP_SDK_VERSION;
			sHSPPlatformVersion = getPlatformVersion(HSP_SDK_VERSION);
		}
		Log.d(TAG, "HSP Version: " + sHSPVersion);
		Log.d(TAG, "HSP Platform Version: " + sHSPPlatformVersion);
	}

	/**
	 * return hsp library version(X.X.X). return null
	 * 
	 * @return HSP sdk version
	 */
	public static String getHSPVersion() {
		return sHSPVersion;
	}

	/**
	 * return platform version(X.X).
	 * 
	 * @return HSP platform version
	 */
	public static String getHSPPlatformVersion() {
		return sHSPPlatformVersion;
	}

	/**
	 * get all versions for the specified service names.
	 * 
	 * @return the version Map : key - services name, value - version
	 */
	public static Map<String, String> getVersions() {
		return sVersionMap;
	}

	/**
	 * return name and version.
	 * 
	 * @param name
	 *            module name
	 * @return version, if not exist return null,
	 */
	static String getVersion(String name) {
		return sVersionMap.get(name);
	}

	private static boolean loadVersion(Context context) {
		boolean parseSuccess = false;
		Resources res = context.getResources();
		int id = res.getIdentifier("hspsdk_version", "xml",
				context.getPackageName());
		// getIdentifier returns 0 when the package has no such XML resource, and the caller then
		// falls back to the constant.
		if (id == 0) {
			return parseSuccess;
		}
		XmlResourceParser parser = res.getXml(id);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equalsIgnoreCase("module")) {
					String name = parser.getAttributeValue(null, "name");
					String version = parser.getAttributeValue(null, "version");
					// A repeated module name overwrites the earlier version, and a tag without a
					// name attribute is stored under a null key.
					sVersionMap.put(name, version);
					Log.d(TAG, "Version name=" + name + ", version=" + version);
					// Matched ignoring case; if several tags match, the last one wins.
					if ("HSPSDK".equalsIgnoreCase(name)) {
						sHSPVersion = version;
						sHSPPlatformVersion = getPlatformVersion(version);
						parseSuccess = true;
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.toString(), e);
		} catch (IOException e) {
			Log.e(TAG, e.toString(), e);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		} finally {
			// The parser is closed whether parsing ends normally or through a caught exception,
			// and an error after the HSPSDK tag still reports success.
			if (parser != null) {
			    parser.close();
            }
		}
		return parseSuccess;
	}
	
	/**
	 * Keeps the text before the second dot. For "1.6.0.patch1" the dots are at index 1 and 3, so
	 * substring(0, 3) gives "1.6". A string with fewer than two dots, such as "1.6" or "2", comes
	 * back unchanged.
	 */
	private static String getPlatformVersion(String hspVersion) {
		int first = hspVersion.indexOf('.');
		if (first != -1) {
			int second = hspVersion.indexOf('.', first + 1);
			if (second != -1) {
				return  hspVersion.substring(0, second);
			}
		}
		return hspVersion;
	}
}
