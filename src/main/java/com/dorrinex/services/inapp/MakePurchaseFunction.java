/*
 * Starts a purchase of a product id asked for by Unity and reports the outcome to Unity's in-app
 * purchase object: PurchaseFailed with the result message, or PurchaseSucceeded with the purchase
 * as JSON. The helper in ExtensionContext must be set up first, and the activity must pass its
 * results on to the helper's handleActivityResult, or the listener never runs.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Buys a product through the Play Store's purchase flow and tells Unity how it ended.
 */
public class MakePurchaseFunction {
	private static final String TAG = "MakePurchase";

	/** Request code of the purchase flow; its result comes back through the activity. */
	static final int RC_REQUEST = 10001;

	static final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "PurchaseFailed", result.getMessage());
				return;
			}
			UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "PurchaseSucceeded", GetProductsInfoFunction.purchaseJson(purchase));
		}
	};

	public static void call(String product) {
		final IabHelper mHelper = ExtensionContext.mHelper;
		// A missing helper is reported to Unity as a failure instead of being thrown.
		if (mHelper == null) {
			Log.e(TAG, "iabHelper is not init");
			UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "PurchaseFailed", "Helper not initialized");
			return;
		}
		mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, product, RC_REQUEST, mPurchaseFinishedListener);
	}
}
