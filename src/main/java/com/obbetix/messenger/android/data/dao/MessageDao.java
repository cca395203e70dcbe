/*
 * Stores chat messages and shapes the observed message lists for display. Each emitted list is
 * turned into a doubly linked chain, so a message can reach its neighbours. Saving looks up the
 * channel through ChannelDao and inserts only the Twilio messages not already stored by sid.
 */
package com.obbetix.messenger.android.data.dao;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.twilio.chat.Message;

import io.reactivex.Flowable;

import java.util.Collections;
import java.util.List;

public abstract class MessageDao {

    // Points each message at its neighbours in the list
    static List<ChatKitMessage> linkMessages(List<ChatKitMessage> messages) {
        // Mutates the given list in place. For [m0, m1, m2], m0.prev and m2.next are null, m1.prev
        // is m0 and m1.next is m2.
        for (int index = 0; index < messages.size(); index++) {
            ChatKitMessage message = messages.get(index);
            message.prevMessage = index > 0 ? messages.get(index - 1) : null;
            message.nextMessage = index < messages.size() - 1 ? messages.get(index + 1) : null;
        }
        return messages;
    }

    public Flowable<List<ChatKitMessage>> getChatKitMessages(String channelGuid) {
        // The links are rebuilt on every emission, so they follow the latest ordering.
        return observeMessages(channelGuid).map(MessageDao::linkMessages);
    }

    public abstract Flowable<List<ChatKitMessage>> observeMessages(String channelGuid);

    public abstract void insertMessageEntities(MessageEntity... messageEntities);

    public abstract void updateMessages(MessageEntity... messageEntities);

    public abstract MessageEntity getLastMessage(String channelGuid);

    public abstract MessageEntity findMessageBySid(String messageSid);

    public abstract MessageEntity getMessageByPlaceholderId(String placeholderId);

    public abstract MessageEntity getMessageEntity(String guid);

    public abstract ChatKitMessage getChatKitMessage(String placeholderId);

    public abstract MessageEntity getOldestMessage(String channelGuid);

    public void saveMessage(Message message) {
        // Wrapped so a single message goes through the same lookup and duplicate check.
        saveMessages(Collections.singletonList(message));
    }

    /**
     * The channel sid comes from the first message only, and every new message is stored under
     * that channel's guid. When that channel isn't stored, nothing is saved.
     */
    public void saveMessages(List<Message> messages) {
        if (messages.size() == 0)
            return;

        String channelSid = messages.get(0).getChannelSid();
        ChannelEntity entity = MessengerDatabase.getInstance().channelDao().getChannelBySid(channelSid);
        if (entity == null)
            return;

        messages.forEach(message -> {
            MessageEntity messageEntity = findMessageBySid(message.getSid());
            // Messages already stored by sid are left unchanged, not updated.
            if (messageEntity == null) {
                messageEntity = new MessageEntity(message);
                messageEntity.channelGuid = entity.guid;
                insertMessageEntities(messageEntity);
            }
        });
    }
}
