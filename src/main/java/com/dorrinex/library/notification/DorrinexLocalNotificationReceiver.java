package com.dorrinex.library.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorrinex.library.DorrinexActivity;
import com.dorrinex.library.DorrinexApplication;

import java.net.URLEncoder;
import java.util.Date;

/**
 * Posts one notification each time an alarm set by NotificationFunctions.sendLocalNotification
 * fires, using the extras "contentTitle", "contentText" and "utm".
 */
public class DorrinexLocalNotificationReceiver extends BroadcastReceiver {
    
    private String TAG = "DorrinexLocalNotificationReceiver";
    
    /**
     * Ids start at 10000 and rise by one per posted notification, so local notifications stack
     * instead of replacing each other; the static counter restarts when the process does.
     */
    private static int notificationID = 10000;
    
    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "=========> Retrieve local notification <=========");
        
        // Retrieve intent extras
        Bundle extras = intent.getExtras();
        String contentTitle = extras.getString("contentTitle");
        String contentText = extras.getString("contentText");
        // "utm" carries the groupID given when scheduling and may be null.
        String id = extras.getString("utm");
        
        Log.d(TAG, "Title: " + contentTitle + " Message: " + contentText + " ID: " + id);
        
        // Create notification
        try {
            // Creation time
            long creationTime = new Date().getTime();
            // Throws for package names shorter than 16 characters, aborting the notification
            DorrinexApplication.context.getPackageName().substring(16);
            
            // Notification's id
            String utmParameters = "?";
            // Without an id the string stays "?"; the id is URL-encoded as UTF-8, so "a b" becomes
            // "a+b".
            if (id != null) {
                utmParameters += "notificationID=" + URLEncoder.encode(id, "UTF-8");
            }
            
            // Create a new intent which will be fired when clicking on the notification
            Intent notificationIntent = new Intent(context, DorrinexActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings a running DorrinexActivity to the front and hands it
            // the intent instead of starting a second copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // An id goes as the query of the data URI, which DorrinexActivity sends to Unity.
            if (id != null) {
                notificationIntent.setData(Uri.parse(utmParameters));
            }
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            
            // Notification icon
            int icon = context.getResources().getIdentifier("app_icon", "drawable", DorrinexApplication.context.getPackageName());
            
            // Build notification
            Bitmap originIcon = BitmapFactory.decodeResource(context.getResources(), icon);
            Notification notification;
            // Notification.Builder exists from API 11; older devices take the constructor branch
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Notification.Builder builder = new Notification.Builder(context);
                
                // BigTextStyle (API 16+) shows the full text when the notification is expanded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                    bigTextStyle.setBigContentTitle(contentTitle);
                    bigTextStyle.bigText(contentText);
                    builder.setStyle(bigTextStyle);
                }
                
                // Vibration pattern in ms: wait 0, vibrate 500, pause 100, vibrate 400;
                // auto-cancel removes the notification once tapped.
                builder.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(icon).setLargeIcon(originIcon).setContentIntent(contentIntent).setVibrate(new long[] { 0, 500, 100, 400 }).setWhen(creationTime)
                        .setAutoCancel(true);
                
                // Retrocompatibility with API < 16
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                } else {
                    // getNotification() is the API 11-15 equivalent of build().
                    notification = builder.getNotification();
                }
                
            } else {
                // Create the notification icon on the status bar
                notification = new Notification(icon, contentText, creationTime);
                notification.setLatestEventInfo(DorrinexApplication.context, contentTitle, contentText, contentIntent);
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            }
            
            // Display the notification in the Notification center
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nManager.notify(notificationID++, notification);
            
        } catch (Exception e) {
            // Any exception, including the package-name check above, ends here: nothing is posted
            // and the broadcast finishes normally.
            Log.e(TAG, "LocalNotification Service - ERROR - Unable to create the notification");
        }
    }
    
}
