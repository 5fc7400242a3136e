/*
 * Collects what a store query gathers: product detail JSON objects into one array and verified
 * purchases into a list, handed out as a JSON string and a copy of the list.
 */
package com.dorrinex.services.inapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query of the store returned: the products' details and the purchases owned.
 */
public class Inventory {
	private final JSONArray mDetails = new JSONArray();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	/** The details of every product queried, as one JSON array. */
	public String getDetails() { return mDetails.toString(); }

	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }

	/**
	 * A malformed entry throws JSONException, which ends the whole query.
	 */
	void addDetails(String json) throws JSONException { mDetails.put(new JSONObject(json)); }

	void addPurchase(Purchase purchase) { mPurchases.add(purchase); }
}
