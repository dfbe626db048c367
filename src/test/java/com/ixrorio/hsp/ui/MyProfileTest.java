/*
 * Opens the HSP profile screen from the game and checks what it shows of HSPCore's member, the
 * account reset and its listeners, and the screen before any sign-in. openMyProfile asks the game
 * to draw its info and takes the launched HSPUiActivity; waitForText polls a view because the
 * member data arrives after the screen opens. Members are expected to be numbered in order, so a
 * reset gives the old number plus one, and nicknames read "Player" followed by the number.
 */
package com.ixrorio.hsp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.R;
import com.nhncorp.skozdgb.AppHost;
import com.nhncorp.skozdgb.skozdGoogleGrobal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.hsp.HSPServer;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	@Test
	public void showsSignedInMemberWithBackButton() throws Exception {
		AppHost.startSignedIn();
		long memberNo = HSPCore.getInstance().getMemberNo();

		HSPUiActivity screen = openMyProfile();
		// The member number appears only once the screen's data has loaded, so it is awaited
		// before the nickname is read.
		waitForText(screen, R.id.hsp_profile_myprofile_detail_memberno_text, String.valueOf(memberNo));
		assertEquals("Player" + memberNo, text(screen, R.id.hsp_profile_myprofile_basic_nickname));
		RankingTest.viewWithText(screen, "Back to game").performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void resetCallsListenersInOrderGivesNewMemberAndGameRestarts() throws Exception {
		skozdGoogleGrobal game = AppHost.startSignedIn().get();
		final HSPCore core = HSPCore.getInstance();
		final long oldMemberNo = core.getMemberNo();
		final List<String> calls = new ArrayList<String>();
		// Both listeners record the member number when they run, which proves that before runs on
		// the old member and after runs on the new one.
		core.addBeforeResetAccountListener(new HSPCore.HSPBeforeResetAccountListener() {
			public void onBeforeResetAccount() {
				calls.add("before " + core.getMemberNo());
			}
		});
		core.addAfterResetAccountListener(new HSPCore.HSPAfterResetAccountListener() {
			public void onAfterResetAccount() {
				calls.add("after " + core.getMemberNo());
			}
		});
		HSPUiActivity screen = openMyProfile();
		waitForText(screen, R.id.hsp_profile_myprofile_detail_memberno_text, String.valueOf(oldMemberNo));

		screen.findViewById(R.id.hsp_profile_myprofile_detail_reset_title).performClick();
		// The next member number is expected, so a reset of 100001 should give 100002.
		long newMemberNo = oldMemberNo + 1;
		waitForText(screen, R.id.hsp_profile_myprofile_detail_memberno_text, String.valueOf(newMemberNo));
		assertEquals("[before " + oldMemberNo + ", after " + newMemberNo + "]", calls.toString());
		assertEquals("Player" + newMemberNo, text(screen, R.id.hsp_profile_myprofile_basic_nickname));

		// The reset leaves a popup asking for a restart; its button finishes the game activity
		// once the main looper has run.
		AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("OZDefense restart please", shadowOf(popup).getMessage().toString());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		// started again, as the popup asks: this device signs in as the new member
		AppHost.startApp();
		// The device is now tied to the new member, so a fresh start hands the game that number.
		assertTrue(AppHost.waitForGame("ocSetTicket").contains("ocSetTicket(true, " + newMemberNo + ", "));
	}

	@Test
	public void openedBeforeSignInSaysNotSignedIn() throws Exception {
		HSPServer.stop();
		AppHost.startApp();
		// With the server down the login fails; waiting for the game's onLogin log line ensures
		// the start is past its login before the screen opens.
		RankingTest.waitForLog("onLogin()~~~~~~~~~2", 1);

		HSPUiActivity screen = openMyProfile();
		AppHost.waitForRequests();
		// Without a member the nickname view is absent, and exactly one view shows the
		// not-signed-in text.
		assertNull(screen.findViewById(R.id.hsp_profile_myprofile_basic_nickname));
		RankingTest.viewWithText(screen, "You are not signed in.");
	}

	private static HSPUiActivity openMyProfile() {
		skozdGoogleGrobal.HSP_drawMyInfo();
		return AppHost.openLaunchedScreen();
	}

	/**
	 * Fails with an exception when the id is missing or isn't a TextView, so a wrong id stops the
	 * test at once.
	 */
	private static String text(HSPUiActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void waitForText(final HSPUiActivity screen, final int id, final String text) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(screen, id));
			}
		});
	}
}
