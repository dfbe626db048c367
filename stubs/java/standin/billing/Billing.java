package standin.billing;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the app store's billing service, which can't be had here. It charges nothing: every
 * purchase is answered unpaid, unless a test's own call to setPaid says the buyer paid.
 */
public final class Billing {

	private static boolean sPaid;
	private static boolean sConnected;

	private Billing() {}

	/** for tests only: whether the next purchases are paid */
	public static synchronized void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static synchronized boolean isConnected() {
		return sConnected;
	}

	/**
	 * Connects if needed and buys the product.
	 *
	 * @return the purchase's receipt, null when it was not paid
	 */
	public static synchronized String purchase(Context context, String productId) {
		sConnected = true;
		return sPaid ? productId + ":" + UUID.randomUUID() : null;
	}

	/** ends the billing connection */
	public static synchronized void close() {
		sConnected = false;
	}
}
