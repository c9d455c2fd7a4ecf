// Stand-in for the Google Play Billing library (not served by our registries): only what PluginWallet calls.
// The store's products come from store.json beside this class. Every listener is answered later on the
// main thread, as the real client does. A billing flow stays unpaid unless a test sets testPurchaseState.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	/** Set by tests alone: Purchase.PurchaseState.PURCHASED or PENDING; 0 leaves each flow unpaid. */
	public static int testPurchaseState = 0;
	/** The purchases the store's user owns, until they are consumed. */
	public static final List<Purchase> ownedPurchases = new ArrayList<>();

	private static List<SkuDetails> storeProducts = null;

	private final PurchasesUpdatedListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/**
	 * The context is ignored here, while the real library uses it to bind to the Play Store
	 * service.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		/**
		 * Records nothing, and build checks neither this call nor a listener, whereas the real
		 * builder rejects a client built without them.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private static BillingResult result(int responseCode) {
		return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "Error " + responseCode);
	}

	private static synchronized List<SkuDetails> storeProducts() {
		if (storeProducts == null) {
			try (InputStream in = BillingClient.class.getResourceAsStream("store.json")) {
				JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				storeProducts = new ArrayList<>();
				for (int i = 0; i < items.length(); i++)
					storeProducts.add(new SkuDetails(items.getJSONObject(i)));
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("store.json", e);
			}
		}
		return storeProducts;
	}

	/**
	 * Reports OK on the main looper without connecting to anything, and never calls
	 * onBillingServiceDisconnected, unlike the real client.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
	}

	/**
	 * Answers whether or not startConnection ran, while the real client answers a call made before
	 * connecting with an error.
	 */
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails details : storeProducts()) {
			if (details.getType().equals(params.skuType) && params.skusList.contains(details.getSku()))
				found.add(details);
		}
		mainHandler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (testPurchaseState == 0) {
			mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("productId", params.skuDetails.getSku())
						.put("purchaseToken", UUID.randomUUID().toString())
						.put("purchaseState", testPurchaseState)
						.put("obfuscatedAccountId", params.obfuscatedAccountId)
						.put("obfuscatedProfileId", params.obfuscatedProfileId);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			Purchase purchase = new Purchase(json, params.skuDetails.getType(), "unsigned (billing stand-in)");
			ownedPurchases.add(purchase);
			mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
		}
		return result(BillingResponseCode.OK);
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
		List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : ownedPurchases) {
			if (purchase.skuType.equals(skuType))
				found.add(purchase);
		}
		mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
		boolean owned = ownedPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
		int responseCode = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		mainHandler.post(() -> consumeListener.onConsumeResponse(result(responseCode), params.purchaseToken));
	}
}
