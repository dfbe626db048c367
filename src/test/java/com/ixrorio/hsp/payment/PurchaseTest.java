/*
 * Checks in-app purchase through the game's entry points against Billing, whose setPaid decides
 * whether a purchase goes through. A purchase reports ocBuyEmerald to the game. A delivery request
 * reports each queued item as ocSendBuyEmerald until cbfinishItemDelivery settles it.
 */
package com.ixrorio.hsp.payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.nhncorp.skozdgb.AppHost;
import com.nhncorp.skozdgb.GameCore;
import com.nhncorp.skozdgb.skozdGoogleGrobal;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.billing.Billing;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@After
	public void unpay() {
		Billing.setPaid(false);
	}

	@Test
	public void unpaidPurchaseFailsQueuesNothingAndDestroyClosesBilling() throws Exception {
		ActivityController<skozdGoogleGrobal> app = AppHost.startSignedIn();

		skozdGoogleGrobal.cbPurchase("emerald_10");
		String calls = AppHost.waitForGame("ocBuyEmerald");
		// An unpaid purchase reports failure with an empty item id.
		assertTrue(calls, calls.contains("ocBuyEmerald(false, )\n"));

		skozdGoogleGrobal.requestItemDelivery_java();
		AppHost.waitForRequests();
		// takeCalls returns the calls made so far; no ocSendBuyEmerald means nothing was queued
		// for delivery.
		assertFalse(GameCore.takeCalls().contains("ocSendBuyEmerald"));

		assertTrue(Billing.isConnected());
		// Destroying the activity must close the billing connection that was open until then.
		app.pause().stop().destroy();
		assertFalse(Billing.isConnected());
	}

	@Test
	public void paidPurchaseIsDeliveredUntilFinished() throws Exception {
		AppHost.startSignedIn();
		Billing.setPaid(true);

		skozdGoogleGrobal.cbPurchase("emerald_10");
		String calls = AppHost.waitForGame("ocBuyEmerald");
		assertTrue(calls, calls.contains("ocBuyEmerald(true, emerald_10)"));

		skozdGoogleGrobal.requestItemDelivery_java();
		calls = AppHost.waitForGame("ocSendBuyEmerald");
		// The two numbers after the item id are passed back unchanged to cbfinishItemDelivery,
		// which settles that item.
		Matcher item = Pattern.compile("ocSendBuyEmerald\\(false, emerald_10, (\\d+), (\\d+)\\)").matcher(calls);
		assertTrue(calls, item.find());
		skozdGoogleGrobal.cbfinishItemDelivery(Long.parseLong(item.group(1)), Long.parseLong(item.group(2)));
		AppHost.waitForRequests();

		// The purchase check at login must not deliver the finished item a second time.
		skozdGoogleGrobal.cbLoginCheckPurchase();
		AppHost.waitForRequests();
		assertFalse(GameCore.takeCalls().contains("ocSendBuyEmerald"));
	}
}
