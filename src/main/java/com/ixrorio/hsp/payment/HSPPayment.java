/*
 * Charges a product through the store's billing and registers the receipt with the HSP server, all
 * on one worker thread.
 */
package com.ixrorio.hsp.payment;

import android.app.Activity;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPRequest;
import com.ixrorio.hsp.util.Log;

import org.json.JSONObject;

import standin.billing.Billing;

/**
 * In-app purchases: the store's billing charges the product, then the HSP server registers the
 * purchase and queues its item for delivery.
 */
public final class HSPPayment {
	private static final String TAG = "HSPPayment";

	public interface PurchaseCB {
		void onPurchase(HSPResult hspResult, Object context);
	}

	private HSPPayment() {}

	/**
	 * Buys on a worker thread; the callback runs on the main thread with code 0 for a paid and
	 * registered purchase.
	 */
	public static boolean purchase(final Activity activity, final String productId, final PurchaseCB cb) {
		new Thread("HSP purchase") {
			public void run() {
				// Blocks this worker thread; a null receipt is treated as not paid, and nothing is
				// sent to the server.
				String receipt = Billing.purchase(activity, productId);
				final HSPResult result = receipt == null
						? new HSPResult(HSPResult.HSP_ERR_NOT_PAID, "not paid: " + productId)
						: new HSPResult(HSPRequest.post("payment/register", "productId", productId, "receipt", receipt));
				Log.d(TAG, "purchase " + productId + ": " + result);
				HSPRequest.runOnMainThread(new Runnable() {
					public void run() {
						cb.onPurchase(result, activity);
					}
				});
			}
		}.start();
		// Always true; the outcome comes through the callback.
		return true;
	}

	/** ends the billing connection */
	public static boolean closePaymentService() {
		Billing.close();
		return true;
	}
}
