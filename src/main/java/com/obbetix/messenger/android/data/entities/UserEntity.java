/*
 * Local record of a chat user keyed by identity, holding the display name and online state taken
 * from a Twilio User.
 */
package com.obbetix.messenger.android.data.entities;

import com.twilio.chat.User;

import java.util.Objects;

public class UserEntity {

    public String identity;

    public String name;
    public Boolean online;

    public UserEntity() {
    }

    public UserEntity(User user) {
        this.identity = user.getIdentity();
        this.name = user.getFriendlyName();
        this.online = user.isOnline();
    }

    /**
     * Copies name and online and returns true only when either one differs under null-safe equals;
     * identity is never changed here.
     */
    public boolean updateFromUser(User user) {
        if (Objects.equals(name, user.getFriendlyName()) && Objects.equals(online, user.isOnline())) {
            return false;
        } else {
            name = user.getFriendlyName();
            online = user.isOnline();
            return true;
        }
    }
}
