/*
 * Checks the ranking screen against the scores the game reports. Two members are made by clearing
 * the SDK preferences between two starts, so the second start comes up as a new device with its
 * own member. Rows must be listed best score first. viewWithText and waitForLog are also used by
 * MyProfileTest: one finds the single view showing a text, the other counts the game's log lines
 * by prefix.
 */
package com.ixrorio.hsp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.R;
import com.ixrorio.hsp.util.PreferenceUtil;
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
import org.robolectric.shadows.ShadowLog;

import standin.hsp.HSPServer;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	@Test
	public void reportedScoresListedBestFirstWithBackButton() throws Exception {
		AppHost.startSignedIn();
		skozdGoogleGrobal.reportRanking(300);
		// Each report is confirmed by its log line; waiting for a count of 1 and later 2 keeps the
		// second wait from passing on the first line.
		waitForLog("Ranking Score Reporting is successful.", 1);
		// a second device: the SDK's prefs (its device id) cleared, the app started again
		PreferenceUtil.getPreferences().edit().clear().commit();
		AppHost.startApp();
		AppHost.waitForGame("ocSetTicket");
		// The first start was member 100001 and the second 100002, so the 500 reported here must
		// be listed first.
		skozdGoogleGrobal.reportRanking(500);
		waitForLog("Ranking Score Reporting is successful.", 2);

		final HSPUiActivity screen = openRanking();
		final ListView list = (ListView) screen.findViewById(R.id.hsp_ranking_list_list);
		// The list fills only after its request returns, so the test waits for exactly two rows
		// before reading them.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		});
		assertRow(list.getChildAt(0), "Player100002", "500");
		assertRow(list.getChildAt(1), "Player100001", "300");

		viewWithText(screen, "Back to game").performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyRankingShowsNoRankingText() throws Exception {
		AppHost.startSignedIn();

		HSPUiActivity screen = openRanking();
		AppHost.waitForRequests();
		ListView list = (ListView) screen.findViewById(R.id.hsp_ranking_list_list);
		// With no scores the adapter is empty, and the list shows its empty view instead.
		assertEquals(0, list.getCount());
		TextView empty = (TextView) list.getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No ranking yet.", empty.getText().toString());
	}

	@Test
	public void reportWhileNotSignedInFails() throws Exception {
		HSPServer.stop();
		AppHost.startApp();
		// The start with the server down leaves the game signed out; the server is started
		// afterwards so the report reaches it and is refused there rather than failing on the
		// network.
		waitForLog("onLogin()~~~~~~~~~2", 1);
		AppHost.startHSPServer();

		skozdGoogleGrobal.reportRanking(500);
		waitForLog("Ranking Score Reporting is failed", 1);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(skozdGoogleGrobal.LOG_TAG);
		// The last log line under the tag must carry the server's error code.
		assertTrue(logs.get(logs.size() - 1).msg.contains("code=" + HSPServer.ERR_NOT_SIGNED_IN));
	}

	private static HSPUiActivity openRanking() {
		skozdGoogleGrobal.HSP_drawRanking();
		return AppHost.openLaunchedScreen();
	}

	/** the one view on the screen that shows the text */
	static View viewWithText(HSPUiActivity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole window by visible text; more or fewer than one match fails the
		// assert, so a caller never clicks the wrong view.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** runs the main looper until the game logged the message the given number of times */
	static void waitForLog(final String message, final int times) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int n = 0;
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(skozdGoogleGrobal.LOG_TAG)) {
					// Prefix match, so a log line with more detail after the message still counts.
					if (item.msg.startsWith(message)) {
						n++;
					}
				}
				// Exact equality: if the count goes past times the wait never ends, so a caller
				// must count every matching line from earlier in the test.
				return n == times;
			}
		});
	}

	private static void assertRow(View row, String nickname, String score) {
		assertEquals(nickname, ((TextView) row.findViewById(R.id.hsp_ranking_list_row_text_title)).getText().toString());
		assertEquals(score, ((TextView) row.findViewById(R.id.hsp_ranking_list_row_text_score)).getText().toString());
	}
}
