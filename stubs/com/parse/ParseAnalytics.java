/*
 * Stand-in for the Parse SDK's ParseAnalytics: the app-open event is logged, not sent.
 */
package com.parse;

import android.content.Intent;

public class ParseAnalytics {
    public static void trackAppOpened(Intent intent) {
        String push = intent == null ? null : intent.getStringExtra("com.parse.Data");
        Parse.log("trackAppOpened" + (push == null ? "" : ": from push " + push));
    }
}
