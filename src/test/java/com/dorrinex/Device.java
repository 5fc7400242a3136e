/*
 * Helpers for the Robolectric tests: make the Play Store billing intent resolve and bind to a
 * local PlayStoreBillingService, create RSA keys, read captured log lines, and run the main looper
 * until broadcasts or Unity messages arrive. What goes to Unity and Parse is observed through
 * ShadowLog, under the tags Unity and Parse.
 */
package com.dorrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the device and the Unity engine do around the plug-in, for the tests and the example. */
public final class Device {
    private Device() {
    }

    /** Makes the Play Store billing stand-in the service that binds, as an installed Play Store is. */
    public static PlayStoreBillingService installPlayStore(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "InAppBillingService";
        // Registers a resolve entry so that IabHelper.startSetup finds the service; without it,
        // setup reports billing unavailable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        // Binding the same intent then connects to the given store object, whose binder IabHelper
        // receives in onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name), store);
        return store;
    }

    /** A key pair such as the Play Console gives a game, and its public key as the game passes it. */
    public static KeyPair newKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; the public key is what IabHelper verifies receipts with.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String base64(KeyPair keys) {
        // NO_WRAP gives the X.509-encoded key on one line, which IabHelper decodes with
        // Base64.DEFAULT.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The log lines of a tag: "Unity" for what reached Unity, "Parse" for what went to Parse. */
    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Delivers a sent broadcast and waits until its receivers finish it, also on their own threads. */
    public static void awaitBroadcast(Application app, Intent intent) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            // Each receiver's pending result completes when it finishes, possibly on another
            // thread; this waits up to 5 seconds per receiver and throws on timeout.
            shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(5, TimeUnit.SECONDS);
        }
    }

    /** Runs the UI thread until Unity has had count messages, as the plug-in's threads answer. */
    public static List<String> awaitUnity(int count) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, running queued main-thread
        // work in between, since helper threads post their results there; returns whatever
        // arrived, even if fewer than count.
        for (int i = 0; i < 500 && logs("Unity").size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return logs("Unity");
    }
}
