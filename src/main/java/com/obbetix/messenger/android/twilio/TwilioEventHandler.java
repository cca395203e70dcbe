/*
 * Mirrors Twilio chat client and channel events into the local messenger database, and forwards
 * connection, synchronization and typing events to whichever messaging activity is attached.
 * Almost all database work is handed to AsyncTask.execute so that it runs off the SDK callback
 * thread. When the client reports CHANNELS_COMPLETED, the subscribed channels are saved and
 * pruned, and this handler registers itself on each one. Channels that are already fully
 * synchronized then go through onSynchronizationChanged, which syncs members, attributes, unread
 * counts and recent messages. Users reach the update queue through onUserSubscribed and
 * onUserUpdated, and onTokenAboutToExpire and onTokenExpired both renew the token through
 * TwilioManager.
 */
package com.obbetix.messenger.android.twilio;

import android.os.AsyncTask;
import android.util.Log;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.dao.ChannelDao;
import com.obbetix.messenger.android.data.dao.MessageDao;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.messaging.BaseMessagingActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.twilio.functions.MessageDownloadFunctions;
import com.obbetix.messenger.android.twilio.functions.UserUpdateQueue;
import com.obbetix.messenger.android.twilio.functions.UserUpdateQueueImpl;
import com.twilio.chat.Attributes;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioEventHandler implements ChatClientListener, ChannelListener {
    static final String TAG = "TwilioEventHandler";

    /**
     * Attached through setCurrentMessagingActivity and may be null, so every method that forwards
     * to it checks for null first.
     */
    private BaseMessagingActivity currentMessagingActivity;
    private LocalisationManager localizer = LocalisationManager.getInstance();

    /**
     * Identities already subscribed or with a subscribe request in flight, so a member who belongs
     * to several channels is subscribed only once. Background tasks and SDK callbacks both read
     * and change it, and a copy-on-write list lets them do so without separate locking.
     */
    private List<String> subscribedMemberIdentities = new CopyOnWriteArrayList<>();
    /**
     * Receives every User passed to queueUserUpdate, both from onUserSubscribed and from
     * onUserUpdated.
     */
    private UserUpdateQueue userUpdateQueue = new UserUpdateQueueImpl();

    /**
     * Inserts channels that are not yet in the db and updates the ones that are.
     */
    private void saveChannels(List<Channel> sdkChannels) {
        // Runs on the caller's thread and is called only from the background task in
        // onClientSynchronization. It upserts by sid: if the db holds A and the list is [A, B],
        // then A's last-modified date is refreshed and B is inserted.
        ChannelDao channelDao = MessengerDatabase.getInstance().channelDao();
        for (Channel sdkChannel : sdkChannels) {
            ChannelEntity daoChannel = channelDao.getChannelBySid(sdkChannel.getSid());
            if (daoChannel == null) {
                daoChannel = new ChannelEntity(sdkChannel);
                channelDao.insertChannel(daoChannel);
            } else {
                daoChannel.updateLastModifiedDate(sdkChannel);
                channelDao.updateChannel(daoChannel);
            }
        }
    }

    private void queueUserUpdate(User user) {
        userUpdateQueue.add(user);
    }


    /**
     * Remove the channels from the db that are not in the given list
     */
    private void pruneChannels(List<Channel> sdkChannels) {
        // Meant to be called after saveChannels with the same list. If the db holds A, B and C and
        // the list is [A, B], then C is deleted along with whatever the DAO removes with it.
        List<String> newChannelSids = sdkChannels.stream().map(Channel::getSid).collect(Collectors.toList());
        MessengerDatabase.getInstance().channelDao().deleteAllExcept(newChannelSids);
    }


    private void updateChannelAttributes(Channel sdkChannel) {
        // Only updates rows that already exist, so attributes are stored only after saveChannels
        // or onChannelAdded has inserted the channel.
        AsyncTask.execute(() -> {
            ChannelDao channelDao = MessengerDatabase.getInstance().channelDao();
            ChannelEntity daoChannel = channelDao.getChannelBySid(sdkChannel.getSid());
            if (daoChannel == null) {
                // Ignore channel not yet in db
                return;
            }
            channelDao.updateAttributes(daoChannel, sdkChannel.getAttributes());
        });
    }

    private void subscribeToMembers(Channel channel) {
        // The subscribe calls below go through twilioClient, so nothing is done, not even the
        // member sync, while there is no client.
        if (TwilioManager.getInstance().twilioClient == null) {
            return;
        }
        AsyncTask.execute(() -> {
            List<Member> members = channel.getMembers().getMembersList();
            // The channel's current member list is written before any subscribing, so the db
            // reflects membership even if some subscribe calls fail.
            MessengerDatabase.getInstance().channelDao().syncMembers(channel.getSid(), members);
            members.forEach(member -> {
                // The identity is recorded before the request is sent, so members seen again in
                // other channels while it is pending are not subscribed twice.
                if (!subscribedMemberIdentities.contains(member.getIdentity())) {
                    subscribedMemberIdentities.add(member.getIdentity());
                    // The subscribed User arrives through onUserSubscribed, which queues it for
                    // update. A failed subscribe drops the record, so a later sync tries again.
                    TwilioManager.getInstance().twilioClient.getUsers().getAndSubscribeUser(member.getIdentity(),  new CallbackListener<User>(){
                        @Override
                        public void onSuccess(User user) {
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            subscribedMemberIdentities.remove(member.getIdentity());
                        }
                    });
                }
            });
        });
    }

    private void updateUnconsumedCount(Channel channel) {
        // The SDK delivers the count on its callback thread, so the database write is moved to a
        // background task.
        channel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long unconsumedCount) {
                AsyncTask.execute(() -> {
                    ChannelDao channelDao = MessengerDatabase.getInstance().channelDao();
                    channelDao.setUnconsumedMessageCount(channel.getSid(), unconsumedCount);
                });
            }
        });
    }
    
    /** ChatClientListener */

    @Override
    public void onAddedToChannelNotification(String channelSid) {
        Log.d(TAG,"onAddedToChannelNotification: " + channelSid);
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onChannelAdded(Channel sdkChannel) {
        Log.d(TAG, "Channel added: " + sdkChannel.getSid());
        // A channel that this device is creating carries a creatorGuid that already matches a
        // local row. Such a channel is skipped entirely: no listener is added and nothing is
        // inserted.
        AsyncTask.execute(() -> {
            Attributes attributes = sdkChannel.getAttributes();
            String creatorGuid = null;
            try {
                // If the key is missing, a JSONException is thrown and only printed, creatorGuid
                // stays null, and the channel is handled as a normal new channel.
                creatorGuid = attributes.getJSONObject().getString("creatorGuid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ChannelDao channelDao = MessengerDatabase.getInstance().channelDao();
            if (creatorGuid != null) {
                if (channelDao.getChannelByGuid(creatorGuid) != null) {
                    Log.d(TAG, "Ignoring channel we are creating: " + sdkChannel.getSid());
                    return;
                }
            }
            // The listener is added before the insert check, so a channel that already has a row
            // still delivers member and message events.
            sdkChannel.addListener(this);
            if (channelDao.getChannelBySid(sdkChannel.getSid()) == null) {
                ChannelEntity daoChannel = new ChannelEntity(sdkChannel);
                channelDao.insertChannel(daoChannel);
            }
        });
    }

    @Override
    public void onChannelDeleted(Channel sdkChannel) {
        Log.d(TAG, "Channel deleted: " + sdkChannel.getSid());
        AsyncTask.execute(() -> {
            ChannelDao channelDao = MessengerDatabase.getInstance().channelDao();
            ChannelEntity daoChannel = channelDao.getChannelBySid(sdkChannel.getSid());
            if (daoChannel != null) {
                channelDao.deleteChannel(daoChannel);
            }
        });
    }

    @Override
    public void onChannelInvited(Channel sdkChannel) {
        Log.d(TAG, "Channel invited: " + sdkChannel.getSid());
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onChannelJoined(Channel sdkChannel) {
        Log.d(TAG, "Channel joined: " + sdkChannel.getSid());
        // onChannelAdded schedules its own background task, so a joined channel is processed two
        // background hops after this callback.
        AsyncTask.execute(() -> {
            onChannelAdded(sdkChannel);
        });
    }

    @Override
    public void onChannelSynchronizationChange(Channel sdkChannel) {
        Log.d(TAG, "Channel synchronization change: " + sdkChannel.getSid() + " status: " + sdkChannel.getSynchronizationStatus());
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onChannelUpdated(Channel sdkChannel, Channel.UpdateReason reason) {
        Log.d(TAG, "Channel updated: " + sdkChannel.getSid() + " reason " + reason.name());
        // Only ATTRIBUTES updates reach the database. Every other reason is just logged.
        switch (reason) {
            case ATTRIBUTES:
                updateChannelAttributes(sdkChannel);
                break;
        }
    }

    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus status) {
        Log.d(TAG, "onClientSynchronization: " + status.name());
        if (TwilioManager.getInstance().twilioClient == null) {
            return;
        }

        // The latest status is stored on TwilioManager only while a client exists, because the
        // null check above returns first.
        TwilioManager.getInstance().synchronizationStatus = status;
        switch (status) {
            case CHANNELS_COMPLETED:
                AsyncTask.execute(() -> {
                    // Save runs before prune, which runs before listener registration. The db
                    // holds exactly the subscribed channels before any per-channel sync can write
                    // to them.
                    List<Channel> sdkChannels = TwilioManager.getInstance().twilioClient.getChannels().getSubscribedChannels();
                    saveChannels(sdkChannels);
                    pruneChannels(sdkChannels);
                    sdkChannels.forEach(sdkChannel -> sdkChannel.addListener(this));
                    sdkChannels.forEach(sdkChannel -> {
                        // Channels already at ALL are processed right away rather than waiting for
                        // a later onSynchronizationChanged call for them.
                        if (sdkChannel.getSynchronizationStatus().equals(Channel.SynchronizationStatus.ALL)) {
                            onSynchronizationChanged(sdkChannel);
                        }
                    });
                });
                break;
            case COMPLETED:
                TwilioManager.getInstance().updateUserIdentity();
                break;
        }
        // The activity hears about every status after this handler's own work for that status has
        // been scheduled.
        if (currentMessagingActivity != null) {
            currentMessagingActivity.handleSynchronizationStatus(status);
        }
    }

    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState state) {
        Log.d(TAG, "onConnectionStateChange: " + state.name());
        if (currentMessagingActivity != null) {
            currentMessagingActivity.handleConnectionState(state);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        Log.d(TAG, "Error: " + errorInfo.getCode() + " message: " + errorInfo.getMessage());
        // Every client error is shown to the user with its message; the code is only logged.
        TwilioManager.getInstance().showErrorDialog(errorInfo.getMessage());
    }

    // ***** Notifications

    @Override
    public void onInvitedToChannelNotification(String channelSid) {
        Log.d(TAG,"onInvitedToChannelNotification: " + channelSid);
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onNewMessageNotification(String channelSid, String messageSid, long messageIndex) {
        Log.d(TAG, "NonNewMessageNotification: " + messageSid);
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {
        Log.d(TAG, "onNotificationFailed: " + errorInfo.getMessage());
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onNotificationSubscribed() {
        Log.d(TAG, "onNotificationSubscribed");
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onRemovedFromChannelNotification(String channelSid) {
        Log.d(TAG, "onRemovedFromChannelNotification: " + channelSid);
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onSynchronizationChanged(Channel sdkChannel) {
        Log.d(TAG, "onSynchronizationChanged(Channel " + sdkChannel.getSid() + ", SynchronizationStatus " + sdkChannel.getSynchronizationStatus() + ")");
        // ALL triggers the full per-channel sync: members, attributes, unread count and recent
        // messages. METADATA refreshes only attributes, and any other status does nothing.
        switch (sdkChannel.getSynchronizationStatus()) {
            case ALL:
                subscribeToMembers(sdkChannel);
                updateChannelAttributes(sdkChannel);
                updateUnconsumedCount(sdkChannel);
                AsyncTask.execute(() -> new MessageDownloadFunctions().syncRecentMessages(sdkChannel));
                break;
            case METADATA:
                updateChannelAttributes(sdkChannel);
        }
    }


    @Override
    public void onTokenAboutToExpire() {
        Log.d(TAG, "onTokenAboutToExpire");
        if (TwilioManager.getInstance().twilioClient == null) {
            return;
        }
        // Requests a fresh token for the current identity. On success it is handed to the client,
        // and on failure a localized error dialog shows the reason.
        TwilioManager.getInstance().requestAuthToken(TwilioManager.getInstance().getIdentity(), new AsyncResponse.Listener<String>() {
            @Override
            public void onError(AsyncError error) {
                Log.e(TAG, "onTokenAboutToExpire: onErrorResponse: " + error.getMessage());
                TwilioManager.getInstance()
                        .showErrorDialog(localizer.getString(R.string.unable_renew_client_token) + ": " + error.getMessage());
            }

            @Override
            public void onSuccess(String token) {
                Log.d(TAG, "onTokenAboutToExpire: got new token");
                TwilioManager.getInstance().twilioClient.updateToken(token, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onTokenAboutToExpire: onSuccess");
                    }
                });
            }
        });
    }

    @Override
    public void onTokenExpired() {
        // Renewal after expiry goes through the same request-and-update path as the early warning.
        onTokenAboutToExpire();
    }

    @Override
    public void onTypingEnded(Channel channel, Member member) {
        // Typing events are passed on as channel sid and member identity, and are dropped while no
        // activity is attached.
        if (currentMessagingActivity == null) {
            return;
        }
        currentMessagingActivity.onTypingEnded(channel.getSid(), member.getIdentity());
    }

    @Override
    public void onTypingStarted(Channel channel, Member member) {
        if (currentMessagingActivity == null) {
            return;
        }
        currentMessagingActivity.onTypingStarted(channel.getSid(), member.getIdentity());
    }

    @Override
    public void onUserSubscribed(User user) {
        Log.d(TAG, "User subscribed: " + user.getFriendlyName() + " " + user.getIdentity() + " " + (user.isOnline() ? "online" : "offline"));
        // Subscribed users are queued from a background task, while onUserUpdated queues directly
        // on the callback thread.
        AsyncTask.execute(()-> {
            queueUserUpdate(user);
        });
    }

    @Override
    public void onUserUnsubscribed(User user) {
        Log.d(TAG, "UserContainer unsubscribed: " + user.getIdentity());
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason reason) {
        Log.d(TAG, "User updated: " + user.getFriendlyName() + " " + user.getIdentity() + " " + (user.isOnline() ? "online" : "offline"));
        // Every user update is queued whatever the reason, including changes to online state.
        queueUserUpdate(user);
    }


    /**
     * Channel listeners -- members and messages are written to the local db
     */

    @Override
    public void onMemberAdded(Member member) {
        AsyncTask.execute(() ->{
            ChannelDao channelDao = MessengerDatabase.getInstance().channelDao();
            channelDao.addMember(member);
        });
    }

    @Override
    public void onMemberDeleted(Member member) {
        AsyncTask.execute(() -> MessengerDatabase.getInstance().channelDao().removeMember(member));
    }

    @Override
    public void onMemberUpdated(Member member, Member.UpdateReason reason) {
        // Only changes to a member's last consumed message index are stored; every other reason is
        // ignored.
        switch (reason) {
            case LAST_CONSUMED_MESSAGE_INDEX:
                AsyncTask.execute(() -> MessengerDatabase.getInstance().channelDao().updateConsumption(member));
                break;
        }
    }

    @Override
    public void onMessageAdded(Message message) {
        Log.d(TAG, "onMessageAdded " + message.getSid());
        AsyncTask.execute(()-> {
            MessageDao messageDao = MessengerDatabase.getInstance().messageDao();
            boolean processed = false;
            JSONObject data = message.getAttributes().getJSONObject();
            // A placeholderId in the attributes marks a server copy of a message this device
            // already stored locally as a placeholder.
            if (data != null && message.getAttributes().getJSONObject().has("placeholderId")) {
                try {
                    MessageEntity placeHolderEntity = messageDao.getMessageByPlaceholderId(message.getAttributes().getJSONObject().getString("placeholderId"));
                    // The placeholder row is updated in place, so the message does not appear
                    // twice. Because it came from this device, the channel's unread count is set
                    // to 0.
                    if (placeHolderEntity != null) {
                        placeHolderEntity.updateFromMessage(message);
                        messageDao.updateMessages(placeHolderEntity);
                        processed = true;
                        // Reset unread count to 0
                        MessengerDatabase.getInstance().channelDao().setUnconsumedMessageCount(message.getChannelSid(), 0L);
                    }
                } catch (JSONException e) {
                    // A bad attribute leaves processed false, so the message falls through and is
                    // saved as a new one. The same happens when no placeholder row matches.
                    e.printStackTrace();
                }
            }
            if (!processed) {
                messageDao.saveMessage(message);
                // update unread messages
                if (Objects.equals(message.getAuthor(), TwilioManager.getInstance().getIdentity())) {
                    // If it was from us, reset unread count to 0
                    MessengerDatabase.getInstance().channelDao().setUnconsumedMessageCount(message.getChannelSid(), 0L);
                } else {
                    // Otherwise refresh the unread count
                    MessengerDatabase.getInstance().channelDao().incrementUnconsumedCount(message.getChannelSid());
                }
            }
        });
    }

    @Override
    public void onMessageDeleted(Message message) {
        Log.d(TAG, "onMessageDeleted");
        Log.d(TAG, "*** Unimplemented ***");
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason reason) {
        Log.d(TAG, "onMessageUpdated");
        Log.d(TAG, "*** Unimplemented ***");
    }


    // ********* BaseMessagingActivity ********* //

    void setCurrentMessagingActivity(BaseMessagingActivity activity) {
        // Pass null to detach. All forwarding methods then skip the activity.
        this.currentMessagingActivity = activity;
    }
}
