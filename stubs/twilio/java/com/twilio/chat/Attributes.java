/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import org.json.JSONObject;

/**
 * The JSON attributes of a channel, message or user.
 */
public class Attributes {
    private final JSONObject jsonObject;

    public Attributes(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
