/*
 * Feeds codes into ConversationsListActivity the way the zxing scanner returns them, plus one app
 * link through LaunchActivity. Each test checks where the code leads: straight to a conversation,
 * to the dealer list with a chosen dealer and a prepared message, or to an error dialog or toast.
 * Results arrive after a server lookup, so the tests poll for the started intent or the dialog
 * text.
 */
package com.obbetix.messenger.android.messaging;

import static com.obbetix.messenger.android.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.dealer.DealerListActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 12: a scanned code or an app link starts the dealer search with its prepared message.
 */
public class ScannedCodeTest extends AppTestCase {

    @Test
    public void anAppLinkToAOneTeamDealerOpensItsConversation() {
        customer();
        // LaunchActivity receives the link as a view intent and forwards to the conversations
        // list, which then opens the conversation itself.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.example/qr?p=VA-4521"))).setup().get();
        ConversationsListActivity list = next(launch, ConversationsListActivity.class);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it took, since each
        // getNextStartedActivity call removes the intent it returns.
        waitFor("conversation", () -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("Part 4521-880 Brake pad set, illustration 4-21", started[0].getStringExtra(BaseMessagingActivity.CONVERSATION_PREPARED_MESSAGE));
        String guid = started[0].getStringExtra(ConversationActivity.CHANNEL_GUID);
        // The channel must have the dealer as a member and a sid, so it exists on the server and
        // not only locally.
        waitFor("the dealer's channel", () -> count("select count(*) from memberentity where channelGuid = ? and identity = 'du-dan'", guid) == 1
                && count("select count(*) from channelentity where guid = ? and sid is not null", guid) == 1);
    }

    @Test
    public void scannedCodes() {
        customer();
        ConversationsListActivity list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        // several teams: the dealer list on that dealer
        scan(list, "https://qr.example/qr?p=HM-1177");
        Intent dealers = started(list);
        assertEquals(DealerListActivity.class.getName(), dealers.getComponent().getClassName());
        // A dealer with several teams is preselected in the dealer list by its id rather than
        // opened directly.
        assertEquals("D100", dealers.getStringExtra(DealerListActivity.SELECT_DEALER_ID));
        assertEquals("Part 1177-020 Oil filter, illustration 1-17", dealers.getStringExtra(BaseMessagingActivity.CONVERSATION_PREPARED_MESSAGE));
        // a VIN: the dealer list with the VIN as the message
        scan(list, "1HGCM82633A004352");
        dealers = started(list);
        assertEquals(DealerListActivity.class.getName(), dealers.getComponent().getClassName());
        // A VIN names no dealer, so nothing is preselected and the VIN itself becomes the message.
        assertNull(dealers.getStringExtra(DealerListActivity.SELECT_DEALER_ID));
        assertEquals("1HGCM82633A004352", dealers.getStringExtra(BaseMessagingActivity.CONVERSATION_PREPARED_MESSAGE));
        // no user at the dealer, a code the server can't parse, a closed scanner
        scan(list, "https://qr.example/qr?p=QM-0001");
        waitFor("no user", () -> dialogText().equals("No user is available to receive messages."));
        scan(list, "https://qr.example/qr?p=XX-9999");
        waitFor("unreadable", () -> dialogText().startsWith("Unable to read the barcode"));
        // With null the scanner result is cancelled: the app shows a toast and starts no further
        // activity.
        scan(list, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Scans the code (null: the scanner closed without one) as the user does from the list. */
    private static void scan(ConversationsListActivity list, String code) {
        // The permission is granted first so the tap starts the scanner rather than the permission
        // request, making the next intent the scanner's.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        list.findViewById(R.id.floating_scan_barcode_button).performClick();
        Intent scanner = shadowOf(list).getNextStartedActivity();
        // The scanner's intent is consumed here, so the next intent a test reads is the one the
        // app starts in response. Cancelled results carry no data.
        shadowOf(list).receiveResult(scanner, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? null : new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    private static Intent started(Activity activity) {
        Intent[] started = new Intent[1];
        // Polls because the intent appears only after the asynchronous lookup.
        waitFor("started", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String dialogText() {
        // Returns an empty string while no dialog exists, so the equals and startsWith checks
        // inside waitFor keep polling instead of failing.
        return ShadowDialog.getLatestDialog() == null ? ""
                : ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
