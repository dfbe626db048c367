/*
 * Follows the game's cross promotion through the state getCGPState_Java reports: 1 after a
 * signed-in start, 2 after the link is launched, 0 once it is completed. The expected link, button
 * image and reward are read from stubs/hsp-server.json, under the core's game number. check() runs
 * checkPromotion_Java, lets pending requests finish and then reads the state, so every state read
 * follows a finished round trip.
 */
package com.ixrorio.hsp.cgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.ixrorio.hsp.HSPCore;
import com.nhncorp.skozdgb.AppHost;
import com.nhncorp.skozdgb.skozdGoogleGrobal;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.hsp.HSPServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	@Test
	public void promotionGoesFromExistsThroughLaunchAndRewardToNone() throws Exception {
		startSignedIn();
		JSONObject promotion = new JSONObject(new String(Files.readAllBytes(new File("stubs/hsp-server.json").toPath()), "UTF-8"))
				.getJSONObject("games").getJSONObject(String.valueOf(HSPCore.getInstance().getGameNo())).getJSONObject("promotion");
		File png = new File(skozdGoogleGrobal.HSP_getSDCardDir(), "cgp.png");
		byte[] first = Files.readAllBytes(png.toPath()); // the start's check wrote the button

		// A further check in state 1 writes the button again; its bytes must equal the first copy,
		// start with the PNG signature and decode to the same bitmap as the file named by
		// buttonImage.
		assertEquals(1, check());
		byte[] written = Files.readAllBytes(png.toPath());
		assertArrayEquals("written anew", first, written);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, Arrays.copyOf(written, 8));
		assertTrue(BitmapFactory.decodeByteArray(written, 0, written.length)
				.sameAs(BitmapFactory.decodeFile(promotion.getString("buttonImage"))));

		skozdGoogleGrobal.launchPromotion_Java();
		// Launching starts an ACTION_VIEW activity on the promotion link, which Robolectric
		// records instead of opening.
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(promotion.getString("link"), link.getDataString());
		// Letting the launch's requests finish first means the next check sees state 2 and the
		// reward value is already known.
		AppHost.waitForRequests();
		assertEquals(2, check());
		assertEquals(promotion.getInt("rewardValue"), skozdGoogleGrobal.getRewardValue_Java());

		skozdGoogleGrobal.completePromotion_Java();
		AppHost.waitForRequests();
		assertEquals(0, check());
	}

	@Test
	public void completingWithoutLaunchFailsAndChangesNothing() throws Exception {
		startSignedIn();

		// Completing while still in state 1 is refused with ERR_PROMOTION_NOT_LAUNCHED, which
		// shows only in the HSPCGP log; the check after it must still give 1.
		skozdGoogleGrobal.completePromotion_Java();
		AppHost.waitForRequests();
		String log = ShadowLog.getLogsForTag("HSPCGP").toString();
		assertTrue(log, log.contains("completePromotion: HSPResult [code=" + HSPServer.ERR_PROMOTION_NOT_LAUNCHED));
		assertEquals(1, check());
	}

	private static void startSignedIn() throws Exception {
		// Waiting for requests lets the start's own promotion check finish, so the state is 1 and
		// cgp.png exists before a test reads it.
		AppHost.startSignedIn();
		AppHost.waitForRequests();
		assertEquals(1, skozdGoogleGrobal.getCGPState_Java());
	}

	/** the game's check, as the C core asks it, then the state it gives */
	private static int check() throws Exception {
		skozdGoogleGrobal.checkPromotion_Java();
		AppHost.waitForRequests();
		return skozdGoogleGrobal.getCGPState_Java();
	}
}
