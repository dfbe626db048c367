/*
 * Runs the cross-game promotion flow against the HSP server. checkPromotion fetches the member's
 * state and, when the answer has a promotion, downloads its button image and stores it as the
 * shared PromotionInfo. launchPromotion needs that stored info: it opens the link and tells the
 * server. completePromotion claims the reward; both of those only log their answers.
 */
package com.ixrorio.hsp.cgp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.cgp.model.PromotionInfo;
import com.ixrorio.hsp.cgp.model.PromotionState;
import com.ixrorio.hsp.core.HSPRequest;
import com.ixrorio.hsp.util.Log;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Cross-game promotion: the signed-in member's promotion state on the HSP server, opening the
 * promoted game and claiming its reward.
 */
public final class HSPCGP {
	private static final String TAG = "HSPCGP";

	public interface CheckPromotionCB {
		void onCheckPromotion(HSPResult hspResult, Object context, PromotionState state);
	}

	/**
	 * Written by checkPromotion's worker thread and read on the main thread, hence volatile; it
	 * stays null until a check with a promotion succeeds.
	 */
	private static volatile PromotionInfo sPromotionInfo;

	private HSPCGP() {}

	/**
	 * Asks the state on a worker thread, with the button image when a promotion exists; the
	 * callback runs on the main thread.
	 */
	public static boolean checkPromotion(final Activity activity, final CheckPromotionCB cb) {
		new Thread("HSP cgp/check") {
			public void run() {
				// Blocking post on this worker thread; a network failure gives a non-success
				// result, and the state stays CGP_NONE.
				JSONObject answer = HSPRequest.post("cgp/check");
				HSPResult result = new HSPResult(answer);
				PromotionState state = PromotionState.CGP_NONE;
				if (result.isSuccess()) {
					// The server's number is the enum ordinal: 0 is CGP_NONE, 1 is
					// CGP_PROMOTION_EXISTS and 2 is CGP_REWARD_REQUIRED; a missing state reads as
					// 0.
					state = PromotionState.values()[answer.optInt("state")];
					JSONObject promotion = answer.optJSONObject("promotion");
					if (promotion != null) {
						try {
							byte[] png = HSPRequest.readAll(new URL(promotion.optString("buttonImageUrl")).openStream());
							Bitmap buttonImg = BitmapFactory.decodeByteArray(png, 0, png.length);
							// Replaced only when the image loads; a failed download keeps any info
							// from an earlier check.
							sPromotionInfo = new PromotionInfo(buttonImg, promotion.optString("link"), promotion.optInt("rewardValue"));
						} catch (IOException e) {
							// without its button the promotion can't be shown
							Log.e(TAG, "button image: " + e, e);
							result = new HSPResult(HSPResult.HSP_ERR_NETWORK, e.toString());
						}
					}
				}
				final HSPResult checkResult = result;
				final PromotionState checkState = state;
				HSPRequest.runOnMainThread(new Runnable() {
					public void run() {
						cb.onCheckPromotion(checkResult, activity, checkState);
					}
				});
			}
		}.start();
		// Always true; the outcome comes through the callback.
		return true;
	}

	public static PromotionInfo getPromotionInfo() {
		return sPromotionInfo;
	}

	/**
	 * Opens the promoted game's link and tells the HSP server, which then asks for the reward.
	 */
	public static boolean launchPromotion(Activity activity) {
		// One read of the volatile field, so the null check and the use see the same object.
		PromotionInfo promotionInfo = sPromotionInfo;
		if (promotionInfo == null) {
			return false;
		}
		// The link opens before the server hears of it, whatever the post's result.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promotionInfo.getLink())));
		HSPRequest.post("cgp/launch", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				Log.d(TAG, "launchPromotion: " + new HSPResult(answer));
			}
		});
		return true;
	}

	/**
	 * Claims the reward of a launched promotion.
	 *
	 * @param extras additional parameters of the CGP URI, none needed here
	 */
	public static boolean completePromotion(Bundle extras) {
		HSPRequest.post("cgp/complete", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				Log.d(TAG, "completePromotion: " + new HSPResult(answer));
			}
		});
		return true;
	}
}
