/*
 * Stand-in for the Parse SDK's PushService: there is no push connection here, so subscribing only
 * records the channel on the current installation.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    /**
     * Starts nothing, while the Parse SDK's starts its push service.
     */
    public static void startServiceIfRequired(Context context) {
        Parse.log("startServiceIfRequired: no push connection to start here");
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        ParseInstallation.getCurrentInstallation().addChannel(channel);
        Parse.log("subscribe: channel " + channel + " opens " + cls.getName());
    }
}
