/*
 * Runs device-integrity checks through a single lazily created Litmus object and shows alerts when
 * a check fails. detect drives the flow: it checks rooting, then, if rooting was found or rooting
 * detection is off, it asks for log agreement and checks for cheating. Settings from
 * LncInfoManager decide whether a hit blocks play. checkRooting, checkCheating and
 * checkHackingTool share one static lock and call initLitmus first, which creates the Litmus
 * object once and clears it again if its load fails. The agreement answer is kept per game in
 * preferences, so the consent dialog keeps appearing until the user agrees.
 */
package com.ixrorio.hsp.litmus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.debug.ProfilingManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.MutexLock;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.nhncorp.mobilesec.litmus.Litmus;

/**
 * Litmus service
 */
public final class LitmusService {
	private static final String TAG = "LitmusService";

	/**
	 * Monitor for all Litmus access. Java monitors are reentrant, so checkHackingTool can call
	 * checkRooting and checkCheating while it already holds the lock.
	 */
	private static final Object lock = new Object[0];
	/**
	 * Null until initLitmus succeeds, and set back to null after a failed init, so the next call
	 * tries again.
	 */
	private static Litmus litmus;

	/**
	 * 루팅, 해킹툴이 감지되면 alert창을 띄워줍니다.
	 * 
	 * @param activity
	 *            UI 처리를 위한 activity
	 * @return 루팅, 해킹툴이 감지되면 true, 아니면 false
	 */
	public static boolean detect(Activity activity) {
		Log.d(TAG, "Detect Start");
		// 루팅 감지를 사용하는데 루팅되지 않은 단말이면 치팅 체크를 하지 않는다.
		boolean hackingCheckNeeded = true;
		// Example: with rooting detection on and a device that is not rooted, hackingCheckNeeded
		// becomes false, the cheating check is skipped and false is returned. A rooted device that
		// is allowed to play falls through to the cheating check.
		if (LncInfoManager.useRootingDetection()) {
			boolean rootingDetected = checkRooting();
			if (rootingDetected) {
				Log.d(TAG, "Detect Rooting");
				if (!LncInfoManager.isPlayableOnRootedPhone()) {
					showRootingAlert(activity);
					return true;
				}
			} else {
				hackingCheckNeeded = false;
			}
		}

		if (hackingCheckNeeded && LncInfoManager.useHackingDetection()) {
			// Refusing consent, or having no activity to ask with, counts as a detection: true is
			// returned and the cheating check does not run.
			if (!checkLogAgreement(activity)) {
				Log.d(TAG, "Log Agreement Failed");
				return true;
			}
			
			boolean hackingDetected = checkCheating();
			if (hackingDetected) {
				Log.d(TAG, "Detect Cheating");
				if (!LncInfoManager.isPlayableOnHackedPhone()) {
					showCheatingAlert(activity);
					return true;
				}
			}
		}

		Log.d(TAG, "No Detect");
		return false;
	}

	/**
	 * 단말이 rooting되었는지 여부
	 * 
	 * @return rooting된 단말일 경우에는 true, 정상적인 단말일 경우에는 false 리턴합니다.
	 */
	public static boolean checkRooting() {
		// Returns true when Litmus cannot be initialized, and false when the check itself throws.
		Log.d(TAG, "checkRooting()");
		synchronized (lock) {
			try {
				if (!initLitmus()) {
					return true;
				}

				ProfilingManager.startTimeMeasure("Litmus Check Rooting");
				boolean result = litmus.CheckRoot();
				ProfilingManager.endTimeMeasure("Litmus Check Rooting");
				Log.i(TAG, "checkRooting: " + result);
				return result;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				return false;
			}
		}
	}
	
	
	
	/**
	 * 단말이 hacking되었는지 여부
	 * 
	 * @return hacking된 단말일 경우에는 true, 정상적인 단말일 경우에는 false 리턴합니다.
	 */
	public static boolean checkCheating() {
		Log.d(TAG, "checkCheating()");
		synchronized (lock) {
			try {
				if (!initLitmus()) {
					return true;
				}
				// When consent is required but not recorded, no scan runs and the result counts as
				// cheating.
				if (!isLogAgreementChecked()) {
					return true;
				}
				
				ProfilingManager.startTimeMeasure("Litmus Check Cheating");
				Bundle result = litmus.CheckGameCheat();
				ProfilingManager.endTimeMeasure("Litmus Check Cheating");
				Log.i(TAG, "checkCheating: " + result);
				// Any non-null Bundle from the scan counts as a hit.
				return result != null;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				return false;
			}
		}
	}

