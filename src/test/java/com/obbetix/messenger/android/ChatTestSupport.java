/*
 * Test helpers for the chat tests that log users in against the test backend and save their
 * sessions to preferences, so the app starts as a signed-in customer or dealer user. They also
 * make a second chat client with its own channels and messages for the other side of a
 * conversation, and run database reads and counts on a worker thread. Call customer() or dealer()
 * before starting an activity that reads the stored session. Every blocking step waits through
 * waitFor or a future and turns checked failures into IllegalStateException.
 */
package com.obbetix.messenger.android;

import static com.obbetix.messenger.android.AppTestCase.app;
import static com.obbetix.messenger.android.AppTestCase.waitFor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obbetix.messenger.android.backend.BackendServer;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.registration.model.CustomerLoginResult;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.twilio.chat.Attributes;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Shared by the chat job tests: stored sessions of the backend stand-in's seeded users (got from
 * its endpoints the way the app gets them), a second chat client for the other side, and database
 * reads off the main thread.
 */
public final class ChatTestSupport {
    /**
     * Base path of the chat endpoints used by customer() and dealer(); the auth login in dealer()
     * uses a different path.
     */
    private static final String CHAT = "https://api.messaging.example/v1/chat/";
    /** For the stand-in's calls whose outcome the tests read elsewhere. */
    public static final StatusListener DONE = new StatusListener() {
        // Only onSuccess is overridden, and it records nothing, so a test checks the result of
        // such a call through the state it changes.
        @Override
        public void onSuccess() {
        }
    };

    private ChatTestSupport() {
    }

    /** Customer cust-jo (Jo Wrench of Jo's Garage), logged in with the SMS code. */
    public static ConsumerAuthSessionData customer() {
        String phone = "+61412345678";
        // The code has to be requested first: BackendServer.lastSmsCode reads the code this
        // request makes for the number.
        call(CHAT + "customer/resend_phone_verification_code", "{\"phoneNumber\":\"" + phone + "\"}", null, null);
        JsonObject login = call(CHAT + "customer/login", "{\"mobilePhone\":\"" + phone
                + "\",\"verificationCode\":\"" + BackendServer.lastSmsCode(phone) + "\"}", null, null);
        // Gson maps the login JSON straight onto CustomerLoginResult, and the session is built
        // from that result.
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(new Gson().fromJson(login, CustomerLoginResult.class));
        // Saving to the app's preferences is what lets activities started later see this user as
        // logged in.
        session.saveToPreferences(app());
        return session;
    }

    /** A seeded dealer user (password "<username>-pass"), stored as the dealer login stores it. */
    public static ConsumerAuthSessionData dealer(String username) {
        // The body is form-encoded, and the password is always the username followed by "-pass"
        // (for example "anna" becomes "anna-pass"). Only the accessToken field of the reply is
        // kept.
        String token = call("https://api.messaging.example/v1/auth/login",
                "username=" + username + "&password=" + username + "-pass", null, null).get("accessToken").getAsString();
        // The empty body still goes out as a POST because call() always writes a body; the token
        // and username go in as headers.
        JsonObject profile = call(CHAT + "dealer_app/login", "", token, username);
        // Any missing object or field in the profile fails here or below with an exception and
        // ends the test.
        JsonObject user = profile.getAsJsonObject("dealerUser");
        ConsumerAuthSessionData session = new ConsumerAuthSessionData();
        session.setAccessToken(token);
        session.setFirstName(user.get("firstName").getAsString());
        session.setLastName(user.get("lastName").getAsString());
        session.setShopName(profile.getAsJsonObject("dealer").get("name").getAsString());
        session.setUserId(user.get("idmId").getAsString());
        session.setDealerIdmId(profile.getAsJsonObject("dealer").get("idmId").getAsString());
        // Unlike customer(), this session is filled field by field, and the dealer type is set by
        // hand.
        session.setType(ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED);
        session.setMicrocatMessenger(user.get("chatEnabled").getAsBoolean());
        session.setSuperserviceMessenger(user.get("superserviceEnabled").getAsBoolean());
        // This replaces whatever session an earlier customer() or dealer() call stored.
        session.saveToPreferences(app());
        return session;
    }

