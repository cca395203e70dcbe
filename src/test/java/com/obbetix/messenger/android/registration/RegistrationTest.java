/*
 * Drives the signup screens under Robolectric by building each activity, filling its fields,
 * clicking its buttons and following the started intent with next to the screen that comes after
 * it. Each test then checks either the dialog text or the session that ConsumerAuthSessionData
 * reads back from preferences. The static helpers dealerLogin, loginJo, submitLogin and
 * dialogMessage are shared with the settings tests, so those can start from a stored session.
 * Verification codes are read from BackendServer.lastSmsCode after a resend has sent one. Results
 * that come back from the backend are awaited with waitFor rather than asserted at once.
 */
package com.obbetix.messenger.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.backend.BackendServer;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.model.RegistrationData;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData.UserType;
import com.obbetix.messenger.android.video.DemoVideoActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 to 9: shop type, dealer type, phone, country picker, verify code, name, dealer login. */
public class RegistrationTest extends AppTestCase {

    /**
     * The seeded customer's number in international form. The phone test expects a local number
     * typed under the AU prefix to become this value, and lastSmsCode is keyed by it.
     */
    static final String JO = "+61412345678";

    /** Logs a dealer user in through the signup dealer login, so a real dealer session is stored. */
    static void dealerLogin(String username) {
        // The password is the username plus "-pass", and reaching the demo video is what the tests
        // take as a completed login with its session stored.
        RegistrationDealerLoginActivity login = Robolectric.buildActivity(RegistrationDealerLoginActivity.class).setup().get();
        submitLogin(login, username, username + "-pass");
        next(login, DemoVideoActivity.class);
    }

    /** Logs the seeded customer Jo in through the verify screen. */
    static void loginJo() {
        // The resend is what sends a code, so lastSmsCode is read only after resendAndWait has
        // seen the field cleared. A known number then goes straight to the demo video.
        RegistrationVerifyPhoneActivity verify = verifyScreen(JO);
        resendAndWait(verify);
        enterCode(verify, BackendServer.lastSmsCode(JO));
        next(verify, DemoVideoActivity.class);
    }

    @Test
    public void shopTypeShowsLinksAndLeadsToDealerType() {
        RegistrationShopTypeActivity shop = Robolectric.buildActivity(RegistrationShopTypeActivity.class).setup().get();
        // The licence text is a Spanned holding URLSpans: the first span covers the licence title,
        // and the second carries the privacy link.
        Spanned eula = (Spanned) ((TextView) shop.findViewById(R.id.eulaText)).getText();
        URLSpan[] links = eula.getSpans(0, eula.length(), URLSpan.class);
        assertEquals("End User Licence Agreement", eula.subSequence(eula.getSpanStart(links[0]), eula.getSpanEnd(links[0])).toString());
        assertEquals("https://www.vendor.example/privacy", links[1].getURL());

        // The collision choice opens the dealer-type screen. Each of its two buttons starts a
        // different screen, and next takes each started activity in turn, so the same type screen
        // can be clicked twice.
        shop.findViewById(R.id.collisionButton).performClick();
        RegistrationDealerTypeActivity type = next(shop, RegistrationDealerTypeActivity.class);
        type.findViewById(R.id.dealerHasLoginButton).performClick();
        next(type, RegistrationDealerLoginActivity.class);
        type.findViewById(R.id.dealerNoLoginButton).performClick();
        // Without a dealer login, the user type picked on the shop screen travels in
        // registrationData to the phone screen.
        assertEquals(RegistrationData.COLLISION, next(type, RegistrationPhoneActivity.class).registrationData.getUserType());
    }

