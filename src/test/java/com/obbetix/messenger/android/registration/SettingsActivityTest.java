/*
 * Checks the settings screen against sessions stored by the registration helpers: loginJo or
 * dealerLogin writes a session, and then SettingsActivity is built and its labels, edit mode,
 * logout and dealer upgrade are compared with what ConsumerAuthSessionData reads back and with the
 * TwilioManager singleton. The right button enters edit mode and then saves. The left button
 * cancels an edit or, outside edit mode, asks to log out. Sessions holding a token the backend
 * rejects drive the failure paths.
 */
package com.obbetix.messenger.android.registration;

import static com.obbetix.messenger.android.registration.RegistrationTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData.UserType;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.video.DemoVideoActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 and 17: the settings screen and the dealer upgrade. */
public class SettingsActivityTest extends AppTestCase {

    private static SettingsActivity settings() {
        // Built after the login so that its labels come from the session just stored.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void settingsShowsProfileEditsSavesAndCancels() {
        RegistrationTest.loginJo();
        SettingsActivity settings = settings();
        assertTrue(texts(settings).containsAll(Arrays.asList("Jo Wrench", "Jo's Garage", "Mechanical",
                settings.getString(R.string.settings_upgrade_account), "1.3.1 (40)")));
        // showVideo is called with a null view, the way an onClick handler would be. Its intent
        // asks the video to close when done instead of opening the conversation list.
        settings.showVideo(null);
        assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra(DemoVideoActivity.EXIT_WHEN_FINISHED, false));

        EditText firstName = settings.findViewById(R.id.registrationFirstNameField);
        TextView nameLabel = settings.findViewById(R.id.nameLabel);
        // The right button enters edit mode, and the left button then cancels, so the typed X is
        // discarded, the stored first name returns and the read-only label is visible again.
        settings.findViewById(R.id.rightButton).performClick();
        firstName.setText("X");
        settings.findViewById(R.id.leftButton).performClick();
        assertEquals("Jo", firstName.getText().toString());
        assertEquals(View.VISIBLE, nameLabel.getVisibility());

        // The second right click saves the new first name and the spinner's second entry, which
        // the session then reports as COLLISION_NO_AUTH. The label changes only once the save
        // returns.
        settings.findViewById(R.id.rightButton).performClick();
        firstName.setText("Joanne");
        ((Spinner) settings.findViewById(R.id.userTypeSpinner)).setSelection(1);
        settings.findViewById(R.id.rightButton).performClick();
        waitFor("saved", () -> nameLabel.getText().toString().equals("Joanne Wrench"));
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(app());
        assertEquals("Joanne", session.getFirstName());
        assertEquals(UserType.COLLISION_NO_AUTH, session.getType());

        // A session the server no longer knows: the save fails and the fields stay for another try.
        session.setAccessToken("expired");
        session.saveToPreferences(app());
        // The first click enters edit mode and the second saves with the rejected token. The field
        // then stays visible for another try.
        settings.findViewById(R.id.rightButton).performClick();
        settings.findViewById(R.id.rightButton).performClick();
        waitFor("save error", () -> dialogMessage().startsWith(settings.getString(R.string.unable_save_detail)));
        assertEquals(View.VISIBLE, firstName.getVisibility());
    }

    @Test
    public void dealerSessionShowsLicencesInsteadOfUpgrade() {
        RegistrationTest.dealerLogin("ben");
        SettingsActivity settings = settings();
        // A dealer session lists both licences, one per line, and hides both the upgrade button
        // and the edit button.
        assertEquals(settings.getString(R.string.licensed_for_microcat_messenger) + "\n" + settings.getString(R.string.licensed_for_superservice_messenger),
                ((TextView) settings.findViewById(R.id.accountInfoLabel)).getText().toString());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.dealerLoginButton).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.rightButton).getVisibility());
    }

    @Test
    public void logoutClearsSessionResetsChatAndLaunches() {
        RegistrationTest.loginJo();
        SettingsActivity settings = settings();
        // The chat client must be connected first, so that the logout is seen to disconnect it and
        // clear its identity.
        waitFor("chat connected", () -> TwilioManager.getInstance().isConnected());
        // Outside edit mode the left button opens a confirmation, and its positive button runs the
        // logout.
        settings.findViewById(R.id.leftButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("logged out", () -> new ConsumerAuthSessionData(app()).getAccessToken() == null);
        assertFalse(TwilioManager.getInstance().isConnected());
        assertNull(TwilioManager.getInstance().getIdentity());
        assertTrue(settings.isFinishing());
        // The launch screen is started, and with no session left it goes on to the shop-type
        // screen.
        next(next(settings, LaunchActivity.class), RegistrationShopTypeActivity.class);
    }

    @Test
    public void dealerUpgradeConvertsAccountAndLaunchesAgain() {
        RegistrationTest.loginJo();
        SettingsActivity settings = settings();
        // The upgrade turns the consumer session into a dealer-authenticated one under the
        // dealer's id, moves the chat identity with it and restarts at the launch screen.
        settings.findViewById(R.id.dealerLoginButton).performClick();
        DealerUpgradeAccountActivity upgrade = next(settings, DealerUpgradeAccountActivity.class);
        RegistrationTest.submitLogin(upgrade, "anna", "anna-pass");
        next(upgrade, LaunchActivity.class);
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(app());
        assertEquals(UserType.DEALER_AUTHENTICATED, session.getType());
        assertEquals("du-anna", session.getUserId());
        assertEquals("du-anna", TwilioManager.getInstance().getIdentity());
    }

    @Test
    public void failedConversionKeepsConsumerSessionAndShowsError() {
        // A consumer session is built by hand with a token the backend rejects. The conversion
        // fails, and every stored field must stay as it was.
        ConsumerAuthSessionData consumer = new ConsumerAuthSessionData();
        consumer.setAccessToken("expired");
        consumer.setUserId("cust-jo");
        consumer.setType(UserType.MECHANICAL_NO_AUTH);
        consumer.saveToPreferences(app());
        DealerUpgradeAccountActivity upgrade = Robolectric.buildActivity(DealerUpgradeAccountActivity.class).setup().get();
        RegistrationTest.submitLogin(upgrade, "anna", "anna-pass");
        waitFor("conversion error", () -> dialogMessage().startsWith(upgrade.getString(R.string.unable_transfer_old_messages)));
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(app());
        assertEquals("cust-jo", session.getUserId());
        assertEquals("expired", session.getAccessToken());
        assertEquals(UserType.MECHANICAL_NO_AUTH, session.getType());
    }
}
