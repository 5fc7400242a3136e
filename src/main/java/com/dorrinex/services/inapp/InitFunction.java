package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class InitFunction {
	private static final String TAG = "Init";

	/**
	 * Safe to call again: any previous helper is disposed before being replaced, so only one is
	 * live.
	 */
	public static void call(String _base64EncodedPublicKey, boolean verboseMode) {
		Log.d(TAG, "v3.0");
		if (ExtensionContext.mHelper != null) ExtensionContext.mHelper.dispose();
		
		// Create the helper, passing it our context and the public key to verify signatures with
        ExtensionContext.mHelper = new IabHelper(UnityPlayer.currentActivity, _base64EncodedPublicKey);
        
        // enable debug logging (for a production application, you should set this to false).
        ExtensionContext.mHelper.enableDebugLogging(verboseMode);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        ExtensionContext.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(IabResult result) {
        		Log.d(TAG, "Setup finished.");

        		// The helper stays in ExtensionContext even when setup fails, so the null checks
        		// in the other functions do not catch a failed setup.
        		if (!result.isSuccess()) {
        			// Oh noes, there was a problem.
        			Log.e(TAG, "Problem setting up in-app billing: " + result);
        			UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "iabDidFail", result.getMessage());
        			return;
        		} else {
        			UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "iabDidSucceed", "Setup complete");	
        		}   
        		Log.d(TAG, "Setup successful. Querying inventory.");
        		// Reached only after success, once Unity has already been notified.
        		ExtensionContext.mHelper.checkSetupDone("checking setup");
        	}
        });
	}
}
