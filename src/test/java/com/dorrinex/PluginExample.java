/*
 * Walks the plug-in through one session under Robolectric and prints, after each step, the Unity
 * and Parse log lines that are new since the previous step. unityShown and parseShown remember how
 * many lines were already printed; step advances them, and the Unity waits set their targets from
 * unityShown, so they count lines after the last printed step. The Play Store is installed and a
 * connected Wi-Fi network is set before anything else runs.
 */
package com.dorrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.dorrinex.library.DorrinexActivity;
import com.dorrinex.library.notification.NotificationFunctions;
import com.dorrinex.library.notification.ParseFunctions;
import com.dorrinex.library.utils.NativeUI;
import com.dorrinex.services.deviceinfos.DeviceInfos;
import com.dorrinex.services.inapp.UnityBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The plug-in's start, no test: the device launches the game from a link, the game's Unity
 * scripts call each class of the plug-in once, and the device delivers a referrer, an alarm and a
 * push. It prints what reached Unity, what went to Parse and the notifications posted.
 * Run it with: mvn test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private int unityShown;
    private int parseShown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        step("The Application has started");
        // Without this, the billing setup at the end would find no service and report billing
        // unavailable.
        Device.installPlayStore(app);
        // Reports an active, connected Wi-Fi network to code that reads ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The launch sends this link's scheme, host and query to Unity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("spacedog3://promo?utm_source=mail"));
        DorrinexActivity activity = Robolectric.buildActivity(DorrinexActivity.class, link).setup().get();
        step("A link launched DorrinexActivity");

        // The referrer extra is URL-encoded as the Play Store sends it; the receiver stores it
        // decoded.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dmail%26utm_campaign%3Dlaunch");
        app.sendBroadcast(referrer);
        // Runs the broadcast's receivers before Unity asks for the referrer.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceInfos deviceInfos = new DeviceInfos();
        deviceInfos.checkInstallReferrer();
        step("The Play Store delivered the install referrer, and Unity asked for it");

        System.out.println("connection type " + deviceInfos.getConnectionType() + ", locale " + deviceInfos.getLocale()
                + ", user agent " + deviceInfos.getUserAgent());
        // Waits until three Unity lines beyond those already printed have arrived, or the wait
        // runs out.
        Device.awaitUnity(unityShown + 3);
        System.out.println("reachable: google " + deviceInfos.isGoogleReachable() + ", facebook " + deviceInfos.isFacebookReachable()
                + ", game studio " + deviceInfos.isDorrinexReachable());
        step("DeviceInfos");

        NativeUI nativeUI = new NativeUI();
        nativeUI.showAlertDialog("Welcome", "Ready for launch?", "OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        nativeUI.showSpinner("loading");
        nativeUI.hideSpinner("loading");
        step("NativeUI: an alert, its button tapped, and a spinner shown and hidden");

        ParseFunctions parse = new ParseFunctions();
        parse.setString("playerName", "Laika");
        parse.setInt("level", 7);
        parse.setDate("lastPlayed", "2026-12-15");
        parse.setChannel("news");
        parse.save();
        step("ParseFunctions");

        NotificationFunctions notifications = new NotificationFunctions();
        // Times are in seconds since the epoch, passed as a string; this one is 60 seconds ahead.
        long inOneMinute = System.currentTimeMillis() / 1000 + 60;
        notifications.sendLocalNotification("Your ship is refuelled", Long.toString(inOneMinute), "SpaceDog 3", "refuel", 0, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // Fires the scheduled alarm at once instead of waiting the minute.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        notifications.sendNotifWhereStringParamEqualsTo("team", "red", "Your team needs you", "rally");
        // A push arrives as a broadcast with its payload as JSON in the com.parse.Data extra.
        Intent push = new Intent("com.dorrinex.spacedog3.RECEIVE")
                .putExtra("com.parse.Data", "{\"title\":\"SpaceDog 3\",\"alert\":\"A new galaxy opened\",\"notificationID\":\"galaxy\"}");
        app.sendBroadcast(push);
        // The receiver may finish on its own thread, so this waits for it before the notifications
        // are listed.
        Device.awaitBroadcast(app, push);
        step("NotificationFunctions: a local notification fired, and pushes sent and received");
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        UnityBindings billing = new UnityBindings();
        // A fresh public key each run, so no receipt signed with another key can verify.
        billing.initialize(Device.base64(Device.newKeyPair()), true);
        // Each billing call is followed by a wait for one more Unity line, since its answer comes
        // from a helper thread or a later callback.
        Device.awaitUnity(unityShown + 1);
        billing.getProductsInformations(new String[] {"fuel_pack", "gold_bone"}, new String[] {"captain_pass"});
        Device.awaitUnity(unityShown + 2);
        billing.purchase("fuel_pack");
        Device.awaitUnity(unityShown + 3);
        step("UnityBindings: setup, products, and a purchase that the store answers unpaid");
        activity.finish();
    }

    /** Prints what reached Unity and what went to Parse since the last step. */
    private void step(String title) {
        // Idles the main looper first, so queued work has logged before the lines are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + title);
        java.util.List<String> unity = Device.logs("Unity");
        java.util.List<String> parse = Device.logs("Parse");
        // Starting the sublist at the last shown count prints only the new lines.
        for (String line : unity.subList(unityShown, unity.size())) System.out.println("  Unity  <- " + line);
        for (String line : parse.subList(parseShown, parse.size())) System.out.println("  Parse  <- " + line);
        unityShown = unity.size();
        parseShown = parse.size();
    }
}
