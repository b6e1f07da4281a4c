/*
 * Stand-in for com.microsoft.live.LiveOperation of the Microsoft Live SDK for Android (not served
 * by any registry): one LiveConnectClient request, whose result is the JSON the server answered
 * (null while there is none, e.g. when the request failed).
 */
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

    private final JSONObject result;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }
}
