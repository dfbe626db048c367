/*
 * Immutable pair of an item id and its sequence, the number that finishItemDelivery sends back.
 */
package com.ixrorio.hsp.itemdelivery.model;

/**
 * A purchased item waiting for delivery.
 */
public class ItemInfo {

	private final String mItemId;
	private final long mItemSequence;

	public ItemInfo(String itemId, long itemSequence) {
		mItemId = itemId;
		mItemSequence = itemSequence;
	}

	public String getItemId() {
		return mItemId;
	}

	public long getItemSequence() {
		return mItemSequence;
	}
}
