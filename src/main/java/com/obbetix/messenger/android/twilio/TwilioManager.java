/*
 * Keeps one process-wide Twilio chat client and the connection state around it. connectIfNecessary
 * takes the user id from the auth session, requestAuthToken posts it through a Volley queue to the
 * chat server, and the returned token goes to connectClient, which creates the ChatClient. The
 * creation callback stores the client, attaches the shared event handler and registers the
 * Firebase push token. Two flags block duplicate token fetches and client creations while one is
 * in flight; they are cleared on success or failure. init must run with a Context first, because
 * the queue, session data and client are built from it. Errors show as a dialog on the current
 * activity, or are held until setActivity when there is none.
 */
package com.obbetix.messenger.android.twilio;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.messaging.BaseMessagingActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;
import com.twilio.chat.Attributes;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.NotificationPayload;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioManager {
    static final String TAG = "TwilioManager";
    private static TwilioManager instance;
    private LocalisationManager localizer;
    /**
     * Points at this same object; the client creation callback stores the new client through it.
     */
    private TwilioManager twilioManager;
    ChatClient twilioClient;
    ChatClient.SynchronizationStatus synchronizationStatus;
    private Context context;
    private TwilioEventHandler eventHandler;
    /**
     * Set when a token request starts and cleared when the token fetch fails or client creation
     * finishes; while it is true, connectIfNecessary returns at once.
     */
    private Boolean connectionRequested;
    /**
     * Set by connectClient so that a second token arriving while ChatClient.create is running is
     * ignored.
     */
    private Boolean clientConnectionRequested;
    /**
     * Together with connectionError, holds one pending error while no activity is set; a later
     * error overwrites an earlier one.
     */
    private Boolean shouldShowErrorDialog;
    private Boolean userIdentityUpdated;
    private ConsumerAuthSessionData authSessionData;
    private String connectionError;
    private BaseMessagingActivity activity;
    private RequestQueue volleyQueue;

    /**
     * Singleton
     */
    private TwilioManager() {
        localizer = LocalisationManager.getInstance();
        connectionRequested = false;
        clientConnectionRequested = false;
        shouldShowErrorDialog = false;
        synchronizationStatus = null;
        userIdentityUpdated = false;
        connectionError = null;
        twilioManager = this;
        // Created once and reused for every client, so it keeps its activity across reset.
        eventHandler = new TwilioEventHandler();
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static TwilioManager getInstance() {
        if(instance == null) {
            synchronized(TwilioManager.class) {
                if(instance == null) {
                    instance = new TwilioManager();
                }
            }
        }

        return instance;
    }

    /**
     * Detaches the listener before shutdown so the old client's events stop reaching the handler.
     * Clearing authSessionData makes the next connect rebuild it from the context.
     * userIdentityUpdated and the activity are left as they are.
     */
    public void reset() {
        if(twilioClient != null) {
            twilioClient.setListener(null);
            twilioClient.shutdown();
        }

        twilioClient = null;
        connectionRequested = false;
        clientConnectionRequested = false;
        shouldShowErrorDialog = false;
        connectionError = null;
        synchronizationStatus = null;
        authSessionData = null;
    }

    /**
     * Must be called before any connect, because the context feeds the session data, the Volley
     * queue and ChatClient.create.
     */
    public void init(Context context) {
        this.context = context;
        volleyQueue = Volley.newRequestQueue(context);
    }

    public void logAndShowError(ErrorInfo errorInfo) {
        Log.d(TAG, "Error: " + errorInfo.getCode() + " message: " + errorInfo.getMessage());
        showErrorDialog(errorInfo.getMessage());
    }

    /**
     * Any state other than CONNECTED, including CONNECTING, gives false.
     */
    public boolean isConnected() {
        if(twilioClient == null) {
            return false;
        } else {
            if (twilioClient.getConnectionState() == ChatClient.ConnectionState.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when there is no client or the sid is not among the subscribed channels; the
     * server's result is ignored.
     */
    public void markChannelRead(String channelSid) {
        Channel channel = findChannelBySid(channelSid);
        if(channel == null)
            return;
        channel.getMessages().setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long i) {

            }
        });
    }

    //region Chat Client Creation Callback
    private CallbackListener<ChatClient> mChatClientCallback = new CallbackListener<ChatClient>() {
        // Both flags are cleared so that a later connectIfNecessary can run again. The handler is
        // attached before the push token is registered.
        @Override
        public void onSuccess(final ChatClient chatClient) {
            connectionRequested = false;
            clientConnectionRequested = false;
            twilioManager.twilioClient = chatClient;
            chatClient.setListener(eventHandler);

            Log.d(TAG, "Success creating Twilio Chat Client");

            Log.d(TAG, "Getting Firebase token");
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Got Firebase token");
            chatClient.registerFCMToken(new ChatClient.FCMToken(token), new StatusListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Firebase token registered with Twilio");
                }
            });
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            // Clearing the client as well as both flags lets the next connectIfNecessary start
            // again from a token request.
            connectionRequested = false;
            clientConnectionRequested = false;
            twilioManager.twilioClient = null;

            showErrorDialog(localizer.getString(R.string.error_connecting_to_messenger) + errorInfo.getMessage());
            Log.e(TAG, "Error creating Twilio Chat Client: " + errorInfo.getMessage());
        }
    };
    //endregion

    //region Identity Management
    public void setActivity(BaseMessagingActivity activity) {
        // Shows any error held while no activity was set, then clears the pending flag;
        // connectionError keeps its value.
        this.activity = activity;
        eventHandler.setCurrentMessagingActivity(activity);
        if (shouldShowErrorDialog) {
            showErrorDialog(connectionError);
            shouldShowErrorDialog = false;
        }

    }

    //region Connection Callback
    private void requestIdentityToken(String identity) {
        // Only connectionRequested is reset on failure, because clientConnectionRequested is set
        // later, in connectClient.
        requestAuthToken(identity, new AsyncResponse.Listener<String>() {
            @Override
            public void onSuccess(String token) {
                connectClient(token);
            }

            @Override
            public void onError(AsyncError error) {
                // The dialog's OK button can request a token again, so the flag is cleared here
                // for connectIfNecessary to work afterwards.
                showErrorDialog(localizer.getString(R.string.unable_to_retrieve_identity_token) + " " + error.getMessage());
                connectionRequested = false;
            }
        });
    }
    //endregion

    private synchronized void connectClient(String token) {
        // The method is synchronized, so the check and the set below happen as one step.
        if (clientConnectionRequested) {
            // already requesting connection
            return;
        }

        clientConnectionRequested = true;
        Log.d(TAG, "connectClient() token received");
        Log.d(TAG, "connectClient - got token, starting initialization of the twilioClient");

        ChatClient.Properties props = new ChatClient.Properties.Builder().createProperties();

        // The outcome arrives in mChatClientCallback.
        ChatClient.create(context, token, props, mChatClientCallback);
    }


    /**
     * Writes shopName and userType to the current user's attributes; userType is DEALER for
     * DEALER_AUTHENTICATED and SHOP for any other type. The friendly name is "first last", e.g.
     * Ann and Lee give "Ann Lee". Needs authSessionData set. A JSON failure skips the attributes
     * but still sets the name. The flag is set once the calls are issued, not when they complete.
     */
    void updateUserIdentity() {
        if (twilioClient == null) {
            return;
        }
        User currentUser = twilioClient.getUsers().getMyUser();

        try {
            JSONObject jsonAttributes = new JSONObject();
            jsonAttributes.put("shopName", authSessionData.getShopName());
            jsonAttributes.put("userType", authSessionData.getType() == ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED ? "DEALER" : "SHOP");
            currentUser.setAttributes(new Attributes(jsonAttributes), new StatusListener() {
                @Override
                public void onSuccess() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        currentUser.setFriendlyName(authSessionData.getFirstName() + " " + authSessionData.getLastName(),
                new StatusListener() {
                    @Override
                    public void onSuccess() {
                    }
                });

        userIdentityUpdated = true;
    }

    /**
     * With no client, it starts a token request. With a client in any state except DENIED it
     * returns without acting, so a DISCONNECTED client is not replaced here. A DENIED client is
     * shut down and dropped, and a fresh token is requested.
     */
    public synchronized void connectIfNecessary() {
        Log.d(TAG, "connectIfNecessary");


        if (connectionRequested) {
            // already requesting connection
            Log.d(TAG, "Connection already requested. Returning");
            return;
        }

        // Built lazily from the context and kept until reset.
        if (authSessionData == null) {
            authSessionData = new ConsumerAuthSessionData(context);
        }

        String userId;

        if (twilioClient == null) {
            connectionRequested = true;
            userId = authSessionData.getUserId();
        } else {
            ChatClient.ConnectionState state = twilioClient.getConnectionState();
            if (state != ChatClient.ConnectionState.DENIED) {
                return;
            }
            twilioClient.shutdown();
            twilioClient = null;
            connectionRequested = true;
            userId = authSessionData.getUserId();
        }

        requestIdentityToken(userId);
    }
    //endregion

    //region Request Access Token
    void requestAuthToken(String identity, final AsyncResponse.Listener<String> callback) {
        // The URL is the session's chat URL for its type with "/twilio_auth_challenge" appended,
        // and the body carries userId and platform. The response is read as a map whose "token"
        // entry is cast to String. A Volley error's message is wrapped in AsyncError. Needs init
        // and authSessionData set.
        String url = authSessionData.getChatUrlForType() + "/twilio_auth_challenge";

        Map<String,String> params = new HashMap<>();
        params.put("userId", identity);
        params.put("platform", "Android");

        VolleyObjectRequest<HashMap> handshakeRequest = new VolleyObjectRequest<>(url, params, HashMap.class, context,
                response -> callback.onSuccess((String) response.get("token")),
                error -> callback.onError(new AsyncError(error.getMessage())));
        volleyQueue.add(handshakeRequest);
    }
    //endregion

    public void removeAllMembers(String channelSid) {
        // Sends one removal per member and ignores the results.
        Channel twilioChannel = findChannelBySid(channelSid);
        if(twilioChannel != null) {
            twilioChannel.getMembers().getMembersList().forEach(member -> {
                twilioChannel.getMembers().remove(member, new StatusListener() {
                    @Override
                    public void onSuccess() {

                    }
                });
            });
        }
    }

    /**
     * With no activity, the message is stored for setActivity. The OK button does nothing while a
     * client is in any state other than DISCONNECTED or DENIED. Otherwise it resets the manager
     * and requests a fresh token for the session user.
     */
    void showErrorDialog(String message) {
        if (activity == null) {
            shouldShowErrorDialog = true;
            connectionError = message;
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(R.string.microcat_messenger);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            if (twilioClient != null) {
                ChatClient.ConnectionState state = twilioClient.getConnectionState();
                if (state != ChatClient.ConnectionState.DISCONNECTED && state != ChatClient.ConnectionState.DENIED) {
                    return;
                }

                // force reset to get new token
                reset();
            }
            // reset above clears the session data, so it is rebuilt before the user id is read.
            if (authSessionData == null) {
                authSessionData = new ConsumerAuthSessionData(context);
            }
            requestIdentityToken(authSessionData.getUserId());
        });

        alertBuilder.create().show();
    }

    /**
     * With no activity the message is dropped, whereas showErrorDialog keeps it for later.
     */
    public void showMessageDialog(String message) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(R.string.microcat_messenger);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> {

        });

        alertBuilder.create().show();
    }

    public ConsumerAuthSessionData getAuthSessionData() {
        return authSessionData;
    }

    /**
     * Reads from a freshly built session object rather than from the cached authSessionData.
     */
    public String getCustomerChatUrl() {
        ConsumerAuthSessionData authSession = new ConsumerAuthSessionData(context);
        return authSession.getCustomerChatUrl();
    }

    public void addChannelListener(Channel channel) {
        channel.addListener(eventHandler);
    }

    /**
     * Linear search of the subscribed channels; returns null when there is no client or no match.
     */
    public Channel findChannelBySid(String channelSid) {
        if(twilioClient == null)
            return null;
        return twilioClient.getChannels().getSubscribedChannels().stream().filter(channel -> channel.getSid().equals(channelSid)).findAny().orElse(null);
    }

    public Channels.ChannelBuilder getChannelBuilder() {
        if(twilioClient == null)
            return null;
        return twilioClient.getChannels().channelBuilder();
    }

    /**
     * With no client it reports CONNECTING rather than null.
     */
    public ChatClient.ConnectionState getConnectionState() {
        if (twilioClient == null) {
            return ChatClient.ConnectionState.CONNECTING;
        }
        return twilioClient.getConnectionState();
    }

    /**
     * Stays null until connectIfNecessary or the error dialog builds the session data.
     */
    public String getIdentity() {
        return authSessionData != null ? authSessionData.getUserId() : null;
    }

    public void setLastConsumedMessageIndex(String sid, Long index) {
        Channel twilioChannel = findChannelBySid(sid);

        if(twilioChannel == null)
            return;

        twilioChannel.getMessages().setLastConsumedMessageIndexWithResult(index, new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long aLong) {
            }
        });
    }

    public ChatClient.SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    /**
     * Notifications are dropped while there is no client.
     */
    public void handleNotification(NotificationPayload payload) {
        if(twilioClient != null) {
            twilioClient.handleNotification(payload);
        }
    }
}
