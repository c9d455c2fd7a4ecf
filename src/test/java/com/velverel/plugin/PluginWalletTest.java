/*
 * Drives the wallet plugin under key 9 the way the game's C++ code would: each test calls
 * PluginUtils.changeConfigs and sendCommand, then waits through ShadowPluginUtils.await for the
 * line the game receives. A test chooses what the store does by setting
 * BillingClient.testPurchaseState, and checks what the user still owns through
 * BillingClient.ownedPurchases. start resets these shared statics and launches VelverelActivity,
 * whose onCreate builds the plugins. stop shuts the local pay server.
 */
package com.velverel.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lansalia.herogame.game.PayServer;
import com.lansalia.herogame.game.ShadowPluginUtils;
import com.velverel.lib.VelverelActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginWalletTest {
	private PayServer server;
	private ActivityController<VelverelActivity> activity;

	@Before
	public void start() throws Exception {
		// These are static, so they are reset here: each test then starts with an unpaid store, no
		// owned purchases and nothing received yet.
		BillingClient.testPurchaseState = 0;
		BillingClient.ownedPurchases.clear();
		ShadowPluginUtils.received.clear();
		server = new PayServer();
		// setup() takes the activity through create, start and resume, so PluginUtils.init has
		// built the plugins before any command is sent.
		activity = Robolectric.buildActivity(VelverelActivity.class).setup();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Sends a full configuration whose verifyUrl ends in the given path. A path with no handler,
	 * such as "down", makes the server answer 404. Idling the main looper then runs work the
	 * plugin posted there before the test goes on.
	 */
	private void configure(String verifyPath) {
		PluginUtils.changeConfigs(9, "{\"secret\":\"s\",\"clientId\":7,\"verifyUrl\":\"" + server.url(verifyPath)
				+ "\",\"generateUrl\":\"" + server.url("generate") + "\",\"products\":[\"gem0\",\"gem1\",\"card0\"]"
				+ ",\"productNames\":[\"Gems\",\"Big gems\"]}");
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Sends func 0, the purchase. Returns the first line answering this request code, or null
	 * after about five seconds.
	 */
	private String purchase(int requestCode, String params) throws Exception {
		PluginUtils.sendCommand(9, requestCode, 0, params);
		return ShadowPluginUtils.await("answer " + requestCode + ":");
	}

	@Test
	public void commandBeforeUsableConfigAnswersOne() throws Exception {
		// Without a config, and with a config holding only verifyUrl, func 3 answers code 1 with a
		// null result. Only the full configuration gives code 0.
		PluginUtils.sendCommand(9, 1, 3, "{}");
		assertEquals("answer 1: 1 null", ShadowPluginUtils.await("answer 1:"));
		PluginUtils.changeConfigs(9, "{\"verifyUrl\":\"" + server.url("verify") + "\"}");
		PluginUtils.sendCommand(9, 2, 3, "{}");
		assertEquals("answer 2: 1 null", ShadowPluginUtils.await("answer 2:"));
		configure("verify");
		PluginUtils.sendCommand(9, 3, 3, "{}");
		assertTrue(ShadowPluginUtils.await("answer 3:").startsWith("answer 3: 0 "));
	}

	@Test
	public void priceListNamesProductsByIndex() throws Exception {
		configure("verify");
		PluginUtils.sendCommand(9, 1, 3, "{}");
		String answer = ShadowPluginUtils.await("answer 1:");
		assertTrue(answer.startsWith("answer 1: 0 "));
		// The text after "answer 1: 0 " is a JSON object of prices. The first two products are
		// named by productNames at the same index, and card0, which has no name at index 2, keeps
		// its product id.
		JSONObject prices = new JSONObject(answer.substring("answer 1: 0 ".length()));
		assertEquals(3, prices.length());
		assertEquals("$1.99", prices.getString("Gems"));
		assertEquals("$4.99", prices.getString("Big gems"));
		assertEquals("$9.99", prices.getString("card0"));
	}

	@Test
	public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
		configure("verify");
		// With PURCHASED the flow pays. The answer 0 and the empty owned list show the purchase
		// was verified and then consumed.
		BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED;
		assertEquals("answer 1: 0 null", purchase(1, "{\"product\":\"gem1\",\"uid\":\"u1\"}"));
		assertTrue(BillingClient.ownedPurchases.isEmpty());
	}

	@Test
	public void failedPurchasesAnswerFour() throws Exception {
		configure("verify");
		// With testPurchaseState 0 the flow is cancelled and answers 4 with null. A product
		// outside the configured list and a missing product also answer 4, each with a reason
		// object.
		assertEquals("answer 1: 4 null", purchase(1, "{\"product\":\"gem1\",\"uid\":\"u1\"}"));
		assertEquals("answer 2: 4 {\"reason\":\"ItemNotExist\"}", purchase(2, "{\"product\":\"gem9\"}"));
		assertEquals("answer 3: 4 {\"reason\":\"Missing product\"}", purchase(3, "{\"uid\":\"u1\"}"));
	}

	@Test
	public void purchaseWhileAnotherRunsOrWaitsAnswersTwo() throws Exception {
		configure("verify");
		// PENDING keeps request 1 open. Request 2, sent meanwhile, answers 2 before request 1
		// does. Request 1 then also answers 2, and a later purchase answers 2 with
		// PendingPurchase.
		BillingClient.testPurchaseState = Purchase.PurchaseState.PENDING;
		PluginUtils.sendCommand(9, 1, 0, "{\"product\":\"gem0\"}");
		assertEquals("answer 2: 2 null", purchase(2, "{\"product\":\"gem1\"}"));
		assertEquals("answer 1: 2 null", ShadowPluginUtils.await("answer 1:"));
		assertEquals("answer 3: 2 PendingPurchase", purchase(3, "{\"product\":\"gem1\"}"));
	}

	@Test
	public void resumeRestoresOwnedPurchase() throws Exception {
		// With verifyUrl pointing at an unserved path, the paid purchase cannot be verified, so it
		// answers 4 and stays owned. The idle first runs main-looper tasks due within 31 seconds.
		configure("down");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
		BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED;
		assertTrue(purchase(1, "{\"product\":\"gem0\"}").startsWith("answer 1: 4 "));
		assertEquals(1, BillingClient.ownedPurchases.size());

		// Once verifyUrl points at a served path again, pausing and resuming makes the plugin
		// retry the owned purchase. The game gets the event 5 2 PayRefresh and the purchase is
		// consumed.
		PluginUtils.changeConfigs(9, "{\"verifyUrl\":\"" + server.url("verify") + "\"}");
		activity.pause().resume();
		assertEquals("event: 5 2 PayRefresh", ShadowPluginUtils.await("event:"));
		assertTrue(BillingClient.ownedPurchases.isEmpty());
	}
}
