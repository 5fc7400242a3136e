/*
 * Stand-in for the Play Store's in-app billing service, which the Play Store app runs on a device.
 * Billing is supported and every product asked for has details, but the store owns nothing and
 * sells nothing: a purchase answers unpaid, as cancelled. Only a test's own call gives it an
 * owned purchase or lets one sale through, signed with a private key that the test makes.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();
    private PrivateKey saleKey;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    /** A test's own call: the store owns a purchase of the product, signed with the key. */
    public synchronized void givePurchase(String sku, PrivateKey key) {
        own(newPurchaseData(sku, ""), key);
    }

    /** A test's own call: the next purchase is paid, and signed with the key. */
    public synchronized void letOneSaleThrough(PrivateKey key) {
        saleKey = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Each detail takes the SKU as its title and an empty price, unlike the Play Store, which
        // gives each product its own title and formatted price.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add(json("productId", sku, "type", type, "title", sku, "description", "", "price", ""));
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Without a sale key this answers user-cancelled at once, unlike the Play Store, which
        // returns a buy intent and reports a cancel only in the purchase screen's result.
        if (saleKey == null) {
            return response(RESULT_USER_CANCELED);
        }
        String data = newPurchaseData(sku, developerPayload);
        String signature = own(data, saleKey);
        saleKey = null;
        // What the Play Store's purchase screen answers once the buyer has paid
        Intent paid = new Intent("com.android.vending.billing.PURCHASE");
        paid.putExtra("RESPONSE_CODE", RESULT_OK);
        paid.putExtra("INAPP_PURCHASE_DATA", data);
        paid.putExtra("INAPP_DATA_SIGNATURE", signature);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, paid, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Everything sold here is an in-app product: no subscription is ever owned
        boolean inapp = "inapp".equals(type);
        Bundle answer = response(RESULT_OK);
        // The Play Store also returns the owned SKUs under INAPP_PURCHASE_ITEM_LIST along with a
        // continuation token; this stub gives only the data and signature lists and ignores the
        // token passed in.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(inapp ? ownedData : Collections.<String>emptyList()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(inapp ? ownedSignatures : Collections.<String>emptyList()));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < ownedData.size(); i++) {
            if (field(ownedData.get(i), "purchaseToken").equals(purchaseToken)) {
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private String newPurchaseData(String sku, String developerPayload) {
        return json("orderId", "GPA." + UUID.randomUUID(), "packageName", context.getPackageName(), "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload,
                "purchaseToken", UUID.randomUUID().toString());
    }

    /** Adds a purchase to those owned and returns its signature. */
    private String own(String data, PrivateKey key) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            ownedData.add(data);
            ownedSignatures.add(signature);
            return signature;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).getString(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
