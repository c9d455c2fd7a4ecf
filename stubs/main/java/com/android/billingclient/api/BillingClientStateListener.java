// Stand-in for the Google Play Billing library (not served by our registries): only what PluginWallet calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);
	void onBillingServiceDisconnected();
}
