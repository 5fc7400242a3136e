/*
 * Robolectric tests drive NotificationFunctions and the push broadcast, then read the outcome from
 * the shadow alarm and notification managers and from the "Unity" and "Parse" logs kept by Device.
 * A local notification is an alarm that posts a notification once it is fired and the main looper
 * is idled, and that notification's tap intent opens DorrinexActivity. A push is a broadcast that
 * carries its JSON in the "com.parse.Data" extra. JUnit makes a new instance for each test, so
 * inOneHour is taken anew every time.
 */
package com.dorrinex.library.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.dorrinex.Device;
import com.dorrinex.library.DorrinexActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final NotificationFunctions functions = new NotificationFunctions();
    /**
     * Seconds since the epoch, the unit sendLocalNotification takes as a string, while the alarm
     * is set in milliseconds: at a clock of 5,000,000 ms this is 5,000 + 3,600 = 8,600 s, and the
     * expected trigger is 8,600,000 ms.
     */
    private final long inOneHour = System.currentTimeMillis() / 1000 + 3600;

    /**
     * Joins title and text so that one assertEquals checks both; an absent extra shows up as the
     * word null.
     */
    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The intent is returned so that a test can hand this same broadcast to Device.awaitBroadcast.
     */
    private Intent push(String data) {
        Intent intent = new Intent("com.dorrinex.spacedog3.RECEIVE").putExtra("com.parse.Data", data);
        app.sendBroadcast(intent);
        return intent;
    }

    @Test
    public void localNotificationIsPostedWhenItsAlarmFires() {
        // The last argument, 7, is the local id that later calls replace and cancel by, yet the
        // fired notification is read back under id 10000.
        functions.sendLocalNotification("Your ship is refuelled", Long.toString(inOneHour), "SpaceDog 3", "refuel", 0, 7);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A recurrence of 0 must give a single RTC_WAKEUP alarm at the exact millisecond, with
        // interval 0.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(inOneHour * 1000, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
        alarms.fireAlarm(alarm);
        // Firing the alarm only queues its broadcast; idling the main looper delivers it, so the
        // notification is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SpaceDog 3 / Your ship is refuelled", title(notifications.getNotification(10000)));
        Robolectric.buildActivity(DorrinexActivity.class, shadowOf(notifications.getNotification(10000).contentIntent).getSavedIntent()).setup();
        assertEquals(Collections.singletonList("Main.OnTrackingRetrieved({\"query\":\"notificationID=refuel\"})"), Device.logs("Unity"));
    }

    @Test
    public void localNotificationsRepeatReplaceCancelAndDropThePast() {
        // Local ids 1 to 4 get recurrences 1 to 4. Then id 1 is replaced by a one-shot, id 5
        // repeats with recurrence 1, id 6 at second 1000 lies in the past and is dropped, and id 2
        // is cancelled. That leaves ids 1, 3, 4 and 5 with recurrences 0, 3, 4 and 1. Five alarms
        // would remain if id 1 had been added rather than replaced.
        for (int recurrence = 1; recurrence <= 4; recurrence++) {
            functions.sendLocalNotification("text", Long.toString(inOneHour), "title", null, recurrence, recurrence);
        }
        functions.sendLocalNotification("text", Long.toString(inOneHour), "title", null, 0, 1);
        functions.sendLocalNotification("text", Long.toString(inOneHour), "title", null, 1, 5);
        functions.sendLocalNotification("text", "1000", "title", null, 0, 6);
        functions.cancelLocalNotification(2);
        List<Long> intervals = new ArrayList<Long>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            intervals.add(alarm.interval);
        }
        Collections.sort(intervals);
        assertEquals(Arrays.asList(0L, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY * 30, AlarmManager.INTERVAL_DAY * 365), intervals);
    }

    @Test
    public void pushIsShownAndOpensTheGameWithItsId() throws Exception {
        // Two pushes with different ids must give two notifications, so the second may neither
        // replace the first nor overwrite the id on its tap intent.
        Device.awaitBroadcast(app, push("{\"title\":\"SpaceDog 3\",\"alert\":\"A new galaxy opened\",\"notificationID\":\"galaxy\"}"));
        Device.awaitBroadcast(app, push("{\"title\":\"SpaceDog 3\",\"alert\":\"A comet passed\",\"notificationID\":\"comet\"}"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("SpaceDog 3 / A new galaxy opened", title(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DorrinexActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("galaxy", tap.getStringExtra("notificationID"));
        assertEquals("comet", shadowOf(notifications.getAllNotifications().get(1).contentIntent).getSavedIntent().getStringExtra("notificationID"));
    }

    @Test
    public void pushImageIsFetchedOrTheAppIconTakesItsPlace() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch answer = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            try {
                // The handler holds its answer until the latch opens or 2 seconds pass, so the
                // image can only arrive after the receiver has returned.
                answer.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Intent intent = push("{\"title\":\"t\",\"alert\":\"a\",\"image_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/ship.png\"}");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(notifications.getAllNotifications().isEmpty()); // the receiver did not wait for the image
            answer.countDown();
            Device.awaitBroadcast(app, intent);
        } finally {
            server.stop(0);
        }
        // The server has stopped by now, so this fetch fails and the large icon falls back to the
        // app icon, 48 pixels wide here against the 5 of the served PNG.
        Device.awaitBroadcast(app, push("{\"title\":\"t\",\"alert\":\"a\",\"image_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/ship.png\"}"));
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(5, posted.get(0).getLargeIcon().getBitmap().getWidth());
        assertEquals(48, posted.get(1).getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void pushWithoutTitleOrAlertPostsNothing() throws Exception {
        Device.awaitBroadcast(app, push("{\"alert\":\"a\"}"));
        Device.awaitBroadcast(app, push("{\"title\":\"t\"}"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void pushToOtherPlayersGoesToTheInstallationsWhereTheParamMatches() {
        // No applicationName is saved yet, so this push goes out with an empty title.
        functions.sendNotifWhereStringParamEqualsTo("team", "red", "Your team needs you", "rally");
        app.getSharedPreferences("GCMInfos", 0).edit().putString("applicationName", "SpaceDog 3").commit();
        // Once GCMInfos holds applicationName it becomes the title, and an empty id leaves
        // notificationID out of the data.
        functions.sendNotifWhereStringParamEqualsTo("team", "blue", "Regroup", "");
        // A null param sends nothing, since the last two Parse lines must still be the red and
        // blue pushes.
        functions.sendNotifWhereStringParamEqualsTo(null, "blue", "Regroup", "");
        List<String> parse = Device.logs("Parse");
        assertEquals(Arrays.asList(
                "sendInBackground: push where {\"team\":\"red\"} data {\"title\":\"\",\"alert\":\"Your team needs you\",\"badge\":\"Increment\",\"action\":\"com.dorrinex.spacedog3.RECEIVE\",\"notificationID\":\"rally\"}",
                "sendInBackground: push where {\"team\":\"blue\"} data {\"title\":\"SpaceDog 3\",\"alert\":\"Regroup\",\"badge\":\"Increment\",\"action\":\"com.dorrinex.spacedog3.RECEIVE\"}"),
                parse.subList(parse.size() - 2, parse.size()));
    }
}
