/*
 * Drives ConversationsListActivity under Robolectric against chat clients made through the shared
 * test support. It checks the title, the progress text, row contents, ordering and live updates,
 * then row taps, long-press deletion, the floating buttons and the menu. The rows helper lays the
 * RecyclerView out at a fixed size and reduces each row to five strings, so tests compare whole
 * rows as text. The row helper finds one child by its title so it can be clicked. Channel joins,
 * messages and deletions reach the list asynchronously through the local database, which is why
 * the checks poll with waitFor.
 */
package com.obbetix.messenger.android.messaging;

import static com.obbetix.messenger.android.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.InvalidationTracker;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.dealer.DealerListActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.SettingsActivity;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 11: the conversation list of the stored session.
 */
public class ConversationsListTest extends AppTestCase {

    @Test
    public void listsTheChannelsNewestFirst() throws Exception {
        customer();
        ChatClient dan = client("du-dan");
        dan.getUsers().getMyUser().setFriendlyName("Dan Sales", DONE);
        // Only create runs here, so the assertions below see the state before the client connects:
        // the Connecting title suffix, the visible progress bar and the connecting text.
        ActivityController<ConversationsListActivity> controller = Robolectric.buildActivity(ConversationsListActivity.class).create();
        ConversationsListActivity list = controller.get();
        assertEquals("Conversations - Connecting", list.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Connecting...", text(list.findViewById(R.id.progressMessage)));
        controller.start().resume().visible();
        // the stored (empty) list may show before the client connects
        waitFor("connected and empty", () -> "Conversations".equals(list.getSupportActionBar().getTitle())
                && "No messages yet. Tap New to start a conversation.".equals(text(list.findViewById(R.id.progressMessage))));
        // Once connected with no channels, the progress bar is hidden while its message view keeps
        // the empty-list hint.
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());

        Channel valley = channel(dan, new JSONObject().put("dealerName", "Valley Auto"), "du-dan", "cust-jo");
        ChatClient ben = client("du-ben");
        ben.getUsers().getMyUser().setFriendlyName("Ben Counter", DONE);
        Channel harbour = channel(ben, new JSONObject().put("dealerName", "Harbour Motors"), "du-ben", "cust-jo");
        // This wait lets both channels reach the local database with no unread messages before any
        // message is sent, so the counts checked below start from zero.
        waitFor("joined", () -> count("select count(*) from channelentity where unconsumedMessageCount = 0") == 2);
        send(valley, "Hello Jo");
        send(valley, "Parts are in");
        send(harbour, "Your filter");
        // Shutting this dealer's client down is what turns the last column of its row to offline,
        // while the other row stays online.
        ben.shutdown();
        // The row with the newest message comes first, so the channel with a single later message
        // sits above the one with two. The unread column counts messages not yet consumed, here 1
        // and 2.
        waitFor("rows", () -> rows(list).toString().equals("[[Harbour Motors, Ben Counter, Your filter, 1, offline], "
                + "[Valley Auto, Dan Sales, Parts are in, 2, online]]"));
        send(valley, "Anything else?");
        // One more message raises that row's unread count from 2 to 3 and moves it back to the
        // top.
        waitFor("resorted", () -> rows(list).get(0).toString().equals("[Valley Auto, Dan Sales, Anything else?, 3, online]"));

        // leaving the list and coming back keeps one subscription to the stored channels, still live
        controller.pause().resume().pause().resume();
        // Room keeps its observers in this private field. Reading it by reflection counts the
        // subscriptions left after the pause and resume cycles, which must not pile up with each
        // resume.
        Field observers = InvalidationTracker.class.getDeclaredField("mObserverMap");
        observers.setAccessible(true);
        SafeIterableMap<?, ?> subscriptions = (SafeIterableMap<?, ?>) observers.get(MessengerDatabase.getInstance().getInvalidationTracker());
        waitFor("one subscription", () -> subscriptions.size() == 1);
        send(valley, "Still there?");
        // A message sent after the cycles still reaches the list, so the one remaining
        // subscription is live; the count goes from 3 to 4.
        waitFor("updated", () -> rows(list).get(0).toString().equals("[Valley Auto, Dan Sales, Still there?, 4, online]"));
    }

