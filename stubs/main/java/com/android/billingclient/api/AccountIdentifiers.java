// Stand-in for the Google Play Billing library (not served by our registries): only what PluginWallet calls.
package com.android.billingclient.api;

public class AccountIdentifiers {
	private final String obfuscatedProfileId;

	AccountIdentifiers(String obfuscatedProfileId) {
		this.obfuscatedProfileId = obfuscatedProfileId;
	}

	public String getObfuscatedProfileId() {
		return obfuscatedProfileId;
	}
}
