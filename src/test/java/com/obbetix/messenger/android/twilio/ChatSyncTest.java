/*
 * Checks that the chat client of the stored session is mirrored into the Room database. A
 * dealer-side ChatClient made with the ChatTestSupport helpers sets up channels and sends
 * messages, and the app connects through ConversationsListActivity and TwilioManager. The tests
 * poll the tables with count until they match. Every test first stores a customer session. Rows
 * that the sync should prune must be stored before connect, which waits for the sync and its
 * background work. Private fields of ChatClient and User are read by reflection to see the token
 * expiry and the own user's attributes.
 */
package com.obbetix.messenger.android.twilio;

import static com.obbetix.messenger.android.ChatTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.messaging.ConversationsListActivity;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.functions.MessageSendingFunctions;
import com.twilio.chat.Attributes;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.User;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 18: the chat client of the stored session mirrored into the Room database, kept up to date,
 * its token renewed and its errors shown.
 */
public class ChatSyncTest extends AppTestCase {
    @Test
    public void syncMirrorsTheServerIntoTheDatabase() throws Exception {
        // The server side is prepared before the app connects, so these rows arrive through the
        // initial sync and not through live events.
        customer();
        ChatClient dan = client("du-dan");
        dan.getUsers().getMyUser().setFriendlyName("Dan Sales", DONE);
        Channel channel = channel(dan, new JSONObject().put("dealerName", "Valley Auto"), "du-dan", "cust-jo");
        send(channel, "Hello Jo");
        send(channel, "Parts are in");
        // Two local channels are stored: one with a sid the server does not have, and one with no
        // sid yet.
        ChannelEntity gone = stored("CHgone");
        ChannelEntity creating = stored(null);

        connect();
        // Two messages, both members, the dealer's friendly name, an unread count of 2 and the
        // channel attribute must all be present before the pruning is checked.
        waitFor("sync", () -> count("select count(*) from messageentity") == 2
                && count("select count(*) from memberentity") == 2
                && count("select count(*) from userentity where name = 'Dan Sales'") == 1
                && count("select count(*) from channelentity where sid = ? and unconsumedMessageCount = 2", channel.getSid()) == 1
                && count("select count(*) from channelattribute where name = 'dealerName' and value = 'Valley Auto'") == 1);
        // a channel gone from the server is pruned; one still being created (no sid) stays
        assertEquals(0, count("select count(*) from channelentity where guid = ?", gone.guid));
        assertEquals(1, count("select count(*) from channelentity where guid = ?", creating.guid));
        // once synchronized, the own user's name and attributes are set from the session
        User jo = TwilioManager.getInstance().twilioClient.getUsers().getMyUser();
        waitFor("own name", () -> "Jo Wrench".equals(jo.getFriendlyName()));
        // The own user's attributes are read from User's private field by reflection.
        Field attributes = User.class.getDeclaredField("attributes");
        attributes.setAccessible(true);
        JSONObject own = ((Attributes) attributes.get(jo)).getJSONObject();
        // The session's shop name and the user type SHOP are written into the own user's
        // attributes.
        assertEquals("Jo's Garage/SHOP", own.getString("shopName") + "/" + own.getString("userType"));
        // channels deleted on the server are deleted here by their sids
        db(database -> {
            database.channelDao().deleteChannels(List.of(channel.getSid()));
            return null;
        });
        assertEquals(0, count("select count(*) from channelentity where sid = ?", channel.getSid()));
    }

