/*
 * Reports a score to the HSP server's ranking for the signed-in member.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.core.HSPRequest;

import org.json.JSONObject;

/**
 * The game's ranking on the HSP server.
 */
public final class HSPRanking {

	public interface HSPReportRankingCB {
		void onRankingReport(HSPResult hspResult);
	}

	private HSPRanking() {}

	/**
	 * Stores the signed-in member's score for the category; the callback runs on the main thread.
	 */
	public static void reportRankingScore(long score, int categoryKey, String hint, final HSPReportRankingCB cb) {
		// The body carries gameNo and ticket from HSPRequest plus score, categoryKey and hint; the
		// answer's code becomes the callback's HSPResult.
		HSPRequest.post("ranking/report", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				cb.onRankingReport(new HSPResult(answer));
			}
		}, "score", score, "categoryKey", categoryKey, "hint", hint);
	}
}
