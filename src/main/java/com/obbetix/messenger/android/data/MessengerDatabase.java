/*
 * Room database for channels, messages and users, kept in one process-wide instance stored in the
 * file "microcat-messenger". init must run before getInstance is used, and App.onCreate calls it;
 * until then getInstance returns null.
 */
package com.obbetix.messenger.android.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.obbetix.messenger.android.data.dao.ChannelDao;
import com.obbetix.messenger.android.data.dao.MessageDao;
import com.obbetix.messenger.android.data.dao.UserDao;

public abstract class MessengerDatabase extends RoomDatabase {

    public abstract ChannelDao channelDao();
    public abstract MessageDao messageDao();
    public abstract UserDao userDao();

    /**
     * volatile lets other threads see the instance only once it is fully built, which the
     * double-checked locking in init depends on.
     */
    private static volatile MessengerDatabase instance;

    public static MessengerDatabase getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // The outer check skips the lock after setup, and the inner one stops two threads from
        // each building a database; later calls ignore the context they are given.
        if (instance == null) {
            synchronized (MessengerDatabase.class) {
                if (instance == null) {
                    Builder<MessengerDatabase> builder = Room
                                    .databaseBuilder(context, MessengerDatabase.class, "microcat-messenger");

                    // When the schema version changes and no migration exists, Room drops and
                    // recreates the tables, and the stored data is lost.
                    builder.fallbackToDestructiveMigration();

                    instance = builder.build();
                }
            }
        }
    }
}
