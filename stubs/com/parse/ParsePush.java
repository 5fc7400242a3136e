/*
 * Stand-in for the Parse SDK's ParsePush: sending logs the installations' query and the push data
 * instead of sending them to the server.
 */
package com.parse;

import org.json.JSONObject;

public class ParsePush {
    private ParseQuery<ParseInstallation> query;
    private JSONObject data;

    public void setQuery(ParseQuery<ParseInstallation> query) {
        this.query = query;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Only logs, while the Parse SDK sends the push through its server.
     */
    public void sendInBackground() {
        Parse.log("sendInBackground: push where " + new JSONObject(query.constraints) + " data " + data);
    }
}