	/**
	 * 원하는 해킹툴을 체크한다.
	 * 
	 * @param ruleFlag
	 *            루팅(1), 치팅(2), 모비젠(4), 블루스택(8), AVD(0x10), ADB(0x20)
	 *            플래그를 bitwise-or 연산한다.
	 * @return 해킹툴이 있으면 해당 플래그를 리턴한다. <br/>
	 *         해킹툴이 없으면 0을 리턴한다.<br/>
	 *         에러가 나면 -1을 리턴한다.
	 */
	public static int checkHackingTool(int ruleFlag) {
		// Flags are tested in ascending order, and the first hit returns only its own bit, so
		// later flags go unchecked. Example: ruleFlag 0x03 on a rooted device returns 1 without
		// scanning for cheating; 0x0C with only the 8 check matching returns 8. The result is -1
		// only when initialization fails.
		Log.d(TAG, "checkHackingTool: " + ruleFlag);
		synchronized (lock) {
			if (!initLitmus()) {
				return -1;
			}

			// 루팅여부 check
			if ((ruleFlag & 1) > 0) {
				Log.d(TAG, "Check Rooting");
				if (checkRooting()) {
					Log.i(TAG, "Detect Rooting");
					return 1;
				}
			}

			// 치팅여부 check
			if ((ruleFlag & 2) > 0) {
				Log.d(TAG, "Check Cheating");
				if (isLogAgreementChecked() && checkCheating()) {
					Log.i(TAG, "Detect Cheating");
					return 2;
				}
			}

			// 모비젠여부 check
			if ((ruleFlag & 4) > 0) {
				Log.d(TAG, "Check Mobizen");
				// This check returns an int, and any value other than -1 counts as detected.
				if (litmus.CheckMobizen() != -1) {
					Log.i(TAG, "Detect Mobizen");
					return 4;
				}
			}

			// 블루스택여부 check
			if ((ruleFlag & 8) > 0) {
				Log.d(TAG, "Check Bluestacks");
				if (litmus.CheckBlueStacks()) {
					Log.i(TAG, "Detect Bluestacks");
					return 8;
				}
			}

			// AVD 여부 check
			if ((ruleFlag & 0x10) > 0) {
				Log.d(TAG, "Check AVD");
				if (litmus.CheckAvd()) {
					Log.i(TAG, "Detect AVD");
					return 0x10;
				}
			}

			// ADB 여부 check
			if ((ruleFlag & 0x20) > 0) {
				Log.d(TAG, "Check ADB");
				if (litmus.CheckAdb()) {
					Log.i(TAG, "Detect ADB");
					return 0x20;
				}
			}
			Log.i(TAG, "Detect Nothing");
			return 0;
		}
	}

	/**
	 * Sets the log options and runs LitmusInit only while no object is held. A positive result
	 * keeps the object, including values other than 1 and 2 that are logged as invalid. Zero or a
	 * negative result clears the object and makes this method return false.
	 */
	private static boolean initLitmus() {
		Log.d(TAG, "initLitmus() : " + Litmus.getVersion());
		synchronized (lock) {
			if (litmus == null) {
				int logOpt = 246;
				int funcLogOpt = 3;
				Litmus.setLogOpt(logOpt);
				Litmus.setFuncLogOpt(funcLogOpt);
				ProfilingManager.startTimeMeasure("Litmus Init");
				litmus = new Litmus();
				int initResult = litmus.LitmusInit(ResourceUtil.getContext());
				ProfilingManager.endTimeMeasure("Litmus Init");

				if (initResult == 2) {
					Log.d(TAG,
							"Litmus.LitmusInit: pattern update success");
				} else if (initResult == 1) {
					Log.i(TAG,
							"Litmus.LitmusInit: pattern update failed but load success");
				} else if (initResult == 0) {
					Log.e(TAG,
							"Litmus.LitmusInit: pattern update & load failed");
				} else {
					Log.e(TAG, "Litmus.LitmusInit: invalid result: "
							+ initResult);
				}

				if (initResult <= 0) {
					litmus = null;
					return false;
				}
			}
			return true;
		}
	}

	private static void showRootingAlert(Activity parentActivity) {
		String mainBodyTitle = ResourceUtil.getString("hsp.common.alert.title");
		String mainBodyMsg = ResourceUtil.getString("hsp.litmus.find.rooting");
		String confirmText = ResourceUtil.getString("hsp.common.close");

		// The builder is made on the calling thread and the dialog is shown on the UI thread, so
		// callers off the main thread can use this. The dialog can't be cancelled, and its only
		// button just closes it; blocking play is left to the caller acting on detect's result.
		final AlertDialog.Builder ad = new AlertDialog.Builder(parentActivity);
		ad.setTitle(mainBodyTitle);
		ad.setMessage(mainBodyMsg);

		ad.setPositiveButton(confirmText, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		});
		ad.setCancelable(false);

