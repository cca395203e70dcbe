/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import org.json.JSONObject;

/**
 * A user of the shared service; the same object reaches every client. A change raises
 * onUserUpdated on the clients subscribed to the user.
 */
public class User {
    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES, REACHABILITY_ONLINE }

    private final ChatService service;
    private final String identity;
    private volatile String friendlyName;
    private volatile Attributes attributes = new Attributes(new JSONObject());

    User(ChatService service, String identity) {
        this.service = service;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Null until set.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * True while a client of this identity is connected.
     */
    public boolean isOnline() {
        return service.isOnline(identity);
    }

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        synchronized (service) {
            this.friendlyName = friendlyName;
            ChatService.post(listener::onSuccess, 0);
            service.userUpdated(this, UpdateReason.FRIENDLY_NAME);
        }
    }

    public void setAttributes(Attributes attributes, StatusListener listener) {
        synchronized (service) {
            this.attributes = attributes;
            ChatService.post(listener::onSuccess, 0);
            service.userUpdated(this, UpdateReason.ATTRIBUTES);
        }
    }
}