    @Test
    public void phoneRefusesBadNumbersPicksCountryAndSendsCode() {
        RegistrationData data = new RegistrationData();
        // NZ is set first so that the picker later has to change the region to AU.
        data.setRegionCode("NZ");
        ActivityController<RegistrationPhoneActivity> controller = Robolectric.buildActivity(RegistrationPhoneActivity.class,
                new Intent(app(), RegistrationPhoneActivity.class).putExtra("registrationData", data)).setup();
        RegistrationPhoneActivity phone = controller.get();
        EditText field = phone.findViewById(R.id.registrationPhoneNumberField);
        View nextButton = phone.findViewById(R.id.registrationPhoneNextButton);
        // An empty field and a one-digit number each give their own dialog, and the screen stays
        // where it is.
        nextButton.performClick();
        assertEquals(phone.getString(R.string.enter_mobile_number), dialogMessage());
        field.setText("1");
        nextButton.performClick();
        assertEquals(phone.getString(R.string.invalid_mobile_number), dialogMessage());

        // The country picker lists every country with its prefix; back cancels, a tap returns the code.
        phone.findViewById(R.id.regionButton).performClick();
        CountrySelectionActivity picker = next(phone, CountrySelectionActivity.class);
        TableLayout table = picker.findViewById(R.id.country_table);
        // There is one row per ISO country in the order of Locale.getISOCountries, which is why
        // the AU row is found by its index in that array.
        assertEquals(Locale.getISOCountries().length, table.getChildCount());
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        phone.findViewById(R.id.regionButton).performClick();
        picker = next(phone, CountrySelectionActivity.class);
        table = picker.findViewById(R.id.country_table);
        View australia = table.getChildAt(Arrays.asList(Locale.getISOCountries()).indexOf("AU"));
        assertEquals("+61", ((TextView) australia.findViewById(R.id.list_item_country_prefix)).getText().toString());
        australia.performClick();
        // The picker's result code and intent are handed to the phone screen with receiveResult.
        // The screen is then paused and resumed before its region button is read.
        shadowOf(phone).receiveResult(new Intent(phone, CountrySelectionActivity.class), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.pause().resume();
        assertEquals("AU +61", ((TextView) phone.findViewById(R.id.regionButton)).getText().toString());

        // The typed digits are grouped in the field. The number passed on drops the leading 0 and
        // gains the region prefix, so 0412345678 under +61 becomes +61412345678.
        field.setText("");
        field.append("0412345678");
        assertEquals("0412 345 678", field.getText().toString());
        nextButton.performClick();
        assertEquals(JO, next(phone, RegistrationVerifyPhoneActivity.class).registrationData.getMobilePhoneNumber());
        assertTrue(BackendServer.lastSmsCode(JO) != null);

        // The server refuses a number too short to be sent to, and the dialog says why.
        field.setText("12");
        nextButton.performClick();
        // The error dialog is the fixed message, a colon and the server's reason, so only the
        // prefix is matched.
        waitFor("send error", () -> dialogMessage().startsWith(phone.getString(R.string.error_sending_verification_code) + ": "));
    }

    @Test
    public void verifyCodeRefusesWrongCodeResendsAndStoresKnownUser() {
        RegistrationVerifyPhoneActivity verify = verifyScreen(JO);
        resendAndWait(verify);
        // The wrong code is refused by the server, so the dialog is awaited rather than read at
        // once.
        enterCode(verify, "wrong");
        waitFor("wrong code", () -> verify.getString(R.string.invalid_verification_code).equals(dialogMessage()));

        // The right code for a known number skips the name screen, and the stored session carries
        // the seeded user's id, shop name and a token.
        enterCode(verify, BackendServer.lastSmsCode(JO));
        next(verify, DemoVideoActivity.class);
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(app());
        assertEquals("cust-jo", session.getUserId());
        assertEquals("Jo's Garage", session.getShopName());
        assertTrue(session.getAccessToken() != null);
    }

    @Test
    public void newNumberRegistersWithName() {
        String number = "+61400111222";
        // This number is not the seeded one, so the correct code leads to the name screen instead
        // of the video.
        RegistrationVerifyPhoneActivity verify = verifyScreen(number);
        // The collision type set here is what the stored session later reports as
        // COLLISION_NO_AUTH.
        verify.registrationData.setUserType(RegistrationData.COLLISION);
        resendAndWait(verify);
        enterCode(verify, BackendServer.lastSmsCode(number));
        RegistrationNameActivity name = next(verify, RegistrationNameActivity.class);

        ((EditText) name.findViewById(R.id.registrationFirstNameField)).setText("Sam");
        ((EditText) name.findViewById(R.id.registrationLastNameField)).setText("Panel");
        // what was typed stays when the screen pauses and resumes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(name);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(name);
        assertEquals("Sam", ((EditText) name.findViewById(R.id.registrationFirstNameField)).getText().toString());
        // First and last name are filled but the shop name is not, so next is refused with the
        // fill-all-fields dialog.
        name.findViewById(R.id.nextButton).performClick();
        assertEquals(name.getString(R.string.fill_all_fields), dialogMessage());

        ((EditText) name.findViewById(R.id.registrationShopNameField)).setText("Sam's Panels");
        // Once the shop name is filled, signup completes and the session holds the typed shop
        // name.
        name.findViewById(R.id.nextButton).performClick();
        next(name, DemoVideoActivity.class);
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(app());
        assertEquals("Sam's Panels", session.getShopName());
        assertEquals(UserType.COLLISION_NO_AUTH, session.getType());
    }

    @Test
    public void dealerLoginStoresProfileOrSaysWhyNot() {
        // A successful dealer login stores a mechanical authenticated session with the dealer's
        // id, dealer IDM id, shop name and licence flag.
        dealerLogin("eve");
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(app());
        assertEquals(UserType.MECHANICAL_AUTHENTICATED, session.getType());
        assertEquals("du-eve", session.getUserId());
        assertEquals("dealer-idm-300", session.getDealerIdmId());
        assertEquals("Northside Workshop", session.getShopName());
        assertTrue(session.getMicrocatMessenger());

        RegistrationDealerLoginActivity login = Robolectric.buildActivity(RegistrationDealerLoginActivity.class).setup().get();
        // A wrong password gives a fixed two-sentence dialog. An account that logs in without
        // tokens gives the remote-error message followed by a colon and the reason.
        submitLogin(login, "anna", "wrong");
        waitFor("417", () -> (login.getString(R.string.invalid_usrename_password) + " " + login.getString(R.string.please_try_again)).equals(dialogMessage()));
        submitLogin(login, "gus", "gus-pass");
        waitFor("no tokens", () -> dialogMessage().startsWith(login.getString(R.string.remote_system_error) + ": "));
    }

    /**
     * Used by both the dealer login and the upgrade screen, which share these field ids. It only
     * fills and clicks, so callers must wait for or follow the result themselves.
     */
    static void submitLogin(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.microcatUsernameField)).setText(username);
        ((EditText) login.findViewById(R.id.microcatPasswordField)).setText(password);
        login.findViewById(R.id.nextButton).performClick();
    }

    /**
     * Opens the verify screen directly with a RegistrationData that carries only the number,
     * without passing through the phone screen.
     */
    private static RegistrationVerifyPhoneActivity verifyScreen(String number) {
        RegistrationData data = new RegistrationData();
        data.setMobilePhoneNumber(number);
        return Robolectric.buildActivity(RegistrationVerifyPhoneActivity.class,
                new Intent(app(), RegistrationVerifyPhoneActivity.class).putExtra("registrationData", data)).setup().get();
    }

    /** Resend sends a code again and clears the field. */
    private static void resendAndWait(RegistrationVerifyPhoneActivity verify) {
        // The field is filled first so that seeing it empty shows the resend has finished. Without
        // this the wait would pass at once.
        EditText code = verify.findViewById(R.id.codeField);
        code.setText("123");
        verify.findViewById(R.id.resendButton).performClick();
        waitFor("code sent", () -> code.getText().length() == 0);
    }

    private static void enterCode(RegistrationVerifyPhoneActivity verify, String code) {
        ((EditText) verify.findViewById(R.id.codeField)).setText(code);
        verify.findViewById(R.id.nextButton).performClick();
    }

    /**
     * Reads the message view of the latest dialog Robolectric has recorded. It returns an empty
     * string when there is no dialog or no message view, so callers can use equals or startsWith
     * without a null check.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
