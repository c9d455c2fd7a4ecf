// Stand-in for the Google Play Billing library (not served by our registries): only what PluginWallet calls.
package com.android.billingclient.api;

import org.json.JSONObject;

/** A product of the store, from one entry of store.json. */
public class SkuDetails {
	private final JSONObject json;

	SkuDetails(JSONObject json) {
		this.json = json;
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getPrice() {
		return json.optString("price");
	}
}
