// Stand-in for the TalkingData analytics SDK (not served by our registries): only what PluginWallet calls.
package com.tendcloud.tenddata;

public class TalkingDataOrder {
	private final String orderId;
	private final int amount;
	private final String currencyType;

	private TalkingDataOrder(String orderId, int amount, String currencyType) {
		this.orderId = orderId;
		this.amount = amount;
		this.currencyType = currencyType;
	}

	public static TalkingDataOrder createOrder(String orderId, int amount, String currencyType) {
		return new TalkingDataOrder(orderId, amount, currencyType);
	}

	@Override
	public String toString() {
		return "order " + orderId + " " + amount + " " + currencyType;
	}
}
