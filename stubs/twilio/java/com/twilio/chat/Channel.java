/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One client's view of a channel of the shared service, with that client's listeners.
 */
public class Channel {
    public enum ChannelType { PUBLIC, PRIVATE }

    public enum SynchronizationStatus { METADATA, ALL }

    public enum UpdateReason { ATTRIBUTES }

    final ChatClient client;
    final ChatService.ChannelData data;
    private final CopyOnWriteArrayList<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private volatile SynchronizationStatus synchronizationStatus;
    private final Members members = new Members(this);
    private final Messages messages = new Messages(this);

    Channel(ChatClient client, ChatService.ChannelData data, SynchronizationStatus synchronizationStatus) {
        this.client = client;
        this.data = data;
        this.synchronizationStatus = synchronizationStatus;
    }

    /**
     * Posts the event to this channel's listeners.
     */
    void event(Consumer<ChannelListener> event) {
        client.post(() -> listeners.forEach(event));
    }

    public String getSid() {
        return data.sid;
    }

    public Attributes getAttributes() {
        synchronized (client.service) {
            return data.attributes;
        }
    }

    /**
     * Replaces the attributes; the members' clients get onChannelUpdated(ATTRIBUTES).
     */
    public void setAttributes(Attributes attributes, StatusListener listener) {
        synchronized (client.service) {
            data.attributes = attributes;
            data.dateUpdated = new Date();
            client.post(listener::onSuccess);
            for (ChatClient memberClient : client.service.memberClients(data)) {
                Channel channel = memberClient.channel(data);
                memberClient.event(l -> l.onChannelUpdated(channel, UpdateReason.ATTRIBUTES));
            }
        }
    }

    public Members getMembers() {
        return members;
    }

    public Messages getMessages() {
        return messages;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    /**
     * A listener is added once. A channel not yet synchronized in full becomes so now that it has
     * a listener to tell.
     */
    public void addListener(ChannelListener listener) {
        listeners.addIfAbsent(listener);
        if (synchronizationStatus != SynchronizationStatus.ALL) {
            client.post(() -> {
                if (synchronizationStatus == SynchronizationStatus.ALL) {
                    return;
                }
                synchronizationStatus = SynchronizationStatus.ALL;
                listeners.forEach(l -> l.onSynchronizationChanged(this));
                ChatClientListener clientListener = client.listener;
                if (clientListener != null) {
                    clientListener.onChannelSynchronizationChange(this);
                }
            });
        }
    }

    /**
     * Messages after this client's last consumed one; all of them when it consumed none.
     */
    public void getUnconsumedMessagesCount(CallbackListener<Long> listener) {
        // Counts every message when this member has consumed none, whereas the real Twilio SDK
        // answers null until the member's consumption horizon is set.
        long count;
        synchronized (client.service) {
            count = data.unconsumedCount(client.identity);
        }
        client.post(() -> listener.onSuccess(count));
    }

    /**
     * Null while the channel has no message.
     */
    public Long getLastMessageIndex() {
        Message last = lastMessage();
        return last == null ? null : last.getMessageIndex();
    }

    /**
     * Null while the channel has no message.
     */
    public Date getLastMessageDate() {
        Message last = lastMessage();
        return last == null ? null : last.getDateCreatedAsDate();
    }

    private Message lastMessage() {
        synchronized (client.service) {
            List<Message> all = data.messages;
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }
    }

    public Date getDateCreatedAsDate() {
        return data.dateCreated;
    }

    /**
     * ISO 8601, UTC.
     */
    public String getDateUpdated() {
        synchronized (client.service) {
            return ChatService.iso8601(data.dateUpdated);
        }
    }

    /**
     * Tells the other members' clients that this client's user is typing.
     */
    public void typing() {
        client.service.typing(data, client.identity);
    }
}
