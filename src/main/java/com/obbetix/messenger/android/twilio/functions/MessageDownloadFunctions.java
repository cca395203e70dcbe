package com.obbetix.messenger.android.twilio.functions;

import android.os.AsyncTask;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.dao.MessageDao;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Message;

import java.util.List;

/**
 * Fetches pages of messages from chat channels and stores them through MessageDao.
 */
public class MessageDownloadFunctions {
    private static final int MESSAGE_PAGE_SIZE = 15;

    /**
     * This function will load messages before the oldest message currently stored in the database.
     */
    public void loadMessagesBefore(ChannelEntity channelEntity) {
        // Does nothing when the channel is not subscribed. If no local message is found, this
        // falls back to syncRecentMessages. Otherwise it fetches up to 15 messages before that
        // message's index.
        String channelSid = channelEntity.sid;
        Channel channel = TwilioManager.getInstance().findChannelBySid(channelSid);

        if(channel == null)
            return;

        AsyncTask.execute(() -> {
            MessageDao dao = MessengerDatabase.getInstance().messageDao();
            MessageEntity oldestMessage = dao.getOldestMessage(channelEntity.guid);
            if(oldestMessage == null) {
                syncRecentMessages(channel);
            } else {
                long startIndex = oldestMessage.index;
                channel.getMessages().getMessagesBefore(startIndex, MESSAGE_PAGE_SIZE, new CallbackListener<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        AsyncTask.execute(() -> {
                            dao.saveMessages(messages);
                        });
                    }
                });
            }
        });
    }

    /**
     * This will make sure messages are synced up with Twilio during a sync
     */
    public void syncRecentMessages(Channel channel) {
        // Check if we have messages in the database to decide how to load messages
        ChannelEntity channelEntity = MessengerDatabase.getInstance().channelDao().getChannelBySid(channel.getSid());
        // Queries the database directly, so it must run off the main thread. Returns without
        // action when the channel has no local entity.
        if(channelEntity == null)
            return;

        MessageDao messageDao = MessengerDatabase.getInstance().messageDao();
        MessageEntity newestMessage = messageDao.getLastMessage(channelEntity.guid);
        // A stored message that has no index is treated the same as having no messages.
        if(newestMessage == null || newestMessage.index == null) {
            // If we don't have any messages, load the last messages from the twilio server
            channel.getMessages().getLastMessages(MESSAGE_PAGE_SIZE, new CallbackListener<List<Message>>() {
                @Override
                public void onSuccess(List<Message> messages) {
                    AsyncTask.execute(() -> {
                        messageDao.saveMessages(messages);
                    });
                }
            });
        } else {
            // If we do have messages, we will load messages after our newest message.
            // If the newest message is equal to the server's last message index, we may skip and
            // wait for incremental sync messages.

            if(newestMessage.index.equals(channel.getLastMessageIndex()))
                return;

            // At most MESSAGE_PAGE_SIZE messages are saved per call, so a gap of more than 15 is
            // not filled in one pass.
            channel.getMessages().getMessagesAfter(newestMessage.index, MESSAGE_PAGE_SIZE, new CallbackListener<List<Message>>() {
                @Override
                public void onSuccess(List<Message> messages) {
                    AsyncTask.execute(() -> {
                        messageDao.saveMessages(messages);
                    });
                }
            });
        }
    }
}
