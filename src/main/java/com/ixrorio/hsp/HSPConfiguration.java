/*
 * Reads the SDK's key-value settings from an XML resource once per process and answers lookups
 * from that map. getInstance builds the single instance on its first call, using that context's
 * resources; later calls ignore their context and return the same map. The typed getters interpret
 * the values of particular keys.
 */
package com.ixrorio.hsp;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * SDK settings, read once from res/xml/hsp_launching_zone.xml: each &lt;item name value/&gt;.
 */
public final class HSPConfiguration {
	private static final String TAG = "HSPConfiguration";

	public static final String HSP_LOCALE_JP = "JP";

	/**
	 * Created lazily under the class lock in getInstance and never reset.
	 */
	private static HSPConfiguration sInstance;

	private final Map<String, String> mItems = new HashMap<String, String>();

	private HSPConfiguration(Context context) {
		XmlResourceParser parser = context.getResources().getXml(R.xml.hsp_launching_zone);
		try {
			// Walks every parse event; an item whose name repeats overwrites the earlier value, so
			// the last one wins.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					mItems.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			// A parse failure is only logged: items read before it stay, and the rest are absent,
			// so their getters see null.
			Log.e(TAG, e.toString(), e);
		} finally {
			parser.close();
		}
	}

	public static synchronized HSPConfiguration getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HSPConfiguration(context);
		}
		return sInstance;
	}

	public boolean isRealLaunchingZone() {
		return "REAL".equalsIgnoreCase(mItems.get("HSP_LAUNCHING_ZONE"));
	}

	public boolean isUsePush() {
		// parseBoolean gives false for null and for anything but a case-insensitive "true".
		return Boolean.parseBoolean(mItems.get("HSP_USE_PUSH"));
	}

	public String getLocale() {
		return mItems.get("HSP_LOCALE");
	}

	/**
	 * @return the item's value, null when the settings have none
	 */
	public String getConfigurationItem(String name) {
		return mItems.get(name);
	}
}
