package com.obbetix.messenger.android.data.dao;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.UserEntity;
import com.twilio.chat.User;

import java.util.Date;
import java.util.List;

/**
 * Stores chat users. Whenever a user is inserted or changes, the channels that contain that user
 * get a new lastModifiedDate.
 */
public abstract class UserDao {

    //Region - Class Variables
    private final String TAG = getClass().getName();
    //endRegion

    //Region - Methods
    public abstract void insert(UserEntity userEntity);

    public abstract void update(UserEntity userEntity);

    public abstract UserEntity findByIdentity(String identity);

    //endRegion

    //Region - Helper Methods

    private void upsertUser(User user) {
        UserEntity userEntity = findByIdentity(user.getIdentity());
        boolean userEntityChanged = false;
        // updateFromUser runs only for an existing row. An unchanged user returns below without
        // writing anything or touching channels.
        if (userEntity != null && userEntity.updateFromUser(user)) {
            // user already exists - update it if it changed
            update(userEntity);
            userEntityChanged = true;
        } else if (userEntity == null) {
            // user does not exist - save for first time
            userEntity = new UserEntity(user);
            insert(userEntity);
            userEntityChanged = true;
        }
        if (!userEntityChanged) {
            return;
        }
        ChannelDao channelDao = MessengerDatabase.getInstance().channelDao();
        List<ChannelEntity> entities = channelDao.getChannelsByIdentity(userEntity.identity);

        // Each channel is updated on its own, and each gets the time at which its own update runs.
        entities.forEach(channel -> {
            channel.lastModifiedDate = new Date(System.currentTimeMillis());
            channelDao.updateChannel(channel);
        });
    }

    public void upsertUsers(List<User> users) {
        // inserted or changed users also touch the channels they belong to
        users.forEach(
                user -> {
                    upsertUser(user);
                }
        );
    }

    //endRegion
}
