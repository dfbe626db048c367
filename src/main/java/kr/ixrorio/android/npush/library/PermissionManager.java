/*
 * Creates a new partial wake lock on each call, which keeps the CPU running while the screen is
 * off. The lock is wrapped so callers can only acquire and release it.
 */
package kr.ixrorio.android.npush.library;

import android.content.Context;
import android.os.PowerManager;

/**
 * What the NPush client holds of the device: the wake lock (permission WAKE_LOCK).
 */
public class PermissionManager {

	private PermissionManager() {}

	public static WakeLockWrapper getWakeLockInstance(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The tag names this lock in the system's wake-lock reports.
		return new WakeLockWrapper(pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NPush:socket"));
	}

	/**
	 * A reference-counted partial wake lock: each acquire() needs its release().
	 */
	public static class WakeLockWrapper {
		private final PowerManager.WakeLock wakeLock;

		WakeLockWrapper(PowerManager.WakeLock wakeLock) {
			this.wakeLock = wakeLock;
		}

		public void acquire() {
			wakeLock.acquire();
		}

		public void release() {
			wakeLock.release();
		}
	}
}
