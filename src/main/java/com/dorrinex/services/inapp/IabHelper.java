/*
 * Wraps the Play Store in-app billing service, API version 3, for the plug-in's functions.
 * startSetup binds the service and checks support, and only after it succeeds does mSetupDone let
 * the other public operations through; dispose undoes the binding. A purchase starts through an
 * activity and finishes in handleActivityResult, which matches the request code and listener kept
 * in mRequestCode and mPurchaseListener. Inventory queries and consumptions run on new threads and
 * post their results to the main thread through mUiHandler. Every purchase handed out has passed
 * verifyPurchase against the constructor's public key.
 */
package com.dorrinex.services.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3). Setup binds the service; the
 * queries and consumptions run off the UI thread and answer their listeners on it. Every purchase
 * the store reports must carry a signature that verifies against the app's public key.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Sent as the API version on every service call; setup fails unless the store reports support
	 * for it with in-app items.
	 */
	private static final int API_VERSION = 3;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * The helper's own failures use these negative codes; any other code a listener sees comes
	 * unchanged from the store.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Called on the main thread through mUiHandler when the query ran, with a null inventory on
	 * failure; called at once on the caller's thread when setup is not done.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Called once per launchPurchaseFlow, either at once on failure or from handleActivityResult;
	 * the purchase is null on every failure.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Becomes true only when the service connected and reported support; checkSetupDone guards the
	 * public operations with it, and dispose clears it.
	 */
	private boolean mSetupDone = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase flow under way, until its activity result arrives
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** base64PublicKey is the app's public key, to verify the store's signatures with. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service; the listener learns whether billing works on this device. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When nothing resolves the intent, the listener is called at once on the caller's thread,
		// nothing is bound, and mSetupDone stays false.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// This check alone decides success; when the store's code is not 0 it goes to
					// the listener unchanged.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				// Set before the listener runs, so the listener may start queries or purchases
				// from inside its callback.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};
		// Setup finishes later in onServiceConnected; if the binding never connects, the listener
		// is not called.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/** Unbinds the billing service; the helper can't be used afterwards. */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		// Guarded because setup may have ended before any binding; clearing mServiceConn
		// afterwards keeps a second dispose from unbinding again.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Refuses an operation before setup has succeeded: logs it and returns false. */
	boolean checkSetupDone(String operation) {
		if (!mSetupDone) Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
		return mSetupDone;
	}

	/**
	 * The result every public operation reports, without calling the store, when setup has not
	 * succeeded.
	 */
	private static IabResult notSetUp() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
	}

	/** Starts buying an in-app product; the answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!checkSetupDone("launchPurchaseFlow")) {
			listener.onIabPurchaseFinished(notSetUp(), null);
			return;
		}
		try {
			// The last argument is the developer payload, left empty; getResponseCode reads a
			// missing code as 0.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored just before the purchase screen starts, so handleActivityResult can match its
			// result to this listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The activity's onActivityResult must pass the answer on to handleActivityResult, or
			// the listener is never called.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands an activity result to the purchase flow under way. Returns false when the result
	 * belongs to another request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no flow under way, leaves the result to the caller's other
		// handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a repeated delivery of the same result is refused and
		// the listener runs once.
		mPurchaseListener = null;
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A cancelled activity reports USER_CANCELED whatever the extras say; otherwise the
			// extras' code is reported, so RESULT_OK with an error code in the extras passes that
			// code on.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed"), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A receipt whose signature fails is never handed out; the listener gets
		// VERIFICATION_FAILED and a null purchase.
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
			return true;
		}
		try {
			// The purchase keeps the receipt and signature as received and reads its order id,
			// product id and token from the receipt JSON.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, null, purchaseData, signature));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/** Queries the owned purchases and, when asked, the details of the given products. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		if (!checkSetupDone("queryInventory")) {
			listener.onQueryInventoryFinished(notSetUp(), null);
			return;
		}
		// The blocking service calls, which may page through several answers, run on a new thread;
		// the result is then posted to the main thread.
		new Thread(new Runnable() {
			public void run() {
				// Replaced by the exception's result on failure, in which case the inventory stays
				// null.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Blocking form used by queryInventoryAsync: owned in-app items, then subscriptions, then
	 * product details when asked; the first failing step ends it with an IabException carrying the
	 * store's code, REMOTE_EXCEPTION or BAD_RESPONSE.
	 */
	Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		Inventory inventory = new Inventory();
		try {
			queryPurchases(inventory, ITEM_TYPE_INAPP);
			queryPurchases(inventory, ITEM_TYPE_SUBS);
			if (querySkuDetails) {
				querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
				querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inventory;
	}

	private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
		String continueToken = null;
		// Pages through owned items: each call passes the continuation token of the last answer,
		// and the loop ends when the store returns none or an empty one.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are paired by index; purchases that fail verification are
			// logged and left out, so the inventory can hold fewer purchases than the store
			// listed.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inventory.addPurchase(new Purchase(itemType, null, purchaseDataList.get(i), signatureList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification failed, not added: " + purchaseDataList.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
	}

	private void querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException, IabException {
		// No product ids for this type means no request is made and nothing is added.
		if (skus == null || skus.isEmpty()) return;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error refreshing inventory (querying prices of items).");
		// Each entry is one product's JSON object; a malformed one throws JSONException, which
		// queryInventory turns into BAD_RESPONSE.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.addDetails(json);
		}
	}

	/** Consumes an owned in-app product, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		if (!checkSetupDone("consume")) {
			listener.onConsumeFinished(purchase, notSetUp());
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		// Only in-app items with a purchase token are sent to the store; anything else fails with
		// INVALID_CONSUMPTION without a service call.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()) || TextUtils.isEmpty(purchase.getToken())) {
			return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Can't consume " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	/** True when the signature is the store's, by the app's public key, over the purchase data. */
	boolean verifyPurchase(String purchaseData, String signature) {
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) return false;
		try {
			// The public key is decoded and parsed on every call; if it is malformed, the
			// exception is caught below and every purchase fails verification.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the receipt string, so the string must
			// reach here unchanged.
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Purchase signature could not be checked: " + e);
			return false;
		}
	}

	private int getResponseCode(Bundle bundle) {
		// The store leaves the code out when it is OK, and some versions give it as a long
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// A null bundle or a missing code gives 0; an Integer or a Long code gives its int value.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
