/*
 * Holds one purchase parsed from the store's receipt JSON: the product id, the token and, unless
 * given, the order id are read out, while the receipt and signature are kept as received so they
 * can be passed on. IabHelper builds one from verified receipts; the public constructor rebuilds
 * one from stored values with an empty signature.
 */
package com.dorrinex.services.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in its purchase data (the receipt) and signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mOrderId;
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	/** Rebuilds a purchase from its order id and receipt, as Unity keeps them. */
	public Purchase(String itemType, String orderId, String jsonPurchaseInfo) throws JSONException {
		this(itemType, orderId, jsonPurchaseInfo, "");
	}

	/** A null order id is read from the receipt. */
	Purchase(String itemType, String orderId, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		// optString gives an empty string for a missing key, so missing fields never throw; only
		// unparseable JSON does.
		mOrderId = orderId != null ? orderId : json.optString("orderId");
		mSku = json.optString("productId");
		mToken = json.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
