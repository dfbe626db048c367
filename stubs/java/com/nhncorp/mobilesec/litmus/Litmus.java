package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;

/**
 * Stand-in for the Litmus security library, which no registry serves: the same calls, each a real
 * check of what the device shows (its files, installed packages, Build and Settings). Its cheat
 * tool patterns are built in, so there is no pattern update.
 */
public class Litmus {

	private static final String VERSION = "standin-1.0";

	/** where Android keeps an su binary on a rooted device */
	private static final String[] SU_PATHS = {
		"system/bin/su", "system/xbin/su", "system/sbin/su", "system/bin/failsafe/su",
		"system/sd/xbin/su", "vendor/bin/su", "su/bin/su", "data/local/su", "data/local/bin/su",
		"data/local/xbin/su"
	};

	/** package names of cheat tools */
	private static final String[] CHEAT_TOOLS = {
		"com.cih.game_cih", "cn.maocai.gamekiller", "cn.mm.gk", "idv.aqua.bulldog",
		"org.sbtools.gamehack", "catch_.me_.if_.you_.can_", "com.xmodgame", "com.gmd.speedtime"
	};

	private static final String[] MOBIZEN = { "com.rsupport.mvagent", "com.rsupport.mobizen.sec" };

	private static final String[] BLUESTACKS_FILES = { "data/.bluestacks.prop", "system/bin/bstfolder" };

	private static File sDeviceRoot = new File("/");

	private Context mContext;

	public static String getVersion() {
		return VERSION;
	}

	/** this stand-in writes no log of its own */
	public static void setLogOpt(int logOpt) {
	}

	/** this stand-in writes no log of its own */
	public static void setFuncLogOpt(int funcLogOpt) {
	}

	/**
	 * For tests: the folder that stands for the device's file system root, as the host has no
	 * Android file system of its own.
	 */
	public static void setDeviceRoot(File root) {
		sDeviceRoot = root;
	}

	/**
	 * @return 1: the built-in patterns are loaded (there is no update to fetch), 0: no context
	 */
	public int LitmusInit(Context context) {
		mContext = context;
		return context == null ? 0 : 1;
	}

	/** an su binary in Android's system paths */
	public boolean CheckRoot() {
		return anyFile(SU_PATHS);
	}

	/**
	 * @return the installed cheat tools (package name to label), null when there is none
	 */
	public Bundle CheckGameCheat() {
		Bundle found = null;
		PackageManager pm = mContext.getPackageManager();
		for (String packageName : CHEAT_TOOLS) {
			try {
				CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
				if (found == null) {
					found = new Bundle();
				}
				found.putString(packageName, String.valueOf(label));
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return found;
	}

	/**
	 * @return the installed Mobizen's version code, -1 when it isn't installed
	 */
	public int CheckMobizen() {
		for (String packageName : MOBIZEN) {
			try {
				return mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return -1;
	}

	public boolean CheckBlueStacks() {
		return Build.MODEL.toLowerCase().contains("bluestacks")
				|| Build.MANUFACTURER.toLowerCase().contains("bluestacks") || anyFile(BLUESTACKS_FILES);
	}

	/** an Android emulator's build */
	public boolean CheckAvd() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
				|| Build.PRODUCT.startsWith("sdk");
	}

	/** USB debugging on */
	public boolean CheckAdb() {
		return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
	}

	private static boolean anyFile(String[] paths) {
		for (String path : paths) {
			if (new File(sDeviceRoot, path).exists()) {
				return true;
			}
		}
		return false;
	}
}
