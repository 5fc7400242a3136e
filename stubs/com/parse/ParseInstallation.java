/*
 * Stand-in for the Parse SDK's ParseInstallation: the fields put on this device's installation
 * are kept, and a save logs them instead of sending them.
 */
package com.parse;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseInstallation {
    private static final ParseInstallation current = new ParseInstallation();

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public static ParseInstallation getCurrentInstallation() {
        return current;
    }

    public static ParseQuery<ParseInstallation> getQuery() {
        return new ParseQuery<ParseInstallation>();
    }

    public synchronized void put(String key, Object value) {
        fields.put(key, value);
    }

    @SuppressWarnings("unchecked")
    synchronized void addChannel(String channel) {
        List<String> channels = (List<String>) fields.get("channels");
        if (channels == null) {
            channels = new ArrayList<String>();
            fields.put("channels", channels);
        }
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
    }

    /**
     * Only logs the fields, while the Parse SDK's saveInBackground sends the installation to the
     * server.
     */
    public synchronized void saveInBackground() {
        Parse.log("saveInBackground: installation " + new JSONObject(fields));
    }
}
