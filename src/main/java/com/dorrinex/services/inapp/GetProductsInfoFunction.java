/*
 * Loads product and subscription details from Google Play through the shared billing helper. It
 * reports them to Unity as a single ProductsLoadSucceeded payload, then replays every owned
 * purchase as a PurchaseSucceeded message.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductsInfoFunction {
    private static String TAG = "ProductInfo";
	// Listener that's called when we finish querying the items and subscriptions we own
    static final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Every path sends exactly one ProductsLoad message: ProductsLoadFailed with the result
        // text on failure or with "No data in response" when the inventory is null. Otherwise
        // ProductsLoadSucceeded goes first, followed by one PurchaseSucceeded per owned purchase.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
            	Log.e(TAG, "Failed to query inventory: " + result);
                UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadFailed", result.toString());
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            if (inventory != null) {
                
            	String productObjects = inventory.getDetails();
            	Log.d(TAG, productObjects);
                UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadSucceeded", productObjects);
                // Owned purchases are sent again on every load, so Unity must accept
                // PurchaseSucceeded for a purchase it has already handled.
                List<Purchase> purchases = inventory.getAllPurchases();
                int count = purchases.size();
                if (count > 0)
                {
                	for (int i = 0; i < count; i++)
                	{
                        UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "PurchaseSucceeded", purchaseJson(purchases.get(i)));
                	}
                }
            }
            else {
                UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadFailed", "No data in response");
            }
        }
    }; 

    /** The JSON that Unity gets with PurchaseSucceeded for a purchase. */
    static String purchaseJson(Purchase purchase) {
        // A JSON error is only printed, and the object built so far is still returned, so some
        // fields may be missing.
        JSONObject json = new JSONObject();
        try {
            json.put("receiptType", "GooglePlay");
            json.put("transactionId", purchase.getOrderId());
            json.put("receipt", purchase.getOriginalJson());
            json.put("productId", purchase.getSku());
            json.put("purchaseToken", purchase.getToken());
            json.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

	/**
	 * Both arrays must be non-null, because Arrays.asList throws on a null array. Empty arrays are
	 * passed to the query as empty lists.
	 */
	public static void call(String[] products, String[] subscriptions) {
		List<String> itemSku = Arrays.asList(products);
		List<String> subsSKU =  Arrays.asList(subscriptions);
		
		final IabHelper mHelper = ExtensionContext.mHelper;
		if (mHelper==null) {
		    Log.e(TAG, "iabHelper is not init");
		    // Unlike ConsumeFunction, a missing helper is reported to Unity here, so a caller
		    // waiting for ProductsLoad gets an answer.
		    UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadFailed", "Helper not initialized");
		} else {
			mHelper.queryInventoryAsync(true, itemSku, subsSKU, mGotInventoryListener);
		} 
		
	}
}
