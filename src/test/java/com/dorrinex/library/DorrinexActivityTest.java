/*
 * Checks under Robolectric what the app does at start and at launch: the application keeps its
 * context and initializes Parse from the manifest keys, a launch from a link sends the link's
 * scheme, host and query to a Unity object, and the install referrer is stored decoded and sent
 * once. Unity and Parse messages are read back from the log tags that Device.logs collects.
 */
package com.dorrinex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.dorrinex.Device;
import com.dorrinex.services.deviceinfos.DeviceInfos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DorrinexActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null uri launches with ACTION_MAIN and no data, the case with no link.
     */
    private static void launch(String uri) {
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        Robolectric.buildActivity(DorrinexActivity.class, intent).setup();
    }

    /**
     * Builds the exact line expected in the Unity log for one tracking payload.
     */
    private static String tracking(String object, String scheme, String host, String query) {
        return object + ".OnTrackingRetrieved({\"scheme\":\"" + scheme + "\",\"host\":\"" + host + "\",\"query\":\"" + query + "\"})";
    }

    @Test
    public void appStartKeepsTheContextAndInitializesParseWithTheManifestKeys() {
        assertSame(app, DorrinexApplication.context);
        assertEquals("initialize: applicationId=YOUR_PARSE_APPLICATION_ID, clientKey=YOUR_PARSE_CLIENT_KEY", Device.logs("Parse").get(0));
    }

    @Test
    public void gameLaunchSendsTheLinkToUnityAndTracksTheAppOpening() {
        // With a query present the fragment is dropped: only utm_source=mail reaches Unity.
        launch("spacedog3://promo?utm_source=mail#top");
        assertEquals(Collections.singletonList(tracking("Main", "spacedog3", "promo", "utm_source=mail")), Device.logs("Unity"));
        assertTrue(Device.logs("Parse").contains("trackAppOpened"));
    }

    @Test
    public void gameLaunchSendsTheFragmentWithoutQueryAndNothingWithoutLink() {
        // Without a query the fragment is sent as the query; the launch with no link adds no
        // message, so there is still one line.
        launch("spacedog3://promo#level=2");
        launch(null);
        assertEquals(Collections.singletonList(tracking("Main", "spacedog3", "promo", "level=2")), Device.logs("Unity"));
    }

    @Test
    public void gameLaunchNamesTheUnityObjectOfTheManifestOrMain() {
        // Edits the manifest metadata of the first activity, which the launch reads for the Unity
        // object's name.
        ActivityInfo activity = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).activities[0];
        activity.metaData.putString("projectMainClassName", "Lobby");
        launch("spacedog3://a?b");
        // An empty name falls back to Main.
        activity.metaData.putString("projectMainClassName", "");
        launch("spacedog3://c?d");
        assertEquals(Arrays.asList(tracking("Lobby", "spacedog3", "a", "b"), tracking("Main", "spacedog3", "c", "d")), Device.logs("Unity"));
    }

    @Test
    public void installReferrerIsStoredDecodedAndSentToUnityOnce() {
        launch(null);
        DeviceInfos deviceInfos = new DeviceInfos();
        // Called before the referrer exists, it must send nothing; after the broadcast, two calls
        // still send one message, with empty scheme and host.
        deviceInfos.checkInstallReferrer();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dmail%26utm_medium%3Dlink"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=mail&utm_medium=link", app.getSharedPreferences("sourcetracking", 0).getString("referrer", null));
        deviceInfos.checkInstallReferrer();
        deviceInfos.checkInstallReferrer();
        assertEquals(Collections.singletonList(tracking("Main", "", "", "utm_source=mail&utm_medium=link")), Device.logs("Unity"));
    }

    @Test
    public void referralReceiverIgnoresOtherActions() {
        // Called directly with another action, the receiver must store nothing.
        new DorrinexReferralReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra("referrer", "utm_source%3Dmail"));
        SharedPreferences tracking = app.getSharedPreferences("sourcetracking", 0);
        assertFalse(tracking.contains("referrer"));
    }
}
