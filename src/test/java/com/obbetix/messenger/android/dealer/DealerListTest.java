/*
 * Drives DealerListActivity as a customer and as a dealer user. The tests expand dealers and
 * teams, search, pick a recipient, and check which conversation opens, who its members are and
 * what is stored in the database. open() starts the list and waits until it has loaded and the
 * chat manager is connected. rows() and click() read and tap the list by its visible texts, and
 * opened() checks that a ConversationActivity was started and returns its channel guid.
 */
package com.obbetix.messenger.android.dealer;

import static com.obbetix.messenger.android.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.messaging.BaseMessagingActivity;
import com.obbetix.messenger.android.messaging.ConversationActivity;
import com.obbetix.messenger.android.messaging.ConversationsListActivity;
import com.obbetix.messenger.android.messaging.ConversationsListTest;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.video.DemoVideoActivity;
import com.twilio.chat.ChatClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 13: the dealer list, its search, and contacting a dealer, a team, one user or a customer.
 */
public class DealerListTest extends AppTestCase {

    @Test
    public void aWorkshopContactsAUserOfItsLinkedDealer() {
        // Stores the customer session before any activity starts, so the list loads that user's
        // dealers.
        customer();
        ConversationsListActivity list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        list.findViewById(R.id.floating_new_message_button).performClick();
        DealerListActivity dealers = next(list, DealerListActivity.class);
        // The first contact starts the demo video, checked here before anything else reads the
        // started activities.
        assertEquals(DemoVideoActivity.class.getName(), shadowOf(dealers).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Select dealer", dealers.getSupportActionBar().getTitle());
        // The list starts collapsed: only the section header and the one linked dealer.
        waitFor("dealers", () -> rows(dealers).equals(List.of("Dealers", "Harbour Motors")));

        // expand the dealer and a team of several users, contact one user
        click(dealers, "Harbour Motors");
        // Each click toggles a row. Here the dealer opens onto its two teams; below, the Parts
        // team opens onto an all-users entry and its two users.
        assertEquals(List.of("Dealers", "Harbour Motors", "Parts", "Service"), rows(dealers));
        click(dealers, "Parts");
        assertEquals(List.of("Dealers", "Harbour Motors", "Parts", "All users in this team", "Anna Parts", "Ben Counter", "Service"), rows(dealers));
        click(dealers, "Ben Counter");
        String guid = opened(dealers, null);
        // The new conversation's member table holds du-ben, written before the chat channel
        // exists.
        assertEquals(1, count("select count(*) from memberentity where channelGuid = ? and identity = 'du-ben'", guid));
        ChatClient ben = client("du-ben");
        // The row gets its sid only once the chat channel is made, and du-ben's client then has
        // exactly one subscribed channel.
        waitFor("the chat channel", () -> count("select count(*) from channelentity where guid = ? and sid is not null", guid) == 1
                && ben.getChannels().getSubscribedChannels().size() == 1);
        // the channel the app made shows the other member's name and presence once his client is connected
        ben.getUsers().getMyUser().setFriendlyName("Ben Counter", DONE);
        // The list row is compared as a whole: dealer, the friendly name just set, the empty and
        // "-" fields, then "online".
        waitFor("the member's name in the conversation list", () -> ConversationsListTest.rows(list).toString().equals("[[Harbour Motors, Ben Counter, , -, online]]"));

        // the same recipients again: the channel is found, not made again; the video only the first time
        DealerListActivity again = open(null);
        // open() has already consumed the first started activity, so this checks that nothing more
        // was started.
        assertNull(shadowOf(again).getNextStartedActivity());
        click(again, "Harbour Motors");
        click(again, "Parts");
        // The second click on Parts collapses it again, leaving the two team rows.
        click(again, "Parts");
        assertEquals(List.of("Dealers", "Harbour Motors", "Parts", "Service"), rows(again));
        click(again, "Parts");
        // Collapsing the dealer hides its teams as well.
        click(again, "Harbour Motors");
        assertEquals(List.of("Dealers", "Harbour Motors"), rows(again));
        click(again, "Harbour Motors");
        click(again, "Parts");
        click(again, "Ben Counter");
        // The same recipient leads to the same guid, and the single channel row shows that no
        // second channel was stored.
        assertEquals(guid, opened(again, null));
        assertEquals(1, count("select count(*) from channelentity"));
    }

    @Test
    public void searchTeamsAndDealersAndTheDealerLink() {
        customer();
        // The prepared text is passed on and must reach the conversation opened below.
        DealerListActivity dealers = open("Part 1177-020 Oil filter");
        SearchView search = dealers.findViewById(R.id.search_dealer);
        // The search view has to be expanded before a query can be set on it.
        search.setIconified(false);
        search.setQuery("V", false);
        // A one-letter query still shows the usual linked dealers rather than search results.
        waitFor("one letter: every linked dealer", () -> rows(dealers).equals(List.of("Dealers", "Harbour Motors")));
        search.setQuery("Valley", false);
        waitFor("found", () -> rows(dealers).equals(List.of("Dealers", "Valley Auto")));
        // Submitting a query with no match leaves only the header and shows the no-results
        // message.
        search.setQuery("Nowhere", true);
        waitFor("nothing found", () -> rows(dealers).equals(List.of("Dealers")));
        assertEquals("No results found.", ((TextView) dealers.findViewById(R.id.dealerListMessage)).getText().toString());

        // a dealer of one team that shops don't see is contacted as a whole, and linked after a search
        search.setQuery("Valley", true);
        waitFor("found", () -> rows(dealers).equals(List.of("Dealers", "Valley Auto")));
        click(dealers, "Valley Auto");
        // A dealer whose single team is hidden from shops is contacted as a whole; du-dan as a
        // member shows whom that reaches.
        String guid = opened(dealers, "Part 1177-020 Oil filter");
        assertEquals(1, count("select count(*) from memberentity where channelGuid = ? and identity = 'du-dan'", guid));
        DealerListActivity linked = open(null);
        // After that contact the found dealer is listed as linked without a search, after the
        // first one.
        waitFor("linked", () -> rows(linked).equals(List.of("Dealers", "Harbour Motors", "Valley Auto")));

        // a team of one user is contacted as a team
        click(linked, "Harbour Motors");
        click(linked, "Service");
        guid = opened(linked, null);
        // Picking a team with one user makes a channel whose member is that user, du-cara.
        assertEquals(1, count("select count(*) from memberentity where channelGuid = ? and identity = 'du-cara'", guid));
    }

    @Test
    public void aDealerSelectedByACodeIsOpened() {
        customer();
        // SELECT_DEALER_ID makes the list open with dealer D100 already expanded.
        Intent intent = new Intent(app(), DealerListActivity.class).putExtra(DealerListActivity.SELECT_DEALER_ID, "D100");
        DealerListActivity selected = Robolectric.buildActivity(DealerListActivity.class, intent).setup().get();
        waitFor("the dealer opened", () -> rows(selected).equals(List.of("Dealers", "Harbour Motors", "Parts", "Service")));
        // a search that finds no dealer selects none
        ((SearchView) selected.findViewById(R.id.search_dealer)).setQuery("Zanzibar Tyres", true);
        // A submitted search without a match clears the selection as well as the rows.
        waitFor("nothing found", () -> rows(selected).equals(List.of("Dealers")));
    }

    @Test
    public void aLicensedDealerUserSeesItsCustomersASuperserviceOnlyOneNoSearch() {
        ConsumerAuthSessionData anna = dealer("anna");
        // Marking the video as watched and saving again means open() meets no video for this
        // dealer user.
        anna.setHasWatchedVideoBeforeContactingDealer(true);
        anna.saveToPreferences(app());
        DealerListActivity recipients = open(null);
        assertEquals("Select recipient", recipients.getSupportActionBar().getTitle());
        // A dealer user also sees a customers section, listing each customer's name and shop name.
        waitFor("customers", () -> rows(recipients).equals(List.of("Dealers", "Harbour Motors", "Customers", "Jo Wrench", "Jo's Garage")));
        click(recipients, "Jo Wrench");
        String guid = opened(recipients, null);
        assertEquals(1, count("select count(*) from memberentity where channelGuid = ? and identity = 'cust-jo'", guid));
        // The doubled quote is SQL escaping for the apostrophe in the shop name.
        assertEquals(1, count("select count(*) from channelattribute where channelGuid = ? and name = 'shopName' and value = 'Jo''s Garage'", guid));

        // all users of a workshop found by a search: its team, not a team shown above it
        DealerListActivity workshops = open(null);
        ((SearchView) workshops.findViewById(R.id.search_dealer)).setQuery("or", true);
        // The query "or" matches two dealers and one workshop under customers.
        waitFor("found", () -> rows(workshops).equals(List.of("Dealers", "Harbour Motors", "Quiet Motors", "Customers", "Northside Workshop")));
        click(workshops, "Harbour Motors");
        click(workshops, "Northside Workshop");
        // click() taps the first row with this text from the top; getting du-eve as the member
        // shows the tap reached the workshop's own entry.
        click(workshops, "All users in this team");
        guid = opened(workshops, null);
        assertEquals(1, count("select count(*) from memberentity where channelGuid = ? and identity = 'du-eve'", guid));

        // a Superservice-only dealer user gets no search
        TwilioManager.getInstance().reset();
        dealer("cara");
        // For a dealer user with only the superservice feature, the search view is not in the
        // layout at all.
        assertNull(open(null).findViewById(R.id.search_dealer));
    }

    /**
     * Starts the list with an optional prepared message, null meaning none. It discards the first
     * started activity, which is the video on a first contact, so that opened() later sees the
     * conversation.
     */
    private static DealerListActivity open(String preparedMessage) {
        Intent intent = new Intent(app(), DealerListActivity.class).putExtra(BaseMessagingActivity.CONVERSATION_PREPARED_MESSAGE, preparedMessage);
        DealerListActivity dealers = Robolectric.buildActivity(DealerListActivity.class, intent).setup().get();
        shadowOf(dealers).getNextStartedActivity();
        // Loaded means the progress indicator is no longer visible and the chat manager is
        // connected; clicks before that could miss rows or the channel.
        waitFor("loaded", () -> dealers.findViewById(R.id.dealer_list_activity_indicator).getVisibility() != View.VISIBLE
                && TwilioManager.getInstance().isConnected());
        return dealers;
    }

    /** The conversation opened (its guid), with the prepared message; this list is closed. */
    private static String opened(DealerListActivity dealers, String preparedMessage) {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first started activity found, so it can be
        // checked after the wait.
        waitFor("conversation", () -> (started[0] = shadowOf(dealers).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(preparedMessage, started[0].getStringExtra(BaseMessagingActivity.CONVERSATION_PREPARED_MESSAGE));
        // The list finishes itself once the conversation starts.
        waitFor("closed", dealers::isFinishing);
        return started[0].getStringExtra(ConversationActivity.CHANNEL_GUID);
    }

    /**
     * Flattens every adapter row, laid out or not, into its non-empty texts in row order; a list
     * without an adapter yet gives an empty list.
     */
    private static List<String> rows(DealerListActivity dealers) {
        ListView list = dealers.findViewById(R.id.dealerList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing null builds a fresh view for each position, so rows off screen are read too.
            collect(list.getAdapter().getView(i, null, list), rows);
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // Unlike ConversationTest.collect, hidden views are read as well, and only empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Taps the first row from the top whose texts include the label, using its position as the id.
     * It fails with the current rows when no row has that text.
     */
    private static void click(DealerListActivity dealers, String row) {
        ListView list = dealers.findViewById(R.id.dealerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            View view = list.getAdapter().getView(i, null, list);
            collect(view, texts);
            if (texts.contains(row)) {
                list.performItemClick(view, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows(dealers));
    }
}
