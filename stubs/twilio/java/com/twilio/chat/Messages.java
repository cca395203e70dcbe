/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The messages of one channel, as one client sees them: sending, paging by index, consuming.
 */
public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /**
     * The message gets the next index and this client's identity as author; every member's
     * channel listeners, the sender's included, get onMessageAdded.
     */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        ChatService service = channel.client.service;
        synchronized (service) {
            List<Message> all = channel.data.messages;
            Message message = new Message(channel.data.sid, ChatService.newSid("IM"), all.size(),
                    channel.client.identity, options.body, options.attributes, new Date());
            all.add(message);
            channel.client.post(() -> listener.onSuccess(message));
            for (ChatClient client : service.memberClients(channel.data)) {
                client.channel(channel.data).event(l -> l.onMessageAdded(message));
            }
        }
    }

    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        synchronized (channel.client.service) {
            int size = channel.data.messages.size();
            page(size - count, size, listener);
        }
    }

    /**
     * At most count messages up to and including the index.
     */
    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        page(index + 1 - count, index + 1, listener);
    }

    /**
     * At most count messages from the index on, including it.
     */
    public void getMessagesAfter(long index, int count, CallbackListener<List<Message>> listener) {
        page(index, index + count, listener);
    }

    /**
     * The messages whose index is at least from and below to, oldest first.
     */
    private void page(long from, long to, CallbackListener<List<Message>> listener) {
        List<Message> result;
        synchronized (channel.client.service) {
            List<Message> all = channel.data.messages;
            int start = (int) Math.max(0, Math.min(from, all.size()));
            int end = (int) Math.max(start, Math.min(to, all.size()));
            result = new ArrayList<>(all.subList(start, end));
        }
        channel.client.post(() -> listener.onSuccess(result));
    }

    /**
     * Answers the number of messages left unconsumed (none).
     */
    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        Long last = channel.getLastMessageIndex();
        if (last == null) {
            channel.client.post(() -> listener.onSuccess(0L));
        } else {
            setLastConsumedMessageIndexWithResult(last, listener);
        }
    }

    /**
     * Moves this client's member's last consumed index and timestamp; every member's channel
     * listeners get onMemberUpdated(LAST_CONSUMED_MESSAGE_INDEX). Answers the number of messages
     * after the index.
     */
    public void setLastConsumedMessageIndexWithResult(long index, CallbackListener<Long> listener) {
        ChatService service = channel.client.service;
        synchronized (service) {
            ChatService.MemberData member = channel.data.members.get(channel.client.identity);
            if (member == null) {
                channel.client.post(() -> listener.onError(new ErrorInfo(404, "Member not found")));
                return;
            }
            member.lastConsumedIndex = index;
            member.lastConsumedDate = new Date();
            long unconsumed = channel.data.unconsumedCount(member.identity);
            channel.client.post(() -> listener.onSuccess(unconsumed));
            for (ChatClient client : service.memberClients(channel.data)) {
                Channel view = client.channel(channel.data);
                Member updated = new Member(view, member);
                view.event(l -> l.onMemberUpdated(updated, Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX));
            }
        }
    }
}
