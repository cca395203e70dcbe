/*
 * Instances hold no state of their own and can be created per call; the uploader registry is
 * static and shared across all of them. Text goes straight to sendMessage. Images are registered
 * and stored first, and their entry is dropped from the map once the chat service confirms the
 * send.
 */
package com.obbetix.messenger.android.twilio.functions;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.messaging.model.ImageMessageUploader;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends locally stored placeholder messages on their chat channels. The sent message carries the
 * placeholder's id in its "placeholderId" attribute, by which TwilioEventHandler replaces the
 * placeholder row with it. Both methods that take a placeholder query the database, so they must
 * run off the main thread.
 */
public class MessageSendingFunctions {

    /**
     * Image uploads still running, by placeholder id; an entry is dropped once its message is sent.
     */
    private static final Map<String, ImageMessageUploader> uploaders = new ConcurrentHashMap<>();

    /**
     * Does nothing when the placeholder is gone or its channel has no chat channel yet; the
     * placeholder then stays unsent.
     */
    public void sendMessage(String placeholderId) {
        MessageEntity placeholder = MessengerDatabase.getInstance().messageDao().getMessageEntity(placeholderId);
        if (placeholder == null)
            return;
        ChannelEntity channelEntity = MessengerDatabase.getInstance().channelDao().getChannelByGuid(placeholder.channelGuid);
        if (channelEntity == null)
            return;
        // The channel is found by the sid on the channel row, not by its guid.
        Channel channel = TwilioManager.getInstance().findChannelBySid(channelEntity.sid);
        if (channel == null)
            return;

        JSONObject attributes = new JSONObject();
        try {
            // The key is a non-null literal and the value a string, so this put is not expected to
            // throw.
            attributes.put("placeholderId", placeholderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only onSuccess is overridden. It removes the uploader entry, which does nothing for a
        // text message that never had one.
        channel.getMessages().sendMessage(Message.options().withBody(placeholder.body).withAttributes(attributes), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                uploaders.remove(placeholderId);
            }
        });
    }

    /**
     * Stores the image placeholder and starts its upload; the uploader calls sendMessage when the
     * image and its preview are uploaded.
     */
    public void sendImageMessage(MessageEntity placeholder, ImageMessageUploader uploader) {
        // Known before the row exists, so the holder that shows the new row finds its uploader.
        uploaders.put(placeholder.placeholderId, uploader);
        // The row is inserted on the caller's background thread before the upload starts.
        MessengerDatabase.getInstance().messageDao().insertMessageEntities(placeholder);
        uploader.prepareImageUpload();
    }

    /**
     * Returns null once the message has been sent, or for ids that never had an upload.
     */
    public ImageMessageUploader getUploader(String placeholderId) {
        return uploaders.get(placeholderId);
    }
}