		// Dialog 표시
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ad.show();
			}
		});
	}

	private static void showCheatingAlert(Activity parentActivity) {
		// Checks the playable flag again, so nothing is shown when hacked devices may play. Unlike
		// the rooting alert, this dialog is not made non-cancelable.
		if (LncInfoManager.isPlayableOnHackedPhone() == false) {
			String mainBodyTitle = ResourceUtil
					.getString("hsp.common.alert.title");
			String mainBodyMsg = ResourceUtil
					.getString("hsp.litmus.find.cheating");
			String confirmText = ResourceUtil.getString("hsp.common.close");

			final AlertDialog.Builder ad = new AlertDialog.Builder(
					parentActivity);
			ad.setTitle(mainBodyTitle);
			ad.setMessage(mainBodyMsg);

			// 버튼 추가
			ad.setPositiveButton(confirmText,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Dialog 표시
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ad.show();
				}
			});
		}
	}

	/**
	 * Returns true when consent is not required. Otherwise it returns the stored flag for this
	 * game, or false if none was ever saved.
	 */
	private static boolean isLogAgreementChecked() {
		if (isLogAgreementNeeded()) {
			SharedPreferences preferences = PreferenceUtil.getPreferences();
			
			boolean result = preferences.getBoolean(getLogAgreementPreferenceKey(), false);
			Log.d(TAG, "isLogAgreementChecked: " + result);
			return result;
		} else {
			return true;
		}
	}
	
	private static boolean isLogAgreementNeeded() {
		// LINE, GB 게임은 항상 체크한다.
		if (HSPServiceDomain.isLineGame() || HSPServiceDomain.isGBGame()) {
			return true;
		} else {
			// A missing configuration item compares as false, so other domains require consent
			// only when the item is "true" in any letter case.
			return "true".equalsIgnoreCase(HSPCore.getInstance().getConfiguration()
					.getConfigurationItem("HSP_LITMUS_LOG_AGREEMENT_CHECK"));
		}
	}
	
	/**
	 * The calling thread waits at lock.lock() until a button handler stores the answer and
	 * unlocks, while the dialog itself is shown through runOnUiThread.
	 */
	private static boolean checkLogAgreement(Activity parentActivity) {
		boolean isLogAgreementChecked = isLogAgreementChecked();
		
		if (isLogAgreementChecked) {
			return true;
		} else {
			if (parentActivity != null) {
				String mainBodyTitle = ResourceUtil
						.getString("hsp.litmus.log.agreement.title");
				String mainBodyMsg = ResourceUtil
						.getString("hsp.litmus.log.agreement.message");
				String confirmText = ResourceUtil
						.getString("hsp.litmus.log.agreement.permit");
				String confirmTextNot = ResourceUtil
						.getString("hsp.litmus.log.agreement.refuse");
				
				final AlertDialog.Builder ad = new AlertDialog.Builder(parentActivity);
				ad.setTitle(mainBodyTitle);
				ad.setMessage(mainBodyMsg);
				
				// Only a button ends the dialog, so the waiting thread always gets an answer.
				ad.setCancelable(false);
				
				final MutexLock lock = MutexLock.createLock();
				// 버튼 추가
				ad.setPositiveButton(confirmText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The answer is stored before unlocking so that it is already in
								// place when the waiting thread reads it.
								lock.setData("log_agreement", Boolean.TRUE);
								lock.unlock();
								dialog.dismiss();
							}
						});
				ad.setNegativeButton(confirmTextNot,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								lock.setData("log_agreement", Boolean.FALSE);
								lock.unlock();
								dialog.dismiss();
							}
						});
				
				parentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ad.show();
					}
				});
				lock.lock();
				// Only agreement is saved; a refusal is not stored, so the dialog appears again on
				// the next check.
				if (Boolean.TRUE.equals(lock.getData("log_agreement"))) {
					SharedPreferences preferences = PreferenceUtil.getPreferences();
					SharedPreferences.Editor editor = preferences.edit();
					if (editor != null) {
						editor.putBoolean(getLogAgreementPreferenceKey(), true);
						editor.commit();
					}
					return true;
				} 
				else {
					return false;
				}
			} else {
				// With no activity to show a dialog, consent counts as refused.
				return false;
			}
		}
	}
	
	/**
	 * Example: game number 123 gives "log_agreement_123", so each game keeps its own consent.
	 */
	private static String getLogAgreementPreferenceKey() {
		return "log_agreement_" + HSPCore.getInstance().getGameNo();
	}
}