    /**
     * Posts body to url and parses the reply as one JSON object. The two headers are sent only
     * when a token is given. Any failure, including an error status that makes getInputStream
     * throw, comes back as IllegalStateException.
     */
    private static JsonObject call(String url, String body, String token, String username) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // With output enabled and a body written, HttpURLConnection sends a POST.
            connection.setDoOutput(true);
            if (token != null) {
                connection.setRequestProperty("Authorization", token);
                connection.setRequestProperty("X-IFM-UID", username);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The reply must be one JSON object; any other shape fails inside Gson and is wrapped
            // below.
            return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A chat client of another identity, connected to the chat stand-in. */
    public static ChatClient client(String identity) {
        // A one-element array lets the anonymous callback store the client, since a local variable
        // it captures must be effectively final.
        ChatClient[] client = new ChatClient[1];
        // The token string carries the identity and an expiry of now plus 86,400,000 ms, which is
        // 24 hours.
        ChatClient.create(app(), "chat-token;identity=" + identity + ";expires=" + (System.currentTimeMillis() + 86_400_000L),
                new ChatClient.Properties.Builder().createProperties(), new CallbackListener<ChatClient>() {
                    @Override
                    public void onSuccess(ChatClient created) {
                        client[0] = created;
                    }
                });
        // Waits until the client exists and is connected, so callers can use channels and users
        // right away.
        waitFor("chat client " + identity, () -> client[0] != null && client[0].getConnectionState() == ChatClient.ConnectionState.CONNECTED);
        return client[0];
    }

    /** A channel the client makes with these members and attributes. */
    public static Channel channel(ChatClient client, JSONObject attributes, String... members) {
        // Holder for the callback's result, the same pattern as in client().
        Channel[] channel = new Channel[1];
        // The channel is always PRIVATE, with the given JSON as its attributes.
        client.getChannels().channelBuilder().withType(Channel.ChannelType.PRIVATE)
                .withAttributes(new Attributes(attributes)).build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel created) {
                        channel[0] = created;
                    }
                });
        // Members are added only after the channel exists, because they are added to the channel
        // object the callback returns.
        waitFor("channel", () -> channel[0] != null);
        // Adding is started here but not awaited; callers that need the members wait for the
        // member count themselves.
        for (String member : members) {
            channel[0].getMembers().addByIdentity(member, DONE);
        }
        return channel[0];
    }

    /** Sends the message and waits until it is sent, and a little longer: dates tell messages apart. */
    public static void send(Channel channel, String body) {
        // Holder for the callback's result, so the wait below can see when the send has finished.
        Message[] sent = new Message[1];
        channel.getMessages().sendMessage(Message.options().withBody(body), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                sent[0] = message;
            }
        });
        // Waits until the server confirms the send, so several calls in a row post messages in
        // order.
        waitFor("sent " + body, () -> sent[0] != null);
        try {
            // Pauses 5 ms after the send so the next message's date is later, and tests that sort
            // or re-date messages by date never see a tie.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stored channel row; without a sid it is one the app is still creating. */
    public static ChannelEntity stored(String sid) {
        // The row built here is returned as it was inserted, so callers can read its guid.
        ChannelEntity entity = new ChannelEntity();
        // A fresh random guid, so repeated calls never collide on the key.
        entity.guid = UUID.randomUUID().toString();
        entity.sid = sid;
        // Created and last-modified dates are the same instant.
        entity.createdDate = entity.lastModifiedDate = new Date();
        // The insert goes through db() so it runs off the main thread; the lambda returns null
        // because db() needs a result.
        db(database -> {
            database.channelDao().insertChannel(entity);
            return null;
        });
        return entity;
    }

    /** Reads the database off the main thread, as Room requires. */
    public static <T> T db(Function<MessengerDatabase, T> read) {
        // supplyAsync runs the read on the common pool, and get() blocks the test until it
        // finishes.
        try {
            return CompletableFuture.supplyAsync(() -> read.apply(MessengerDatabase.getInstance())).get();
        } catch (Exception e) {
            // A failure inside the read arrives wrapped in an ExecutionException and is rethrown
            // as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** The number of rows a counting query answers. */
    public static long count(String sql, Object... args) {
        // Runs the query through db(), so it is always off the main thread.
        return db(database -> {
            try (android.database.Cursor cursor = database.query(sql, args)) {
                // A select count(*) always returns exactly one row, so the first column of the
                // first row is the count.
                cursor.moveToFirst();
                return cursor.getLong(0);
            }
        });
    }
}
