/*
 * Builds LaunchActivity under different stored sessions and BackendServer settings and asserts
 * where it routes. It goes to the shop-type registration screen without a session, with a rejected
 * token or when a request fails. With a valid session it goes to the conversations list, after
 * refreshing the stored session and passing on any app link. A version check can hold the start
 * behind repeated dialogs.
 */
package com.obbetix.messenger.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.backend.BackendServer;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.messaging.ConversationsListActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the app's start and the launch routing. */
public class LaunchActivityTest extends AppTestCase {

    private static ActivityController<LaunchActivity> launch() {
        // setup runs create, start and resume, so the routing decision has been made by the time
        // it returns.
        return Robolectric.buildActivity(LaunchActivity.class).setup();
    }

    @Test
    public void startWithoutSessionOpensShopType() {
        LaunchActivity launch = launch().get();
        // Starting also sets up the database singleton and the localised strings.
        assertNotNull(MessengerDatabase.getInstance());
        assertEquals("Mechanical", LocalisationManager.getInstance().getString(R.string.mechanical));
        assertTrue(texts(next(launch, RegistrationShopTypeActivity.class)).contains("Collision"));
    }

    @Test
    public void validSessionOpensConversationsRefreshesDealerAndCarriesAppLink() {
        RegistrationTest.dealerLogin("anna");
        // Overwrites the logged-in session with stale values. The launch must replace them from
        // the server, restoring the first name and setting the flag back to true.
        ConsumerAuthSessionData stale = new ConsumerAuthSessionData(app());
        stale.setFirstName("Old");
        stale.setMicrocatMessenger(false);
        stale.saveToPreferences(app());

        ActivityController<LaunchActivity> controller = launch();
        next(controller.get(), ConversationsListActivity.class);
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(app());
        assertEquals("Anna", session.getFirstName());
        assertTrue(session.getMicrocatMessenger());

        Uri link = Uri.parse("https://qr.example/qr?p=VA-4521");
        // A view intent arriving at the running activity starts the list again, with the link's
        // Uri in APP_LINK_EXTRA.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        Intent[] started = new Intent[1];
        waitFor("conversations again", () -> (started[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        assertEquals(link, started[0].getParcelableExtra(LaunchActivity.APP_LINK_EXTRA));
    }

    @Test
    public void invalidSessionOpensRegistration() {
        store("token-the-server-never-issued");
        next(launch().get(), RegistrationShopTypeActivity.class);
    }

    @Test
    public void oldVersionAsksAgainWhileItMustFailThenCarriesOn() {
        RegistrationTest.dealerLogin("anna");
        // With these settings the launch shows the version-invalid dialog instead of routing.
        BackendServer.setMinimumVersion("9.0", true);
        LaunchActivity launch = launch().get();
        AlertDialog first = waitForDialog(null);
        assertEquals(launch.getString(R.string.alert_message_version_invalid), shadowOf(first).getMessage());

        BackendServer.setMinimumVersion("9.0", false);
        // Even after the setting changes, this button leads to a new dialog rather than a start.
        // Only that second dialog's button carries on to the list.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog second = waitForDialog(first);
        assertTrue(shadowOf(launch).getNextStartedActivity() == null);

        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(launch, ConversationsListActivity.class);
    }

    @Test
    public void requestErrorShowsToastAndOpensRegistration() {
        store("any-token");
        // No connection: every request goes to a proxy that refuses it.
        System.setProperty("https.proxyHost", "127.0.0.2");
        System.setProperty("https.proxyPort", "1");
        try {
            next(launch().get(), RegistrationShopTypeActivity.class);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The toast begins with the localised error string followed by a colon.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.error) + ": "));
    }

    private static void store(String token) {
        // Saves a session holding only the given token and the type MECHANICAL_NO_AUTH.
        ConsumerAuthSessionData session = new ConsumerAuthSessionData();
        session.setAccessToken(token);
        session.setType(ConsumerAuthSessionData.UserType.MECHANICAL_NO_AUTH);
        session.saveToPreferences(app());
    }

    private static AlertDialog waitForDialog(AlertDialog previous) {
        // The dialog must differ from previous and be showing, which tells a fresh dialog apart
        // from the one just dismissed; with null, any shown dialog counts.
        waitFor("version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
