// Stand-in for the TalkingData analytics SDK (not served by our registries): each call logs one line
// (tag TalkingData) instead of reporting to the analytics service.
package com.tendcloud.tenddata;

import android.util.Log;

public class TalkingDataSDK {
	private static final String TAG = "TalkingData";

	public static void onPlaceOrder(TalkingDataOrder order, String profileId) {
		Log.i(TAG, "placed " + order + " for " + profileId);
	}

	public static void onOrderPaySucc(TalkingDataOrder order, String paymentType, String profileId) {
		Log.i(TAG, "paid " + order + " by " + paymentType + " for " + profileId);
	}

	public static void onCancelOrder(TalkingDataOrder order) {
		Log.i(TAG, "cancelled " + order);
	}
}
