/*
 * Schedules local notifications as alarms, cancels them, and sends remote pushes through Parse.
 * sendLocalNotification converts a timestamp in seconds to milliseconds and packs title, message
 * and group id into a broadcast intent for DorrinexLocalNotificationReceiver. It then registers
 * that intent as a one-shot or repeating RTC_WAKEUP alarm. cancelLocalNotification rebuilds a
 * pending intent for the same receiver and request code, so it only removes an alarm scheduled
 * under that code. sendNotifWhereStringParamEqualsTo targets installations through one equality
 * query, with a payload shaped for DorrinexParseReceiver.
 */
package com.dorrinex.library.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorrinex.library.DorrinexApplication;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFunctions {
    /**
     * Recurrence codes compared with the recurrence argument; any other value, including 0, gives
     * a one-shot alarm.
     */
    private static int RECURRENCE_NONE = 0;
    private static int RECURRENCE_DAY = 1;
    private static int RECURRENCE_WEEK = 2;
    private static int RECURRENCE_MONTH = 3;
    private static int RECURRENCE_YEAR = 4;
    
    /**
     * Next code handed out when the caller passes a negative one; static, so every instance shares
     * it, and it restarts at 1000 in each new process. sendLocalNotification returns nothing, so
     * the caller never learns an allocated code.
     */
    private static int requestCode = 1000;
    
    private String TAG = "NotificationFunctions";
    /**
     * Gates only the debug traces; error and scheduling messages are logged regardless.
     */
    private boolean LOG = false;
    
    /**
     * Cancel the local notification scheduled with the specified request code.
     * 
     * @param requestCode
     *            request code of the scheduled notification
     */
    public void cancelLocalNotification(int requestCode) {
        if (LOG)
            Log.d(TAG, "CancelLocalNotification ID: " + requestCode);
        try {
            Intent notificationIntent = new Intent(DorrinexApplication.context, DorrinexLocalNotificationReceiver.class);
            // Pending intents match on component and request code but not extras, so this bare
            // intent still finds the alarm set with extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(DorrinexApplication.context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) DorrinexApplication.context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Log.d(TAG, "CancelLocalNotification Error !");
            Log.d(TAG, e.toString());
        }
        
    }
    
    /**
     * Schedule a new local notification
     **/
    public void sendLocalNotification(String message, String timestamp, String title, String groupID, int recurrence, int requestCode) {
        if (LOG)
            Log.d(TAG, "SendLocalNotification.");
        
        // parseLong runs outside any try, so a null or non-numeric timestamp throws to the caller.
        long t = Long.parseLong(timestamp);
        // Check params is/are well set
        if ((message == null) || (t <= 0)) {
            Log.d(TAG, "cannot set local notification, not enough params");
            return;
        }
        
        Context c = DorrinexApplication.context;
        
        // Seconds to milliseconds, e.g. 1234567890 becomes 1234567890000; a time equal to now
        // passes the next check and fires at once.
        t *= 1000;
        Calendar rightNow = Calendar.getInstance();
        long now = rightNow.getTimeInMillis();
        if (now > t) {
            Log.d(TAG, "timestamp is older than current time");
            return;
        }
        
        // Intent delivered to the receiver when the alarm fires
        Intent notificationIntent = new Intent(c, DorrinexLocalNotificationReceiver.class);
        notificationIntent.putExtra("contentTitle", title);
        notificationIntent.putExtra("contentText", message);
        notificationIntent.putExtra("utm", groupID);
        
        PendingIntent contentIntent;
        // Reuse the given request code, or allocate a new one
        if (requestCode > -1) {
            contentIntent = PendingIntent.getBroadcast(c, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Post-increment: the first allocation uses 1000 and leaves the counter at 1001.
            contentIntent = PendingIntent.getBroadcast(c, NotificationFunctions.requestCode++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        
        // Disable old alarm if just updated
        if (requestCode > -1)
            alarmManager.cancel(contentIntent);
        
        // Month and year are fixed 30- and 365-day intervals, so repeats drift against the
        // calendar; a monthly alarm first set on the 1st of a 31-day month next fires on the 31st.
        if (recurrence == RECURRENCE_DAY) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t, AlarmManager.INTERVAL_DAY, contentIntent);
        } else if (recurrence == RECURRENCE_WEEK) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t, AlarmManager.INTERVAL_DAY * 7, contentIntent);
        } else if (recurrence == RECURRENCE_MONTH) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t, AlarmManager.INTERVAL_DAY * 30, contentIntent);
        } else if (recurrence == RECURRENCE_YEAR) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t, AlarmManager.INTERVAL_DAY * 365, contentIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, t, contentIntent);
        }
        
        Log.d(TAG, "setting params to run at " + Long.toString(t));
    }
    
    /**
     * Send a push notification to the installations whose param equals the given value.
     * 
     * @param param
     *            param's name
     * @param value
     *            param's value
     * @param alert
     *            alert's value
     * @param id
     *            id's value
     */
    public void sendNotifWhereStringParamEqualsTo(String param, String value, String alert, String id) {
        // A null param sends nothing.
        if (param != null) {
            if (LOG)
                Log.d(TAG, "SendNotifWhereStringParamEqualsToFunction " + param + " = " + value + ", " + alert + ", " + id);
            
            ParseQuery<ParseInstallation> pQuery = ParseInstallation.getQuery();
            pQuery.whereEqualTo(param, value);
            
            ParsePush push = new ParsePush();
            push.setQuery(pQuery);
            
            try {
                JSONObject data = new JSONObject();
                // Title comes from applicationName in the GCMInfos preferences, or an empty string
                // if it was never stored.
                SharedPreferences preference = DorrinexApplication.context.getSharedPreferences("GCMInfos", Context.MODE_PRIVATE);
                
                data.put("title", preference.getString("applicationName", ""));
                data.put("alert", alert);
                data.put("badge", "Increment");
                // The keys title, alert and notificationID match those DorrinexParseReceiver reads
                // from com.parse.Data.
                data.put("action", DorrinexApplication.context.getPackageName() + ".RECEIVE");
                // An empty id leaves the key out, and DorrinexParseReceiver then falls back to an
                // empty id.
                if (id.length() > 0)
                    data.put("notificationID", id);
                push.setData(data);
                // The send is asynchronous; only JSON building errors reach the catch below.
                push.sendInBackground();
            } catch (JSONException e) {
                Log.d(TAG, "SendNotifWhereStringParamEqualsTo Error !");
                Log.e(TAG, e.toString());
            }
        }
    }
    
    /**
     * Enable / Disable the logger.
     * 
     * @param enable
     */
    public void setLogger(boolean enable) {
        this.LOG = enable;
    }
    
}
