/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The chat service that every ChatClient in the JVM shares: channels with their members and
 * messages, users, and the connected clients. Each client keeps the service it was created on, so
 * after reset() clients made before it no longer meet new ones. Everything here is guarded by the
 * service's own lock.
 */
public final class ChatService {
    /**
     * This stub fixes the typing timeout at five seconds; a real Twilio Chat service makes it a
     * per-service setting, five seconds by default.
     */
    private static final long TYPING_MS = 5000;
    private static ChatService current = new ChatService();

    final Map<String, ChannelData> channels = new LinkedHashMap<>();
    final List<ChatClient> clients = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    /** typing() calls per channel sid and identity, while that member is typing. */
    private final Map<String, Integer> typingCalls = new HashMap<>();

    private ChatService() {
    }

    static synchronized ChatService get() {
        return current;
    }

    /**
     * Forgets every channel, message, user and client.
     */
    public static synchronized void reset() {
        current = new ChatService();
    }

    static void post(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    static String newSid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static String iso8601(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    synchronized User user(String identity) {
        return users.computeIfAbsent(identity, id -> new User(this, id));
    }

    synchronized boolean isOnline(String identity) {
        return clients.stream().anyMatch(client -> client.identity.equals(identity)
                && client.connectionState == ChatClient.ConnectionState.CONNECTED);
    }

    /**
     * The live clients whose identity is a member of the channel.
     */
    synchronized List<ChatClient> memberClients(ChannelData data) {
        List<ChatClient> result = new ArrayList<>();
        for (ChatClient client : clients) {
            if (data.members.containsKey(client.identity)) {
                result.add(client);
            }
        }
        return result;
    }

    /**
     * Tells the live clients subscribed to the user; a client always is to its own.
     */
    synchronized void userUpdated(User user, User.UpdateReason reason) {
        for (ChatClient client : clients) {
            if (client.identity.equals(user.getIdentity()) || client.subscribedUsers.contains(user.getIdentity())) {
                client.event(listener -> listener.onUserUpdated(user, reason));
            }
        }
    }

    /**
     * The first call tells the other members that the member started typing; TYPING_MS after the
     * last call they are told it ended.
     */
    synchronized void typing(ChannelData data, String identity) {
        String key = data.sid + "\n" + identity;
        Integer calls = typingCalls.merge(key, 1, Integer::sum);
        if (calls == 1) {
            tellOthers(data, identity, true);
        }
        post(() -> {
            synchronized (this) {
                if (calls.equals(typingCalls.get(key))) {
                    typingCalls.remove(key);
                    tellOthers(data, identity, false);
                }
            }
        }, TYPING_MS);
    }

    private void tellOthers(ChannelData data, String identity, boolean started) {
        MemberData typist = data.members.get(identity);
        if (typist == null) {
            return;
        }
        for (ChatClient client : memberClients(data)) {
            if (!client.identity.equals(identity)) {
                Channel channel = client.channel(data);
                Member member = new Member(channel, typist);
                channel.event(listener -> {
                    if (started) {
                        listener.onTypingStarted(channel, member);
                    } else {
                        listener.onTypingEnded(channel, member);
                    }
                });
            }
        }
    }

    /**
     * A channel as the service keeps it; each client sees it through its own Channel.
     */
    static final class ChannelData {
        final String sid = newSid("CH");
        final Channel.ChannelType type;
        final Date dateCreated = new Date();
        Date dateUpdated = dateCreated;
        Attributes attributes;
        final Map<String, MemberData> members = new LinkedHashMap<>();
        /** A message's index is its position here. */
        final List<Message> messages = new ArrayList<>();

        ChannelData(Channel.ChannelType type, Attributes attributes) {
            this.type = type;
            this.attributes = attributes;
        }

        /**
         * Messages after the member's last consumed one; all of them when it consumed none.
         */
        long unconsumedCount(String identity) {
            MemberData member = members.get(identity);
            Long last = member == null ? null : member.lastConsumedIndex;
            return last == null ? messages.size() : Math.max(0, messages.size() - 1 - last);
        }
    }

    /**
     * A member as the service keeps it.
     */
    static final class MemberData {
        final String sid = newSid("MB");
        final String identity;
        volatile Long lastConsumedIndex;
        volatile Date lastConsumedDate;

        MemberData(String identity) {
            this.identity = identity;
        }
    }
}
