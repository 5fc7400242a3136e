/*
 * Consumes a Google Play purchase with the shared billing helper from ExtensionContext, which must
 * already have been initialized. The outcome reaches Unity asynchronously through a listener.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeFunction {
	private  static String TAG = "RemovePurchase";
	
	// Callback for when a consumption is finished
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
        new IabHelper.OnConsumeFinishedListener() {
        // Reports success or failure to Unity with the purchase's order id as the payload.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            JSONObject json = new JSONObject();
            try {
				json.put("receiptType", "GooglePlay");
				json.put("productId", purchase.getSku());
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            if (result.isSuccess()) {
                Log.d(TAG, "Successfully consume " + purchase);
                UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ConsumeSucceeded", purchase.getOrderId());
            }
            else {
                Log.e(TAG, "Error while consuming: " + result);
                UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ConsumeFailed", purchase.getOrderId());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

	/**
	 * Builds a Purchase of type "inapp" from the stored transaction id and receipt, then starts an
	 * asynchronous consume. If the helper is missing, it only logs and sends nothing to Unity.
	 */
	public static void call(String transactionId, String receipt) throws JSONException {
			
        
	Log.d(TAG, "starting confirming purchases");
	final IabHelper mHelper = ExtensionContext.mHelper;
	if (mHelper==null) {
	    Log.e(TAG, "iabHelper is not init");
	} else {
		Purchase oldPurchase = new Purchase("inapp", transactionId, receipt);
		mHelper.consumeAsync(oldPurchase, mConsumeFinishedListener);	
	}
        }
}