    @Test
    public void rowsButtonsAndMenu() throws Exception {
        customer();
        Channel valley = channel(client("du-dan"), new JSONObject().put("dealerName", "Valley Auto"), "du-dan", "cust-jo");
        send(valley, "Hello Jo");
        // Stores a channel with no sid. It shows as a row titled Conversation beside the remote
        // one, hence the two rows awaited below.
        ChannelEntity creating = stored(null);
        // setup runs the whole create, start, resume and visible cycle at once.
        ConversationsListActivity list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        waitFor("rows", () -> rows(list).size() == 2);

        // a tap opens the conversation
        row(list, "Valley Auto").performClick();
        Intent conversation = shadowOf(list).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        // The intent carries the channel's local guid, looked up from the stored row by its sid,
        // not the Twilio sid itself.
        assertEquals(db(database -> database.channelDao().getChannelBySid(valley.getSid()).guid), conversation.getStringExtra(ConversationActivity.CHANNEL_GUID));

        // a long press deletes: a channel without a sid locally, one with a sid by removing every member
        row(list, "Conversation").performLongClick();
        // Deletion happens only after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted locally", () -> rows(list).size() == 1 && count("select count(*) from channelentity where guid = ?", creating.guid) == 0);
        row(list, "Valley Auto").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // For a channel with a sid, success is seen on the server side as an empty member list, as
        // well as in the row leaving.
        waitFor("deleted", () -> rows(list).isEmpty() && valley.getMembers().getMembersList().isEmpty());

        // compose, scan (after the camera permission) and settings
        list.findViewById(R.id.floating_new_message_button).performClick();
        assertEquals(DealerListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.floating_scan_barcode_button).performClick();
        // Without the camera permission, the first tap asks for it instead of opening the scanner.
        // Robolectric records the request as a started intent with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(list).getNextStartedActivity().getAction());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(list).getLastRequestedPermission().requestedPermissions);
        list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The granted result must be delivered by hand; granting the permission alone does not
        // open the scanner.
        list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // With the permission already held, a second tap opens the scanner directly without
        // asking.
        list.findViewById(R.id.floating_scan_barcode_button).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads only children that are already laid out, so it relies on an earlier rows call having
     * measured the list. It throws with the current rows listed when no title matches.
     */
    private static View row(ConversationsListActivity list, String title) {
        RecyclerView view = list.findViewById(R.id.dialogsList);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (text(view.getChildAt(i).findViewById(R.id.dialogName)).equals(title)) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(list));
    }

    /** Each row's title, participants, last message, unread count and online state. */
    public static List<List<String>> rows(ConversationsListActivity list) {
        RecyclerView view = list.findViewById(R.id.dialogsList);
        // Without an explicit measure and layout at a fixed size, the RecyclerView has no children
        // to read. Only rows that fit in the 1920-pixel height are returned.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int id : new int[] {R.id.dialogName, R.id.dialogParticipants, R.id.dialogLastMessage, R.id.dialogUnreadBubble}) {
                // A hidden view is recorded as "-". For example, a row with no unread bubble reads
                // "-" in its fourth place.
                texts.add(row.findViewById(id).getVisibility() == View.VISIBLE ? text(row.findViewById(id)) : "-");
            }
            // The online bubble is read by its visibility and mapped to a word, not read as text.
            texts.add(row.findViewById(R.id.dialogOnlineBubble).getVisibility() == View.VISIBLE ? "online" : "offline");
            rows.add(texts);
        }
        return rows;
    }

    private static String text(View view) {
        // Every view passed here must be a TextView, or the cast fails.
        return ((TextView) view).getText().toString();
    }
}
