/*
 * Stand-in for the Parse SDK's Parse class. There is no Parse server here: it logs the keys it is
 * given, and its classes log what they would have sent.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
    private static int logLevel = Log.INFO;

    /**
     * The context is ignored, unlike the Parse SDK, which keeps it.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        log("initialize: applicationId=" + applicationId + ", clientKey=" + clientKey);
    }

    public static void setLogLevel(int logLevel) {
        Parse.logLevel = logLevel;
    }

    /** Logs what would have gone to the server, when the log level lets info through. */
    static void log(String message) {
        if (logLevel <= Log.INFO) {
            Log.i("Parse", message);
        }
    }
}
