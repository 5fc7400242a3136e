package com.dorrinex.library.notification;

import android.content.pm.PackageManager;
import android.util.Log;

import com.dorrinex.library.DorrinexApplication;
import com.parse.ParseInstallation;
import com.parse.PushService;

/**
 * Stores values on the current Parse installation and subscribes it to push channels.
 */
public class ParseFunctions {
    
    private String TAG = "ParseFunctions";
    private boolean LOG = false;
    
    /**
     * Save the current installation in the background.
     */
    public void save() {
        if (LOG)
            Log.d(TAG, "Save");
        
        // Values set by the methods below stay local until this asynchronous save runs.
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
    
    /**
     * Set channel where user is registered to receive notifications.
     * 
     * @param channel
     *            channel's name
     */
    public void setChannel(String channel) {
        try {
            PackageManager pm = DorrinexApplication.context.getPackageManager();
            // Resolves the launcher activity; with no launcher, getLaunchIntentForPackage returns
            // null and the resulting exception skips the subscription.
            String entryClass = pm.getLaunchIntentForPackage(DorrinexApplication.context.getPackageName()).getComponent().getClassName();
            
            Class cls = Class.forName(entryClass);
            
            if (LOG)
                Log.d(TAG, "SetChannel Channel name: " + channel + " Entry class: com.dorrinex.library.DorrinexActivity");
            
            // Pushes on this channel open the launcher class when tapped.
            PushService.subscribe(DorrinexApplication.context, channel, cls);
            
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }
    
    /**
     * Set a date, stored as a string.
     * 
     * @param key
     *            date's name
     * @param value
     *            date's value
     */
    public void setDate(String key, String value) {
        if (LOG)
            Log.d(TAG, "SetDate Name: " + key + " Value: " + value);
        
        // Stored as a plain string; the value is not parsed as a date.
        ParseInstallation.getCurrentInstallation().put(key, value);
    }
    
    /**
     * Set a integer.
     * 
     * @param key
     *            integer's name
     * @param i
     *            integer's value
     */
    public void setInt(String key, int i) {
        if (LOG)
            Log.d(TAG, "SetInt Name: " + key + " Value: " + i);
        
        ParseInstallation.getCurrentInstallation().put(key, i);
    }
    
    /**
     * Enable / Disable the logger.
     * 
     * @param enable
     */
    public void setLogger(boolean enable) {
        this.LOG = enable;
    }
    
    /**
     * Set a string to value.
     * 
     * @param key
     *            string's name
     * @param value
     *            string's value
     */
    public void setString(String key, String value) {
        if (LOG)
            Log.d(TAG, "SetString Name: " + key + " Value: " + value);
        
        ParseInstallation.getCurrentInstallation().put(key, value);
    }
    
}
