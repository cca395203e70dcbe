/*
 * Lets callers hand over chat users without knowing how they are saved.
 */
package com.obbetix.messenger.android.twilio.functions;

import com.twilio.chat.User;

/**
 * Takes chat users whose state should be written to the local database.
 */
public interface UserUpdateQueue {
    void add(User user);
}
