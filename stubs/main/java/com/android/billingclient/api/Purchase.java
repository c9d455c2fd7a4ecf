// Stand-in for the Google Play Billing library (not served by our registries): only what PluginWallet calls.
package com.android.billingclient.api;

import org.json.JSONObject;

/** A purchase as the store keeps it: its JSON, which is also its original JSON, and a signature. */
public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	final JSONObject json;
	final String skuType;
	private final String signature;

	Purchase(JSONObject json, String skuType, String signature) {
		this.json = json;
		this.skuType = skuType;
		this.signature = signature;
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState");
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return json.toString();
	}

	public String getSignature() {
		return signature;
	}

	public AccountIdentifiers getAccountIdentifiers() {
		return new AccountIdentifiers(json.optString("obfuscatedProfileId"));
	}
}
