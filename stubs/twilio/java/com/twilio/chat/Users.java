/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

/**
 * The users a client sees: its own, and those it subscribes to.
 */
public class Users {
    private final ChatClient client;

    Users(ChatClient client) {
        this.client = client;
    }

    public User getMyUser() {
        return client.service.user(client.identity);
    }

    /**
     * The first subscription to a user also raises onUserSubscribed.
     */
    public void getAndSubscribeUser(String identity, CallbackListener<User> listener) {
        User user;
        boolean added;
        synchronized (client.service) {
            user = client.service.user(identity);
            added = client.subscribedUsers.add(identity);
        }
        client.post(() -> listener.onSuccess(user));
        if (added) {
            client.event(l -> l.onUserSubscribed(user));
        }
    }
}
