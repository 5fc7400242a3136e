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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorrinex.library.DorrinexActivity;
import com.dorrinex.library.DorrinexApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * Shows a notification for a Parse push whose "com.parse.Data" extra holds JSON with required
 * "title" and "alert" and optional "image_url" and "notificationID".
 */
public class DorrinexParseReceiver extends BroadcastReceiver {
    
    private String TAG = "DorrinexParseReceiver";
    
    /**
     * Push ids start at 1000 and rise by one per push, so pushes stack instead of replacing each
     * other; the static counter restarts with the process.
     */
    private static int notificationID = 1000;
    
    @Override
    @SuppressLint("NewApi")
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "===================> PUSH RECEIVED <==================");
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // The push may carry an image to fetch, and the main thread may not use the
            // network: the push is shown from its own thread, under the id it takes now, and
            // goAsync keeps the broadcast alive until then.
            final int pushID = notificationID++;
            final PendingResult pendingResult = goAsync();
            new Thread(new Runnable() {
                public void run() {
                    // Retrieve intent extras
                    try {
                        JSONObject dataJson = new JSONObject(extras.getString("com.parse.Data"));
                        // getString throws JSONException when "title" or "alert" is missing, so such a
                        // push shows nothing.
                        String title = dataJson.getString("title");
                        String alert = dataJson.getString("alert");
                        String image_url = null;
                        if (dataJson.has("image_url")) {
                            image_url = dataJson.getString("image_url");
                        }
                        // Defaults to "" so the opened activity always gets a "notificationID" extra,
                        // empty when the push carries none.
                        String id = "";
                        if (dataJson.has("notificationID")) {
                            id = dataJson.getString("notificationID");
                        }
                
                        long time = new Date().getTime();
                
                        // Create a new intent which will be fired when clicking on the notification
                        Intent resultIntent = new Intent(context, DorrinexActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Inject push extras to received activity
                        Bundle bundle = new Bundle();
                        // Copies the raw payload and channel so DorrinexActivity can read the push that
                        // opened it.
                        bundle.putString("com.parse.Data", extras.getString("com.parse.Data"));
                        bundle.putString("com.parse.Channel", extras.getString("com.parse.Channel"));
                        bundle.putString("notificationID", id);
                        resultIntent.putExtras(bundle);
                
                        // The push's id as request code gives each push its own pending intent, and
                        // FLAG_UPDATE_CURRENT puts this push's extras in one left by an earlier run.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, pushID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Bitmap originIcon;
                
                        // Get notification icon
                        int icon = context.getResources().getIdentifier("app_icon", "drawable", DorrinexApplication.context.getPackageName());
                        // if there is image, use it
                        if (image_url != null && !image_url.equals("")) {
                            // The image is fetched on this push's thread; a malformed URL or failed
                            // connection falls back to the app icon.
                            Log.d(TAG, "Notification with online image - url: " + image_url);
                            try {
                                URL imgUrl = new URL(image_url);
                                HttpURLConnection connection = (HttpURLConnection) imgUrl.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                        
                                // decodeStream returns null for data it cannot decode; that does not
                                // throw, so the large icon is then null.
                                originIcon = BitmapFactory.decodeStream(input);
                                input.close();
                                connection.disconnect();
                            } catch (Exception e) {
                                Log.e(TAG, "Notification with online image - ERROR");
                                originIcon = BitmapFactory.decodeResource(context.getResources(), icon);
                            }
                        }
                        // if there is no image, use default image
                        else {
                            originIcon = BitmapFactory.decodeResource(context.getResources(), icon);
                        }
                
                        Notification notification;
                        // Notification.Builder exists from API 11; older devices take the constructor
                        // branch below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            Notification.Builder builder = new Notification.Builder(context);
                    
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                                bigTextStyle.setBigContentTitle(title);
                                bigTextStyle.bigText(alert);
                                builder.setStyle(bigTextStyle);
                            }
                    
                            // Same vibration pattern and auto-cancel as local notifications.
                            builder.setContentTitle(title).setContentText(alert).setSmallIcon(icon).setLargeIcon(originIcon).setContentIntent(contentIntent).setVibrate(new long[] { 0, 500, 100, 400 }).setWhen(time).setAutoCancel(true);
                    
                            // Retrocompatibility with API < 16
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                notification = builder.build();
                            } else {
                                // getNotification() is the API 11-15 equivalent of build().
                                notification = builder.getNotification();
                            }
                    
                        } else {
                            // Create the notification icon on the status bar
                            notification = new Notification(icon, alert, time);
                            notification.setLatestEventInfo(DorrinexApplication.context, title, alert, contentIntent);
                            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                        }
                
                        // Display the notification in the Notification center
                        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nManager.notify(pushID, notification);
                
                    } catch (Exception e) {
                        // Malformed JSON, missing fields or a posting failure are logged here and no
                        // notification is shown.
                        Log.e(TAG, "DorrinexParseReceiver - ERROR - Unable to create the notification : " + e.toString());
                        Log.e(TAG, " -> Error message : " + e.getMessage());
                    } finally {
                        pendingResult.finish();
                    }
                }
            }).start();
        } else {
            // A broadcast with no extras is logged and ignored.
            Log.d(TAG, "Bundle extras are null");
        }
    }
    
}
