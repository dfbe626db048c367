/*
 * Asks the HSP server for the member's undelivered items, converts them into ItemInfo objects for
 * the callback, and reports the delivered sequences back. Both calls return true at once; their
 * results arrive later on the main thread.
 */
package com.ixrorio.hsp.itemdelivery;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPRequest;
import com.ixrorio.hsp.itemdelivery.model.ItemInfo;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivery of the signed-in member's purchased items: the HSP server gives the undelivered ones
 * under a transaction id, and the game marks each delivered once it has given it.
 */
public final class HSPItemDelivery {
	private static final String TAG = "HSPItemDelivery";

	public interface RequestItemDeliveryCallback {
		void onRequestItemDelivery(HSPResult hspResult, long transactionId, List<ItemInfo> itemInfoList, String receipt);
	}

	private HSPItemDelivery() {}

	public static boolean requestItemDelivery(final RequestItemDeliveryCallback cb) {
		HSPRequest.post("itemdelivery/request", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				List<ItemInfo> itemInfoList = new ArrayList<ItemInfo>();
				JSONArray items = answer.optJSONArray("items");
				// A missing items array gives an empty list, also on a failed answer.
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					// Absent fields become an empty id and sequence 0.
					itemInfoList.add(new ItemInfo(item.optString("itemId"), item.optLong("itemSequence")));
				}
				// transactionId is 0 and receipt null when the answer lacks them.
				cb.onRequestItemDelivery(new HSPResult(answer), answer.optLong("transactionId"), itemInfoList,
						answer.optString("receipt", null));
			}
		});
		return true;
	}

	public static boolean finishItemDelivery(long transactionId, List<Long> itemSequences) {
		HSPRequest.post("itemdelivery/finish", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				Log.d(TAG, "finishItemDelivery: " + new HSPResult(answer));
			}
		}, "transactionId", transactionId, "itemSequences", itemSequences);
		return true;
	}
}
