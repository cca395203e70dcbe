/*
 * Batches user writes so that a burst of updates costs one background database write instead of
 * one per call.
 */
package com.obbetix.messenger.android.twilio.functions;

import android.os.AsyncTask;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.twilio.chat.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects users by identity and writes them through UserDao.upsertUsers on a background thread.
 * Users added while a write is pending join that write; a later add of the same identity replaces
 * the earlier one.
 */
public class UserUpdateQueueImpl implements UserUpdateQueue {

    private final Map<String, User> pendingUsers = new LinkedHashMap<>();

    @Override
    public void add(User user) {
        synchronized (pendingUsers) {
            // An empty map means no write is pending. Otherwise a scheduled task will still take
            // these users, so no second task starts. Example: add(a) then add(b) before the task
            // runs gives one write of both.
            boolean writeScheduled = !pendingUsers.isEmpty();
            pendingUsers.put(user.getIdentity(), user);
            if (writeScheduled) {
                return;
            }
        }
        AsyncTask.execute(this::writePendingUsers);
    }

    private void writePendingUsers() {
        List<User> users;
        synchronized (pendingUsers) {
            // Copied and cleared under the lock, then written outside it, so an add during the
            // write starts a new batch and a new task.
            users = new ArrayList<>(pendingUsers.values());
            pendingUsers.clear();
        }
        MessengerDatabase.getInstance().userDao().upsertUsers(users);
    }
}
