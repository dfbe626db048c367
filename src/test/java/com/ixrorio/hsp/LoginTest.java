/*
 * Drives the HSP login the way the game sees it, under Robolectric against a local HSPServer,
 * using AppHost helpers that start the server and the app and wait for the calls the game records.
 * Each test compares what the game was handed, its ocSetTicket line, with the state of the HSPCore
 * singleton. The cases are a fresh start, a pause then resume, and a silent login tried first with
 * no server and then with a server that knows no member for the device.
 */
package com.ixrorio.hsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nhncorp.skozdgb.AppHost;
import com.nhncorp.skozdgb.skozdGoogleGrobal;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.hsp.HSPServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void startGivesGameTheServersMember() throws Exception {
		AppHost.startHSPServer();
		AppHost.startApp();

		// waitForGame returns the game's recorded calls once ocSetTicket appears; they also serve
		// as the assertion message, so a mismatch prints everything the game was called with.
		String calls = AppHost.waitForGame("ocSetTicket");
		HSPCore core = HSPCore.getInstance();
		assertTrue(calls, calls.contains("ocSetTicket(true, " + core.getMemberNo() + ", " + core.getTicket() + ")"));
		assertEquals(HSPState.HSP_STATE_ONLINE, core.getState());
		assertEquals("http://127.0.0.1:28463/OZDGameServer/entrypoint.php", skozdGoogleGrobal.HSP_getGameServerAddress());
	}

	@Test
	public void pauseThenResumeSignsInTheSameMemberAgain() throws Exception {
		ActivityController<skozdGoogleGrobal> app = AppHost.startSignedIn();
		final HSPCore core = HSPCore.getInstance();
		long memberNo = core.getMemberNo();

		// Waiting for OFFLINE makes the resume start from a dropped session instead of finding the
		// core still online, so the ocSetTicket awaited below comes from a new login.
		app.pause();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return core.getState() == HSPState.HSP_STATE_OFFLINE;
			}
		});
		app.resume();

		assertTrue(AppHost.waitForGame("ocSetTicket").contains("ocSetTicket(true, " + memberNo + ", "));
		assertEquals(HSPState.HSP_STATE_ONLINE, core.getState());
	}

	@Test
	public void silentLoginFailsOnDeviceThatNeverSignedIn() throws Exception {
		HSPServer.stop();
		ActivityController<skozdGoogleGrobal> app = AppHost.startApp();
		// A one-slot array lets the anonymous callback hand its result out; null means no answer
		// yet, which is what answered polls for.
		final HSPResult[] result = new HSPResult[1];
		HSPCore.HSPLoginCB cb = new HSPCore.HSPLoginCB() {
			public void onLogin(HSPResult loginResult, boolean isPlayable) {
				result[0] = loginResult;
			}
		};
		Callable<Boolean> answered = new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		};

		// With the server stopped, this login can only answer HSP_ERR_NETWORK.
		HSPCore.getInstance().login(app.get(), false, cb);
		AppHost.waitFor(answered);
		assertEquals(HSPResult.HSP_ERR_NETWORK, result[0].getCode());

		AppHost.startHSPServer();
		// The slot is cleared so the second wait ends only on the second answer, not on the one
		// still stored from the first.
		result[0] = null;
		HSPCore.getInstance().login(app.get(), false, cb);
		AppHost.waitFor(answered);
		assertEquals(HSPServer.ERR_NO_MEMBER_FOR_DEVICE, result[0].getCode());
		// A missing member keeps the activity alive and puts the core back in INIT rather than
		// online.
		assertFalse(app.get().isFinishing());
		assertEquals(HSPState.HSP_STATE_INIT, HSPCore.getInstance().getState());
	}
}
