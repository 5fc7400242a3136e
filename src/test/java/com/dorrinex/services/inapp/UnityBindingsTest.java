/*
 * Tests UnityBindings against PlayStoreBillingService by checking the messages it sends to Unity
 * under the DorrinexLibrary_InAppPurchase prefix. Tests read a known count of Unity messages with
 * Device.awaitUnity before acting again. Purchases are signed with gameKeys, whose public half
 * initialize receives, or with otherKeys to produce a signature that must fail.
 */
package com.dorrinex.services.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.dorrinex.Device;
import com.dorrinex.library.DorrinexActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityBindingsTest {
    private static final String IAP = "DorrinexLibrary_InAppPurchase.";
    /**
     * Made once and shared by all tests: gameKeys matches the key the bindings verify with, and
     * otherKeys never does.
     */
    private static KeyPair gameKeys;
    private static KeyPair otherKeys;

    private final UnityBindings bindings = new UnityBindings();
    private DorrinexActivity activity;
    private PlayStoreBillingService store;

    @BeforeClass
    public static void makeKeys() throws Exception {
        gameKeys = Device.newKeyPair();
        otherKeys = Device.newKeyPair();
    }

    @Before
    public void launchTheGame() {
        // mHelper is static, so it is cleared before each test; otherwise a helper set up by an
        // earlier test would carry over.
        ExtensionContext.mHelper = null;
        activity = Robolectric.buildActivity(DorrinexActivity.class).setup().get();
    }

    /**
     * The store is installed first so that setup finds billing; initialize without it fails with
     * response 3.
     */
    private void initialize() {
        store = Device.installPlayStore(RuntimeEnvironment.getApplication());
        bindings.initialize(Device.base64(gameKeys), false);
    }

    /**
     * Checks the prefix, the method name and the opening parenthesis, then parses what lies
     * between that parenthesis and the last character: "...PurchaseSucceeded({...})" gives the
     * object inside.
     */
    private static JSONObject json(String message, String method) throws Exception {
        assertTrue(message, message.startsWith(IAP + method + "("));
        return new JSONObject(message.substring(IAP.length() + method.length() + 1, message.length() - 1));
    }

    /** Buys a product that the store lets through; its purchase screen answers as the buyer pays. */
    private String buy(String product, KeyPair signingKeys) {
        store.letOneSaleThrough(signingKeys.getPrivate());
        bindings.purchase(product);
        ShadowActivity shadow = shadowOf(activity);
        // The purchase starts the store's buy intent through an IntentSender. Its request code and
        // the paid intent started from it are fed back as a RESULT_OK activity result, as the
        // purchase screen would do.
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        Intent paid = shadow.getNextStartedActivity();
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, paid);
        List<String> unity = Device.logs("Unity");
        return unity.get(unity.size() - 1);
    }

    @Test
    public void setupSucceedsWithThePlayStoreAndFailsWithout() throws Exception {
        bindings.initialize(Device.base64(gameKeys), false);
        bindings.purchase("fuel_pack");
        initialize();
        // Without the store, both setup and purchase fail with response 3; the second initialize,
        // with the store installed, succeeds.
        assertEquals(Arrays.asList(IAP + "iabDidFail(Billing service unavailable on device. (response: 3))",
                IAP + "PurchaseFailed(IAB helper is not set up. (response: 3))", IAP + "iabDidSucceed(Setup complete)"), Device.awaitUnity(3));
    }

    @Test
    public void productsAndTheVerifiedOwnedPurchasesReachUnity() throws Exception {
        bindings.getProductsInformations(new String[] {"fuel_pack"}, new String[0]);
        initialize();
        // Both purchases are owned, but only gold_bone is signed with the game's key.
        store.givePurchase("gold_bone", gameKeys.getPrivate());
        store.givePurchase("forged_bone", otherKeys.getPrivate());
        Device.awaitUnity(2);
        bindings.getProductsInformations(new String[] {"fuel_pack"}, new String[] {"captain_pass"});
        List<String> unity = Device.awaitUnity(4);
        assertEquals(IAP + "ProductsLoadFailed(Helper not initialized)", unity.get(0));
        assertEquals(IAP + "ProductsLoadSucceeded([{\"productId\":\"fuel_pack\",\"type\":\"inapp\",\"title\":\"fuel_pack\",\"description\":\"\",\"price\":\"\"},"
                + "{\"productId\":\"captain_pass\",\"type\":\"subs\",\"title\":\"captain_pass\",\"description\":\"\",\"price\":\"\"}])", unity.get(2));
        // Only gold_bone is reported: forged_bone fails verification without any message, since
        // the Unity log stays at four.
        assertEquals("gold_bone", json(unity.get(3), "PurchaseSucceeded").getString("productId"));
        assertEquals(4, Device.logs("Unity").size());
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsOnlyWithTheStoresSignature() throws Exception {
        initialize();
        Device.awaitUnity(1);
        bindings.purchase("fuel_pack");
        // With no sale let through, the store answers user-cancelled, response 1.
        assertEquals(IAP + "PurchaseFailed(Unable to buy item (response: 1))", Device.awaitUnity(2).get(1));
        JSONObject bought = json(buy("fuel_pack", gameKeys), "PurchaseSucceeded");
        assertEquals("fuel_pack", bought.getString("productId"));
        // The receipt is the store's purchase data JSON, naming the same product.
        assertEquals("fuel_pack", new JSONObject(bought.getString("receipt")).getString("productId"));
        // The sale signed with otherKeys is paid but fails verification with -1003.
        assertEquals(IAP + "PurchaseFailed(Signature verification failed (response: -1003))", buy("fuel_pack", otherKeys));
    }

    @Test
    public void consumeTakesTheOwnedPurchaseOnce() throws Exception {
        initialize();
        store.givePurchase("gold_bone", gameKeys.getPrivate());
        Device.awaitUnity(1);
        bindings.getProductsInformations(new String[0], new String[0]);
        // After setup, an empty product request gives a load result and then the owned purchase,
        // the third message.
        JSONObject owned = json(Device.awaitUnity(3).get(2), "PurchaseSucceeded");
        String orderId = owned.getString("transactionId");
        bindings.consume(orderId, owned.getString("receipt"));
        Device.awaitUnity(4);
        bindings.consume(orderId, owned.getString("receipt"));
        // The repeat consume, of a purchase the store no longer owns, and the one with an
        // unreadable receipt together add only a single ConsumeFailed message.
        bindings.consume(orderId, "not a receipt");
        assertEquals(Arrays.asList(IAP + "ConsumeSucceeded(" + orderId + ")", IAP + "ConsumeFailed(" + orderId + ")"),
                Device.awaitUnity(5).subList(3, 5));
        assertEquals(5, Device.logs("Unity").size());
    }
}
