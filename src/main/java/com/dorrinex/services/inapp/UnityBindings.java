package com.dorrinex.services.inapp;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * This class receives all the Unity calls for the Inapp service. Calls that need the UI thread are posted to it
 * before being relayed to the service methods.
 */
public class UnityBindings {

    /** Binds the Inapp service. */
    public void initialize(final String key, final boolean verbose) {
        // Unlike the other bindings, this runs on the calling thread and is not posted to the UI
        // thread.
        InitFunction.call(key, verbose);
    }

    /** Binds the product purchase. */
    public void purchase(final String product) {
        // The call returns to Unity right away; the purchase runs later on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MakePurchaseFunction.call(product);
            }
        });
    }

    public void getProductsInformations(final String[] items, final String[] subscriptions) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetProductsInfoFunction.call(items, subscriptions);
            }
        });
    }

    public void consume(final String transactionId, final String receipt) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A JSONException is only printed, so the Unity caller gets no failure result from
                // this call.
                try {
                    ConsumeFunction.call(transactionId, receipt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
