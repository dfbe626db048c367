/*
 * Immutable holder that HSPCGP builds from a check answer and its downloaded button image.
 */
package com.ixrorio.hsp.cgp.model;

import android.graphics.Bitmap;

/**
 * A promotion: its button image, the promoted game's link and the reward for playing it.
 */
public class PromotionInfo {

	private final Bitmap mButtonImg;
	private final String mLink;
	/**
	 * Comes from the answer's rewardValue, which is 0 when absent.
	 */
	private final int mRewardValue;

	public PromotionInfo(Bitmap buttonImg, String link, int rewardValue) {
		mButtonImg = buttonImg;
		mLink = link;
		mRewardValue = rewardValue;
	}

	public Bitmap getButtonImg() {
		return mButtonImg;
	}

	public String getLink() {
		return mLink;
	}

	public int getRewardValue() {
		return mRewardValue;
	}
}
