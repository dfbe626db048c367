/*
 * Checks the game activity's own calls under Robolectric: the exit pop-up and exit paths,
 * vibration and URL opening, the local type chosen per language, LocaleUtil's country sources, and
 * the save folder and cache clearing. Each test starts the app afresh through AppHost, and tests
 * that change the default Locale rely on restoreLocale putting it back afterward.
 */
package com.nhncorp.skozdgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.ixrorio.hsp.util.LocaleUtil;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Read when JUnit builds the test instance, which it does for each test, so it holds the
	 * Locale in force before that test changed it.
	 */
	private final Locale mLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(mLocale);
	}

	private static AlertDialog showExitPopUp() throws Exception {
		// Without the reset, getLatestAlertDialog would return the previous pop-up, and the wait
		// below would end before the new one shows.
		ShadowAlertDialog.reset();
		skozdGoogleGrobal.showExitPopUp();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void exitPopUpYesClosesAndNoKeeps() throws Exception {
		final skozdGoogleGrobal game = AppHost.startApp().get();

		showExitPopUp().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// There is no event to wait for when the game stays open, so a fixed pause lets any posted
		// finish run before the check.
		Thread.sleep(200);
		assertFalse(game.isFinishing());

		showExitPopUp().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The finish may be posted, so the check waits for it instead of asserting at once.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.isFinishing();
			}
		});
	}

	@Test
	public void deviceExitAndBackKeyClose() throws Exception {
		assertFalse(AppHost.startApp().get().isFinishing());
		// The result is read through the static mActivity field rather than the local activity.
		skozdGoogleGrobal.deviceExit();
		assertTrue(skozdGoogleGrobal.mActivity.isFinishing());

		// A second start gives a fresh activity, as the first one is already finishing.
		skozdGoogleGrobal game = AppHost.startApp().get();
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void vibratesAndOpensUrl() throws Exception {
		skozdGoogleGrobal game = AppHost.startApp().get();
		final Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);

		skozdGoogleGrobal.vibratorPlay(300);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(vibrator).isVibrating();
			}
		});
		// The duration is passed through unchanged: 300 in, 300 ms on the vibrator.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		AppHost.waitFor(new Callable<Boolean>() { // the thread that asked for it ends
			public Boolean call() {
				// A frame of any nested or anonymous class of skozdGoogleGrobal (its name plus
				// "$") on any thread's stack means that thread still runs.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						if (frame.getClassName().startsWith(skozdGoogleGrobal.class.getName() + "$")) {
							return false;
						}
					}
				}
				return true;
			}
		});

		skozdGoogleGrobal.javaGoURL("http://example.com/notice");
		// The intent is read at once, without a wait, so javaGoURL starts the activity on the
		// calling thread.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/notice", intent.getDataString());
	}

	@Test
	public void localTypeFollowsLanguage() throws Exception {
		// Each row is language, country and expected type; for example zh_CN gives 2 but zh_TW
		// gives 1, so for Chinese the country decides, and fr_FR, like en_US, gives 1.
		String[][] cases = { { "ko", "KR", "0" }, { "en", "US", "1" }, { "ja", "JP", "3" }, { "zh", "CN", "2" },
				{ "zh", "TW", "1" }, { "th", "TH", "2" }, { "fr", "FR", "1" } };
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0], c[1]));
			assertEquals(c[0] + "_" + c[1], Integer.parseInt(c[2]), skozdGoogleGrobal.getLocalType_Java());
		}
	}

	@Test
	public void localeUtilReadsSimThenLocale() throws Exception {
		// The app is started first, so LocaleUtil runs with the app set up.
		AppHost.startApp();
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		Locale.setDefault(Locale.JAPAN);
		shadowOf(telephony).setNetworkCountryIso("us");

		// With only the network country set ("us"), getCountry gives the Locale's "JP"; once a SIM
		// country is set, it gives "kr", lowercase as set.
		assertEquals("JP", LocaleUtil.getCountry());
		shadowOf(telephony).setSimCountryIso("kr");
		assertEquals("kr", LocaleUtil.getCountry());
		assertEquals("us", LocaleUtil.getNetworkCountry());
		assertTrue(LocaleUtil.isJapaneseLanguage());
	}

	@Test
	public void saveFolderIsTheExternalCacheAndDestroyClearsTheCache() throws Exception {
		// External storage is mounted before the start, so the save folder can be the external
		// cache folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<skozdGoogleGrobal> app = AppHost.startApp();
		File saveDir = new File(skozdGoogleGrobal.HSP_getSDCardDir());
		assertTrue(saveDir.isDirectory());
		assertEquals(app.get().getExternalCacheDir(), saveDir);
		// The file goes in the internal cache folder, which destroy is expected to empty.
		File cached = new File(app.get().getCacheDir(), "web.cache");
		assertTrue(cached.createNewFile());

		app.destroy();
		assertFalse(cached.exists());
	}
}
