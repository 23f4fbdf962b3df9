/*
 * Drives NESBilling through JSConnect calls on a started GBC and checks the scripts evaluated and
 * the billing log lines. The shared harness clears the singletons before each test.
 */
package com.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;

import gbc.emulator.AppHarness;
import gbc.emulator.JSConnect;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class NESBillingTest extends AppHarness {
	/**
	 * Takes the text between the first and last double quote of a script, URL-decodes it as UTF-8
	 * and parses it as a JSON object; AndroidConnect.f("%7B%7D") gives {}.
	 */
	private static JSONObject decoded(String script) throws Exception {
		return new JSONObject(URLDecoder.decode(script.substring(script.indexOf('"') + 1, script.lastIndexOf('"')), "UTF-8"));
	}

	/**
	 * Returns only after the product details script has been evaluated, so setup and the details
	 * query are done.
	 */
	private void openIAP(String ids) throws Exception {
		JSConnect.openIAP(ids);
		assertNotNull(awaitScript("AndroidConnect.onResponseProductDetails"));
	}

	@Test
	public void openIAPAnswersDetailsOfEachGivenId() throws Exception {
		// Empty entries are dropped, leaving two ids; details holds one key per id, whose value is
		// that product's JSON string.
		openIAP("coins,,lives,");
		assertEquals(Arrays.asList("coins", "lives"), NESBilling.instance().productIds);
		JSONObject details = decoded(scripts().get(0));
		assertEquals(2, details.length());
		assertEquals("lives", new JSONObject(details.getString("lives")).getString("productId"));
	}

	@Test
	public void openIAPWithoutIdsDoesNothing() throws Exception {
		JSConnect.openIAP("");
		settle(50);
		assertNull(NESBilling.instance().mHelper);
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void purchaseAfterSetupEndsUnpaid() throws Exception {
		openIAP("coins");
		JSConnect.purchaseItem("coins");
		// The result field carries 3, IabHelper's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
		assertEquals(3, decoded(awaitScript("AndroidConnect.onPurchaseSuccess")).getInt("result"));
	}

	@Test
	public void consumesRunInOrderAndPurchasesWaitForThem() throws Exception {
		openIAP("coins");
		JSConnect.consumeItem("{\"productId\":\"coins\",\"purchaseToken\":\"t1\"}", "s1");
		JSConnect.consumeItem("{\"productId\":\"lives\",\"purchaseToken\":\"t2\"}", "s2");
		JSConnect.purchaseItem("coins");
		// The purchase reports only after both queued consumes; the log then shows them in the
		// order they were given, and the queue is empty.
		assertEquals(2, decoded(awaitScript("AndroidConnect.onPurchaseSuccess")).getInt("result"));
		settle(200);
		List<String> consumed = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(IabHelper.TAG))
			if (item.msg.startsWith("Consuming"))
				consumed.add(item.msg);
		assertEquals(Arrays.asList("Consuming sku: coins, token: t1", "Consuming sku: lives, token: t2"), consumed);
		assertTrue(NESBilling.instance().queueConsume.isEmpty());
	}

	@Test
	public void refusedBindLeavesBillingUnset() throws Exception {
		// Refusing the bind makes startSetup fail at once, so billing stays uninitialised and the
		// purchase evaluates no script.
		shadowOf(gbc.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		JSConnect.openIAP("coins");
		settle(50);
		JSConnect.purchaseItem("coins");
		settle(50);
		assertFalse(NESBilling.instance().hasInit);
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void ownedPurchaseNotSignedByTheKeyIsRefused() throws Exception {
		// The data and signature lists are paired by index, and the static lists are cleared in
		// finally so later tests start empty.
		IInAppBillingService.Stub.ownedData.add("{\"productId\":\"coins\",\"purchaseToken\":\"t1\"}");
		IInAppBillingService.Stub.ownedSignatures.add("c2lnbmF0dXJl");
		try {
			openIAP("coins");
			settle(50);
			assertEquals(1, scripts().size());
		} finally {
			IInAppBillingService.Stub.ownedData.clear();
			IInAppBillingService.Stub.ownedSignatures.clear();
		}
	}

	@Test
	public void otherActivityResultsLeaveBillingAndDestroyDisposesIt() throws Exception {
		openIAP("coins");
		// Request code 1 is not the billing one, and the canceled result has no flow waiting;
		// neither adds a script or ends billing.
		gbc.onActivityResult(1, Activity.RESULT_OK, null);
		gbc.onActivityResult(NESBilling.IAP_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		settle(20);
		assertEquals(1, scripts().size());
		assertTrue(NESBilling.instance().hasInit);
		controller.pause().stop().destroy();
		assertNull(NESBilling.instance().mHelper);
		// Destroying the activity disposes the helper, which unbinds its one service connection.
		assertEquals(1, shadowOf(gbc.getApplication()).getUnboundServiceConnections().size());
	}
}