    @Test
    public void liveEventsKeepTheDatabaseUpToDate() throws Exception {
        customer();
        ChatClient dan = client("du-dan");
        // a channel that the app is creating stays when the server has none, and is not inserted
        // again when it arrives (its guid as creatorGuid)
        ChannelEntity creating = stored(null);
        connect();
        // The dealer's channel carries the local row's guid as creatorGuid, so the app matches it
        // to that row, and no row is ever stored under this channel's sid.
        Channel mine = channel(dan, new JSONObject().put("creatorGuid", creating.guid), "du-dan", "cust-jo");
        // a channel added and joined is stored once; another's messages raise the unread count
        Channel channel = channel(dan, new JSONObject().put("dealerName", "Valley Auto"), "du-dan", "cust-jo", "du-ben");
        waitFor("joined", () -> count("select count(*) from channelentity where sid = ? and unconsumedMessageCount = 0", channel.getSid()) == 1
                && count("select count(*) from memberentity") == 3);
        send(channel, "Hello Jo");
        send(channel, "Parts are in");
        waitFor("unread", () -> count("select count(*) from channelentity where sid = ? and unconsumedMessageCount = 2", channel.getSid()) == 1
                && count("select count(*) from messageentity") == 2);
        assertEquals(0, count("select count(*) from channelentity where sid = ?", mine.getSid()));
        // The guid is read once because later checks, including the attribute table's channelGuid,
        // go by it.
        String guid = db(database -> database.channelDao().getChannelBySid(channel.getSid()).guid);

        // attributes, a member's consumption, a removed member
        channel.setAttributes(new Attributes(new JSONObject().put("dealerName", "Valley Auto Parts")), DONE);
        // Marking all messages consumed on the dealer's side appears as lastConsumedMessageIndex 1
        // on the dealer's member row, which is the index of the second message.
        channel.getMessages().setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long unconsumed) {
            }
        });
        // The check below expects the member at position 2 to be du-ben, the third identity passed
        // to channel.
        channel.getMembers().remove(channel.getMembers().getMembersList().get(2), DONE);
        waitFor("updates", () -> count("select count(*) from channelattribute where channelGuid = ? and value = 'Valley Auto Parts'", guid) == 1
                && count("select count(*) from memberentity where identity = 'du-dan' and lastConsumedMessageIndex = 1") == 1
                && count("select count(*) from memberentity where identity = 'du-ben'") == 0);

        // the own message resets the count, another's raises it, a sent placeholder is replaced
        send(TwilioManager.getInstance().findChannelBySid(channel.getSid()), "Thanks");
        waitFor("own", () -> count("select count(*) from channelentity where guid = ? and unconsumedMessageCount = 0", guid) == 1);
        send(channel, "Anything else?");
        waitFor("unread", () -> count("select count(*) from channelentity where guid = ? and unconsumedMessageCount = 1", guid) == 1);
        // The placeholder row has its guid equal to placeholderId and no sid. Sending it must fill
        // in the sid and index 4 on the same row, making it the fifth message after indices 0 to
        // 3.
        MessageEntity placeholder = new MessageEntity();
        placeholder.guid = placeholder.placeholderId = UUID.randomUUID().toString();
        placeholder.channelGuid = guid;
        placeholder.authorIdentity = "cust-jo";
        placeholder.body = "No, thanks";
        db(database -> {
            database.messageDao().insertMessageEntities(placeholder);
            new MessageSendingFunctions().sendMessage(placeholder.guid);
            return null;
        });
        waitFor("placeholder replaced", () -> count("select count(*) from messageentity where guid = ? and sid is not null and `index` = 4", placeholder.guid) == 1
                && count("select count(*) from channelentity where guid = ? and unconsumedMessageCount = 0", guid) == 1);
        // Five rows in all shows that the placeholder was updated rather than joined by a second
        // row.
        assertEquals(5, count("select count(*) from messageentity"));

        // the own user leaving deletes the channel
        channel.getMembers().remove(channel.getMembers().getMembersList().get(1), DONE);
        waitFor("left", () -> count("select count(*) from channelentity where guid = ?", guid) == 0);
    }

    @Test
    public void aTokenAboutToExpireIsRenewed() throws Exception {
        customer();
        connect();
        // The token expiry is read from ChatClient's private field by reflection, both before and
        // after the clock moves.
        ChatClient client = TwilioManager.getInstance().twilioClient;
        Field expires = ChatClient.class.getDeclaredField("expires");
        expires.setAccessible(true);
        long first = expires.getLong(client);
        // Idling the main looper moves Robolectric's clock forward, and the wait passes once
        // expires has grown past its first value.
        ShadowLooper.idleMainLooper(57, TimeUnit.MINUTES);
        waitFor("renewed", () -> {
            try {
                return expires.getLong(client) > first;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void errorsShowADialogWhoseOkReconnects() {
        ConsumerAuthSessionData session = customer();
        String token = session.getAccessToken();
        // The stored token is swapped for one the backend rejects so that connecting fails with
        // the identity-token dialog. The good token is restored before OK is pressed, and OK then
        // connects.
        session.setAccessToken("unknown");
        session.saveToPreferences(app());
        Robolectric.buildActivity(ConversationsListActivity.class).setup();
        AlertDialog dialog = dialog("Unable to retrieve the identity token");
        session.setAccessToken(token);
        session.saveToPreferences(app());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("connected", () -> TwilioManager.getInstance().isConnected());

        // while connected, OK keeps the client; once it is disconnected, OK makes a new one
        ChatClient first = TwilioManager.getInstance().twilioClient;
        // The error is fed straight to a new TwilioEventHandler. The client is still connected, so
        // OK keeps the client held in first.
        new TwilioEventHandler().onError(new ErrorInfo(1, "Service busy"));
        dialog("Service busy").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After shutdown the client is disconnected, so OK on the next error builds a new client,
        // and the check compares it with first by identity.
        first.shutdown();
        new TwilioEventHandler().onError(new ErrorInfo(2, "Connection lost"));
        dialog("Connection lost").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("reconnected", () -> TwilioManager.getInstance().isConnected() && TwilioManager.getInstance().twilioClient != first);
    }

    private static void connect() {
        // Building the conversation list is what starts the chat client for the stored session.
        Robolectric.buildActivity(ConversationsListActivity.class).setup();
        waitFor("sync", () -> TwilioManager.getInstance().getSynchronizationStatus() == ChatClient.SynchronizationStatus.COMPLETED);
        // the channels stored and pruned at sync, before the test makes more
        finishBackgroundWork();
    }

    private static AlertDialog dialog(String message) {
        // Waits until the latest dialog is showing and its message contains the text. contains is
        // used because the shown message may hold more than the expected words. The dialog is
        // returned as an AlertDialog so its buttons can be clicked.
        waitFor("dialog " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(message));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
