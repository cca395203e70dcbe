/*
 * Keeps channel attributes in step between the local database and Twilio channels.
 * createTwilioChannel builds a private Twilio channel from a stored ChatKit channel's attributes.
 * Once Twilio returns the channel, a background task saves its sid, subscribes the manager's event
 * handler and adds the current user and every other member. flagChannel toggles a per-user flag
 * attribute by writing it to the database and then pushing the channel's whole attribute set to
 * Twilio. Both rely on the TwilioManager client, and the push is skipped when no matching
 * subscribed channel is found.
 */
package com.obbetix.messenger.android.twilio.functions;

import android.os.AsyncTask;
import android.util.Log;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.dao.ChannelDao;
import com.obbetix.messenger.android.data.entities.ChannelAttribute;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.twilio.chat.Attributes;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.StatusListener;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFunctions {
    private static final String TAG = "ChannelFunctions";

    /**
     * Builds a new attribute with a random UUID guid, linked to its channel by guid; the caller
     * stores it.
     */
    private ChannelAttribute createAttribute(ChannelEntity channelEntity, String name, String value) {
        ChannelAttribute attribute = new ChannelAttribute();
        attribute.guid = UUID.randomUUID().toString();
        attribute.channelGuid = channelEntity.guid;
        attribute.name = name;
        attribute.value = value;
        return attribute;
    }

    /**
     * Turns the list into one JSON object of name to value pairs, where a repeated name keeps its
     * last value. Returns null on JSONException so the caller skips the push.
     */
    private Attributes toTwilioAttributes(List<ChannelAttribute> attributes) {
        try {
            JSONObject json = new JSONObject();
            for(ChannelAttribute attribute : attributes) {
                json.put(attribute.name, attribute.value);
            }
            return new Attributes(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the DAO, so callers run it off the main thread. The attribute list is read again from
     * the DAO after the write, so a newly inserted flag is included in what Twilio receives.
     */
    private void storeFlagAttribute(ChatKitChannel channel, String name, String value) {
        ChannelAttribute attribute = channel.getAttributes().stream().filter(attr -> attr.name.equals(name)).findFirst().orElse(null);
        ChannelDao dao = MessengerDatabase.getInstance().channelDao();
        if(attribute == null) {
            dao.insertAttribute(createAttribute(channel.getChannelEntity(), name, value));
        } else {
            attribute.value = value;
            dao.updateAttribute(attribute);
        }
        Attributes twilioAttributes = toTwilioAttributes(dao.getAttributes(channel.getGuid()));
        if(twilioAttributes == null)
            return;
        Channel twilioChannel = TwilioManager.getInstance().findChannelBySid(channel.getSid());
        if(twilioChannel == null)
            return;
        twilioChannel.setAttributes(twilioAttributes, new StatusListener() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * This function creates a Twilio channel associated with a chatkit channel
     */
    public void createTwilioChannel(String channelGuid) {
        // The DAO read runs on the calling thread.
        ChannelDao dao = MessengerDatabase.getInstance().channelDao();
        ChatKitChannel chatKitChannel = dao.getChatKitChannel(channelGuid);
        JSONObject json = new JSONObject(chatKitChannel.getAttributeMap());

        try {
            // creatorGuid is set to the ChatKit channel's own guid, so the Twilio channel can be
            // matched to its local row.
            json.put("creatorGuid", channelGuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TwilioManager.getInstance()
                .getChannelBuilder()
                .withType(Channel.ChannelType.PRIVATE)
                .withAttributes(new Attributes(json))
                .build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel channel) {
                        Log.d(TAG, "Created twilio channel " + channel.getSid());
                        // The database update and the member additions run on a background task,
                        // not on the callback's thread.
                        AsyncTask.execute(() -> {
                            ChannelEntity channelEntity = dao.getChannelByGuid(channelGuid);
                            channelEntity.sid = channel.getSid();
                            dao.updateChannel(channelEntity);
                            // Let the twilio manager receive channel updates
                            TwilioManager.getInstance().addChannelListener(channel);
                            // Add the user to the channel
                            channel.getMembers().addByIdentity(TwilioManager.getInstance().getIdentity(), new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    Log.d(TAG, "Added member self to twilio channel " + channel.getSid());
                                }
                            });
                            // Add all other members to the channel
                            chatKitChannel.getOtherMembers().forEach(user -> {
                                channel.getMembers().addByIdentity(user.memberEntity.identity, new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        Log.d(TAG, "Added member " + user.memberEntity.identity + " to twilio channel " + channel.getSid());
                                    }
                                });
                            });
                        });
                    }
                });
    }

    public void flagChannel(ChatKitChannel channel) {
        // The key is per user, e.g. user id 42 gives "flagged-42". The value is the reverse of the
        // current state: YES when the channel is not flagged and NO when it is.
        String flagKey = "flagged-" + channel.getCurrentUser().getId();
        String flagValue = channel.isFlagged() ? "NO" : "YES";
        AsyncTask.execute(() -> storeFlagAttribute(channel, flagKey, flagValue));
    }
}
