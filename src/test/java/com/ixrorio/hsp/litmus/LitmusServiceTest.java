/*
 * Checks the security gate the login passes before the game gets its ticket: a rooted device, the
 * log-consent dialog for hacking detection, a known cheating app, and the order in which
 * checkHackingTool tests its bits. Root is faked with a su file under a temporary folder set as
 * Litmus's device root, and apps are faked by adding package entries to Robolectric's package
 * manager. A blocked start shows as ocSetTicket(false, ...) together with an alert; an allowed one
 * shows as ocSetTicket(true, ...).
 */
package com.ixrorio.hsp.litmus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.nhncorp.mobilesec.litmus.Litmus;
import com.nhncorp.skozdgb.AppHost;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LitmusServiceTest {

	/**
	 * A new temporary folder for each test, so a su file made by root() never carries over.
	 */
	@Rule
	public TemporaryFolder deviceRoot = new TemporaryFolder();

	@After
	public void resetDeviceRoot() {
		Litmus.setDeviceRoot(new File("/"));
	}

	@Test
	public void rootedDeviceThatMayNotPlayGetsRootingAlert() throws Exception {
		root();
		AppHost.startHSPServer(); // its launching info: rooting detection on, rooted play not allowed
		AppHost.startApp();

		assertTrue(AppHost.waitForGame("ocSetTicket").contains("ocSetTicket(false, "));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Notice", shadowOf(alert).getTitle());
		assertEquals("This device is rooted. The game can't be played on it.", shadowOf(alert).getMessage());
		assertEquals("Close", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The alert can't be dismissed with back; only its Close button ends it.
		assertFalse(shadowOf(alert).isCancelable());
	}

	@Test
	public void refusedLogConsentStopsPlayAndIsAskedAgain() throws Exception {
		startWithHackingDetection();
		// Refusing consent blocks play, and the next start shows a new consent dialog, so a
		// refusal is not remembered.
		AlertDialog first = answerConsent(null, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppHost.waitForGame("ocSetTicket").contains("ocSetTicket(false, "));

		startWithHackingDetection();
		answerConsent(first, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.waitForGame("ocSetTicket").contains("ocSetTicket(true, "));
	}

	@Test
	public void permittedLogConsentIsKeptAndCheatToolStopsPlay() throws Exception {
		startWithHackingDetection();
		// A permission is remembered, so the next start skips the dialog and goes straight to the
		// cheating check.
		AlertDialog consent = answerConsent(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.waitForGame("ocSetTicket").contains("ocSetTicket(true, "));

		install("com.xmodgame");
		startWithHackingDetection();
		// not asked again: the login would wait for the answer and the game never get its ticket
		assertTrue(AppHost.waitForGame("ocSetTicket").contains("ocSetTicket(false, "));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must be a new one, not the consent dialog from the first start.
		assertTrue(alert != consent && alert.isShowing());
		assertEquals("A cheating tool was found on this device. The game can't be played with it.",
				shadowOf(alert).getMessage());
	}

	@Test
	public void checkHackingToolGivesFirstHitInItsOrder() throws Exception {
		startWithHackingDetection();
		answerConsent(null, DialogInterface.BUTTON_POSITIVE);
		AppHost.waitForGame("ocSetTicket");

		Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		// ADB on counts as a hit only for bit 0x20, so a mask of 1 | 2 | 4 without that bit gives
		// 0.
		assertEquals("ADB is on but not asked for", 0, LitmusService.checkHackingTool(1 | 2 | 4));
		assertEquals(0x20, LitmusService.checkHackingTool(0x20));
		install("com.rsupport.mvagent");
		// Each later hit has a lower bit and takes over the answer: 4 with only the first app, 2
		// once com.xmodgame is also present, 1 once the device is rooted, so bit 1 is tested
		// first, then 2, then 4.
		assertEquals(4, LitmusService.checkHackingTool(1 | 2 | 4));
		install("com.xmodgame");
		assertEquals(2, LitmusService.checkHackingTool(1 | 2 | 4));
		root();
		assertEquals(1, LitmusService.checkHackingTool(1 | 2 | 4));
	}

	private void root() throws Exception {
		// A su file under system/xbin in the temporary root is what makes the device count as
		// rooted.
		new File(deviceRoot.newFolder("system", "xbin"), "su").createNewFile();
		Litmus.setDeviceRoot(deviceRoot.getRoot());
	}

	private static void install(String packageName) {
		// Only the package name is set, on both the PackageInfo and its ApplicationInfo, so the
		// shadow package manager lists the app by that name.
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	/** service domain GB, which always needs log consent; with rooting detection on, an unrooted device skips the cheating check */
	private static void startWithHackingDetection() throws Exception {
		// The launching info is edited on the server object before the app starts, so the first
		// login already reads it.
		AppHost.startHSPServer().getLaunchingInfo(10163).put("useRootingDetection", false)
				.put("useHackingDetection", true);
		AppHost.startApp();
	}

	/** waits for the log-consent dialog (another than before) that the login thread waits on, and answers it */
	private static AlertDialog answerConsent(final AlertDialog before, int button) throws Exception {
		// Polls until a showing dialog other than before appears; comparing with before matters on
		// the second start, when the earlier consent dialog is still the latest one.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog != before && dialog.isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Security check", shadowOf(dialog).getTitle());
		dialog.onBackPressed(); // stays: the login thread waits on a button
		assertTrue(dialog.isShowing());
		// The click answers the dialog and releases the login thread waiting on it.
		dialog.getButton(button).performClick();
		return dialog;
	}
}
