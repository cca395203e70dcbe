/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A connection of one identity to the shared in-process ChatService. Every callback and listener
 * call is posted to the main looper, and none reaches a client after its shutdown().
 *
 * TOKEN FORMAT (agreed with the backend stand-in): the plain string
 * {@code chat-token;identity=<identity>;expires=<epoch milliseconds>}.
 */
public class ChatClient {
    private static final long ABOUT_TO_EXPIRE_MS = 3 * 60 * 1000;

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, FATAL_ERROR }

    public enum SynchronizationStatus { STARTED, CHANNELS_COMPLETED, COMPLETED }

    final ChatService service;
    final String identity;
    /** This client's view of each channel it has met, by sid; guarded by the service's lock. */
    private final Map<String, Channel> channelViews = new HashMap<>();
    /** Identities of the users this client subscribed to; guarded by the service's lock. */
    final Set<String> subscribedUsers = new HashSet<>();
    private final Channels channels = new Channels(this);
    private final Users users = new Users(this);
    volatile ChatClientListener listener;
    volatile ConnectionState connectionState = ConnectionState.CONNECTING;
    private boolean channelsSynchronized;
    private volatile boolean shutDown;
    private long expires;
    private volatile int tokenGeneration;

    private ChatClient(ChatService service, String identity, long expires) {
        this.service = service;
        this.identity = identity;
        this.expires = expires;
    }

    /**
     * Answers the client, then connects it and synchronizes its channels, reporting each step to
     * the listener set meanwhile.
     */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        Map<String, String> fields = readToken(token);
        ErrorInfo error = check(fields);
        if (error != null) {
            ChatService.post(() -> listener.onError(error), 0);
            return;
        }
        ChatService service = ChatService.get();
        ChatClient client = new ChatClient(service, fields.get("identity"), Long.parseLong(fields.get("expires")));
        synchronized (service) {
            service.clients.add(client);
            service.user(client.identity);
        }
        client.post(() -> listener.onSuccess(client));
        client.changeState(ConnectionState.CONNECTING);
        client.changeState(ConnectionState.CONNECTED);
        client.event(l -> l.onClientSynchronization(SynchronizationStatus.STARTED));
        client.post(() -> {
            synchronized (service) {
                // The channels it is a member of now are synchronized in full.
                client.channels.getSubscribedChannels();
                client.channelsSynchronized = true;
            }
        });
        client.event(l -> l.onClientSynchronization(SynchronizationStatus.CHANNELS_COMPLETED));
        client.event(l -> l.onClientSynchronization(SynchronizationStatus.COMPLETED));
        client.scheduleTokenEvents();
    }

    private static Map<String, String> readToken(String token) {
        Map<String, String> fields = new HashMap<>();
        String[] parts = token == null ? new String[0] : token.split(";");
        if (parts.length > 0 && parts[0].equals("chat-token")) {
            for (int i = 1; i < parts.length; i++) {
                int equals = parts[i].indexOf('=');
                if (equals > 0) {
                    fields.put(parts[i].substring(0, equals), parts[i].substring(equals + 1));
                }
            }
        }
        return fields;
    }

    /**
     * Why the token can't be used, or null when it can.
     */
    private static ErrorInfo check(Map<String, String> fields) {
        long expires;
        try {
            expires = Long.parseLong(fields.get("expires"));
        } catch (NumberFormatException e) {
            expires = 0;
        }
        if (expires == 0 || fields.get("identity") == null || fields.get("identity").isEmpty()) {
            return new ErrorInfo(20101, "Invalid Access Token");
        }
        if (expires <= System.currentTimeMillis()) {
            return new ErrorInfo(20104, "Access Token expired or expiration date invalid");
        }
        return null;
    }

    void post(Runnable runnable) {
        post(runnable, 0);
    }

    private void post(Runnable runnable, long delayMillis) {
        ChatService.post(() -> {
            if (!shutDown) {
                runnable.run();
            }
        }, delayMillis);
    }

    void event(Consumer<ChatClientListener> event) {
        post(() -> {
            ChatClientListener current = listener;
            if (current != null) {
                event.accept(current);
            }
        });
    }

    private void changeState(ConnectionState state) {
        post(() -> {
            synchronized (service) {
                boolean wasOnline = service.isOnline(identity);
                connectionState = state;
                if (wasOnline != service.isOnline(identity)) {
                    service.userUpdated(service.user(identity), User.UpdateReason.REACHABILITY_ONLINE);
                }
            }
            ChatClientListener current = listener;
            if (current != null) {
                current.onConnectionStateChange(state);
            }
        });
    }

    /**
     * onTokenAboutToExpire when less than ABOUT_TO_EXPIRE_MS remain, onTokenExpired at the expiry;
     * a newer token cancels both.
     */
    private synchronized void scheduleTokenEvents() {
        int generation = ++tokenGeneration;
        long left = expires - System.currentTimeMillis();
        post(() -> {
            if (generation == tokenGeneration) {
                event(ChatClientListener::onTokenAboutToExpire);
            }
        }, Math.max(0, left - ABOUT_TO_EXPIRE_MS));
        post(() -> {
            if (generation == tokenGeneration) {
                event(ChatClientListener::onTokenExpired);
            }
        }, Math.max(0, left));
    }

    /**
     * This client's view of the channel, made on first use. A channel met after the client's
     * first synchronization starts at METADATA and is synchronized once it has a listener. The
     * caller holds the service's lock.
     */
    Channel channel(ChatService.ChannelData data) {
        return channelViews.computeIfAbsent(data.sid, sid -> new Channel(this, data,
                channelsSynchronized ? Channel.SynchronizationStatus.METADATA : Channel.SynchronizationStatus.ALL));
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public Channels getChannels() {
        return channels;
    }

    public Users getUsers() {
        return users;
    }

    /**
     * The token must be for this client's identity and not expired.
     */
    public void updateToken(String token, StatusListener listener) {
        Map<String, String> fields = readToken(token);
        ErrorInfo checked = check(fields);
        ErrorInfo error = checked == null && !identity.equals(fields.get("identity"))
                ? new ErrorInfo(20101, "Invalid Access Token") : checked;
        if (error != null) {
            post(() -> listener.onError(error));
            return;
        }
        synchronized (this) {
            expires = Long.parseLong(fields.get("expires"));
        }
        scheduleTokenEvents();
        post(listener::onSuccess);
    }

    /**
     * An empty token (what Firebase answers offline) is refused.
     */
    public void registerFCMToken(FCMToken token, StatusListener listener) {
        if (token.token == null || token.token.isEmpty()) {
            post(() -> listener.onError(new ErrorInfo(400, "FCM token is empty")));
            return;
        }
        post(listener::onSuccess);
        event(ChatClientListener::onNotificationSubscribed);
    }

    /**
     * The service reaches this client directly, so a push leaves nothing to handle.
     */
    public void handleNotification(NotificationPayload payload) {
    }

    /**
     * Disconnects for good; nothing reaches the client afterwards.
     */
    public void shutdown() {
        synchronized (service) {
            if (shutDown) {
                return;
            }
            boolean wasOnline = service.isOnline(identity);
            shutDown = true;
            connectionState = ConnectionState.DISCONNECTED;
            service.clients.remove(this);
            if (wasOnline && !service.isOnline(identity)) {
                service.userUpdated(service.user(identity), User.UpdateReason.REACHABILITY_ONLINE);
            }
        }
    }

    /**
     * Options of a new client; none are needed in process.
     */
    public static class Properties {
        private Properties() {
        }

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    /**
     * A Firebase Cloud Messaging registration token.
     */
    public static class FCMToken {
        final String token;

        public FCMToken(String token) {
            this.token = token;
        }
    }
}
