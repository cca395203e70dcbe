/*
 * Plays a full conversation: the customer session is stored, two dealer-side chat clients post 19
 * messages, and ConversationActivity is opened from the conversation list. The test then checks
 * paging, ordering by date, read marks, the typing indicator, flagging, barcode scanning and the
 * prepared message, all against the live chat channel and the Room database. rows() reads only the
 * laid-out rows from the newest up and skips hidden views, so a missing time shows as a shorter
 * row. The static fixture methods are shared with the gallery and image tests.
 */
package com.obbetix.messenger.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.ChatTestSupport;
import com.obbetix.messenger.android.barcode.BarcodeSender;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Member;
import com.twilio.chat.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 14: a conversation between Jo (the app's user) and a dealer played by a second chat client.
 */
public class ConversationTest extends AppTestCase {

    private static final String VIN = "WVWZZZ1JZXW000001";

    @Test
    public void conversation() throws Exception {
        logInJo();
        ChatClient anna = chatClient("du-anna", "Anna Parts");
        ChatClient ben = chatClient("du-ben", "Ben Counter");
        // du-anna's client makes the channel with both dealer users and the customer as members.
        Channel channel = channel(anna, "du-anna", "du-ben", "cust-jo");
        for (int i = 1; i <= 17; i++) {
            send(channel, "Part " + i);
        }
        // Seventeen parts, the VIN card and a final text make 19 messages, indices 0 to 18.
        send(channel, ChatKitMessage.CONTENT_TYPE_VIN_PREFIX + "{\"vin\":\"" + VIN + "\",\"manufacturer\":\"Volkswagen\"}", "Anything else?");
        ConversationActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.messagesList);

        // The last page, newest at the bottom; a message followed by the same author's within
        // five minutes hides its time; the VIN comes as a card.
        waitFor("the last page", () -> rows(activity).size() > 2 && rows(activity).get(0).get(0).equals("Anything else?"));
        // The first load holds the 15 newest of the 19.
        assertEquals(15, list.getAdapter().getItemCount());
        // The newest row shows its body and its time.
        assertEquals(2, rows(activity).get(0).size());
        assertEquals(Arrays.asList(VIN, "Volkswagen"), rows(activity).get(1));
        // Part 17 shows no time because the next message from the same author follows within five
        // minutes.
        assertEquals(Arrays.asList("Part 17"), rows(activity).get(2));
        assertEquals("Harbour Motors", activity.getSupportActionBar().getTitle());
        // The channel is marked read.
        waitFor("read mark", () -> Long.valueOf(18).equals(member(channel, "cust-jo").getLastConsumedMessageIndex()));

        // A message dated anew moves up just below its newer neighbour.
        ChatTestSupport.db(database -> {
            MessageEntity part15 = database.messageDao().getMessageEntity(guid(database, "Part 15"));
            // Part 17's date plus 1 ms puts Part 15 just after Part 17. The 5 ms pause in send
            // keeps the VIN message later still, so Part 15 lands at row 2.
            part15.date = new Date(database.messageDao().getMessageEntity(guid(database, "Part 17")).date.getTime() + 1);
            database.messageDao().updateMessages(part15);
            return null;
        });
        waitFor("moved", () -> rows(activity).get(2).get(0).equals("Part 15") && rows(activity).get(3).get(0).equals("Part 17"));

        // Earlier messages come at the top, in order.
        list.scrollToPosition(14);
        // Scrolling to the oldest loaded row loads the remaining 4, giving 19.
        waitFor("earlier messages", () -> list.getAdapter().getItemCount() == 19);
        list.scrollToPosition(18);
        waitFor("the first message at the top", () -> rows(activity).size() > 1
                && rows(activity).get(rows(activity).size() - 1).equals(Arrays.asList("Part 1"))
                && rows(activity).get(rows(activity).size() - 2).equals(Arrays.asList("Part 2")));
        list.scrollToPosition(0);

        // Sent text replaces its placeholder; the others' reading shows under it.
        EditText input = activity.findViewById(R.id.messageInput);
        input.setText("Brake pads, please");
        activity.findViewById(R.id.sendButton).performClick();
        // The input is cleared as soon as send is pressed, before the message reaches the server.
        assertEquals("", input.getText().toString());
        // The message is done when the chat channel reaches index 19 and the newest row's second
        // text no longer starts with "Sending".
        waitFor("sent", () -> channel.getLastMessageIndex() == 19 && rows(activity).get(0).get(0).equals("Brake pads, please")
                && !rows(activity).get(0).get(1).startsWith("Sending"));
        Message sent = lastMessage(channel);
        assertEquals("Brake pads, please", sent.getMessageBody());
        // The placeholderId attribute links the sent message to the placeholder it replaces.
        assertTrue(sent.getAttributes().getJSONObject().has("placeholderId"));
        assertEquals(20, list.getAdapter().getItemCount());
        String time = rows(activity).get(0).get(1);
        // du-ben's client marks everything consumed, so the row's time gains that member's name.
        ben.getChannels().getSubscribedChannels().get(0).getMessages().setAllMessagesConsumedWithResult(count());
        waitFor("read by Ben", () -> rows(activity).get(0).get(1).equals(time + " Read by Ben Counter"));
        channel.getMessages().setAllMessagesConsumedWithResult(count());
        // Once du-anna's client has read it too, every other member has, and the text becomes just
        // "Read".
        waitFor("read by all", () -> rows(activity).get(0).get(1).equals(time + " Read"));

        // The other side typing, until five seconds after.
        TextView typing = activity.findViewById(R.id.typingIndicator);
        channel.typing();
        waitFor("typing", () -> typing.getVisibility() == View.VISIBLE);
        assertEquals("Typing: Anna Parts", typing.getText().toString());
        // Moving the main looper on by five seconds lets the indicator's timeout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, typing.getVisibility());

        // Flag and unflag, here and on the chat channel.
        shadowOf(activity).clickMenuItem(R.id.action_flag);
        // The flag is stored on the chat channel under an attribute named for the customer's
        // identity, and the title gains a prefix.
        waitFor("flagged", () -> "YES".equals(channel.getAttributes().getJSONObject().optString("flagged-cust-jo"))
                && activity.getSupportActionBar().getTitle().toString().equals("\uD83C\uDFF4 Harbour Motors"));
        shadowOf(activity).clickMenuItem(R.id.action_flag);
        waitFor("unflagged", () -> "NO".equals(channel.getAttributes().getJSONObject().optString("flagged-cust-jo"))
                && activity.getSupportActionBar().getTitle().toString().equals("Harbour Motors"));

        // A scanned barcode goes into the input, after the camera permission is granted.
        input.setText("Parts for");
        activity.findViewById(R.id.scanButton).performClick();
        // The first scan asks for the camera permission and does not start the scanner yet.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by hand with the request code BarcodeSender uses, and only then
        // is the scanner started for a result.
        activity.onRequestPermissionsResult(BarcodeSender.PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", VIN));
        // The scanned code is appended after a space to the text already typed.
        assertEquals("Parts for " + VIN, input.getText().toString());
        activity.findViewById(R.id.scanButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan leaves the input alone and shows a toast.
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        // The prepared message waits in the input.
        Intent prepared = new Intent(activity.getIntent()).putExtra(BaseMessagingActivity.CONVERSATION_PREPARED_MESSAGE, "Part 4521-880");
        // A copy of the open conversation's intent with the extra added opens a new activity with
        // the text already in its input.
        EditText preparedInput = Robolectric.buildActivity(ConversationActivity.class, prepared).setup().get().findViewById(R.id.messageInput);
        assertEquals("Part 4521-880", preparedInput.getText().toString());
    }

    // Fixture, shared by the gallery and image tests

    /** Stores Jo's session with an access token got as the app gets it: an SMS code, then login. */
    public static void logInJo() {
        // Uses the same SMS-code login as the dealer list tests.
        ChatTestSupport.customer();
    }

    /** The other side: a connected chat client of that identity and name. */
    public static ChatClient chatClient(String identity, String name) {
        ChatClient client = ChatTestSupport.client(identity);
        // The friendly name is what the conversation shows for typing and read marks.
        client.getUsers().getMyUser().setFriendlyName(name, ChatTestSupport.DONE);
        return client;
    }

    /** A dealer channel made by the client, with these members. */
    public static Channel channel(ChatClient client, String... members) throws Exception {
        // The channel attributes carry the dealer name that the conversation uses as its title.
        Channel channel = ChatTestSupport.channel(client, new JSONObject().put("dealerName", "Harbour Motors"), members);
        // Waits for every member, since ChatTestSupport.channel does not wait for the members it
        // adds.
        waitFor("members", () -> channel.getMembers().getMembersList().size() == members.length);
        return channel;
    }

    public static void send(Channel channel, String... bodies) {
        for (String body : bodies) {
            // Each body is sent and confirmed before the next, so messages arrive in the given
            // order with different dates.
            ChatTestSupport.send(channel, body);
        }
    }

    /** Opens the conversation list, as the app does after login, and taps the one conversation. */
    public static ConversationActivity open() {
        ConversationsListActivity list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        RecyclerView dialogs = list.findViewById(R.id.dialogsList);
        // The list must show its first row before it can be tapped.
        waitFor("the conversation listed", () -> dialogs.findViewHolderForAdapterPosition(0) != null);
        dialogs.findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(list, ConversationActivity.class);
    }

    /** The texts of each message row laid out, from the bottom (newest) up. */
    public static List<List<String>> rows(ConversationActivity activity) {
        RecyclerView list = activity.findViewById(R.id.messagesList);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Rows that are not laid out have no holder and are left out, so the list is only the
            // visible window.
            if (holder != null) {
                List<String> texts = new ArrayList<>();
                collect(holder.itemView, texts);
                rows.add(texts);
            }
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and everything under them are skipped, which is why a hidden time makes a
        // row shorter.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String guid(MessengerDatabase database, String body) {
        // Reads the guid of the first stored message with this body.
        try (Cursor cursor = database.query("select guid from messageentity where body = ?", new Object[]{body})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static Member member(Channel channel, String identity) {
        // Fails with NoSuchElementException when no member has the identity.
        return channel.getMembers().getMembersList().stream().filter(m -> m.getIdentity().equals(identity)).findAny().get();
    }

    public static Message lastMessage(Channel channel) {
        Message[] last = new Message[1];
        // Asking for the last 1 message gives the newest one.
        channel.getMessages().getLastMessages(1, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> result) {
                last[0] = result.get(0);
            }
        });
        waitFor("last message", () -> last[0] != null);
        return last[0];
    }

    /**
     * A callback that ignores the new count; the tests look at the screen instead.
     */
    private static CallbackListener<Long> count() {
        return new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long result) {
            }
        };
    }
}
