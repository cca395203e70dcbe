/*
 * Phone-number step: the user picks a region and types a number, and the screen parses the number
 * against that region, formats it as E.164 and posts it with the app locale to ask for a
 * verification code. The region defaults to the device locale's country and can be changed through
 * CountrySelectionActivity. It sets both the region button label and the text watcher on the
 * field. On success the number is stored in registrationData and the verify-phone screen starts;
 * the next button is disabled while the request runs.
 */
package com.obbetix.messenger.android.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.microcatmessenger.R;

import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationPhoneActivity
        extends BaseRegistrationActivity {
    /**
     * Lets onActivityResult tell the picker's result apart from results of the
     * REGISTRATION_ACTIVITY screens.
     */
    private final int SELECT_COUNTRY_REQUEST_CODE = 1;
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private EditText phoneNumberField;
    private PhoneNumberTextWatcher textWatcher;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_phone);
        setTitle(R.string.mobile_number);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only fills an unset region. A region chosen in the picker is stored by onActivityResult
        // before onResume runs, so it is kept.
        if (registrationData.getRegionCode() == null) {
            registrationData.setRegionCode(Locale.getDefault().getCountry());
        }

        // Example: region GB gives 44 and the button reads "GB +44"; an unknown region gives 0.
        int countryCode = phoneUtil.getCountryCodeForRegion(
                registrationData.getRegionCode());
        Button selectCountryButton = findViewById(R.id.regionButton);
        selectCountryButton.setText(registrationData.getRegionCode() + " +" + countryCode);

        phoneNumberField = findViewById(R.id.registrationPhoneNumberField);
        // Each watcher is built for one region, so the old one is removed before a new one is
        // added; otherwise every resume would stack another watcher on the field.
        if (textWatcher != null) {
            phoneNumberField.removeTextChangedListener(textWatcher);
        }
        textWatcher = new PhoneNumberTextWatcher(registrationData.getRegionCode());
        phoneNumberField.addTextChangedListener(textWatcher);

        mFirebaseAnalytics.setCurrentScreen(this, "Signup - Phone Number", null);
    }

    public void selectCountry(View view) {
        Intent intent = new Intent(this, CountrySelectionActivity.class);
        // The chosen code comes back through onActivityResult and is shown by the next onResume.
        startActivityForResult(intent, SELECT_COUNTRY_REQUEST_CODE);
    }

    private void showPhoneSendingState() {
        // Half opacity, no clicks and a visible spinner while the request is pending;
        // showPhoneIdleState undoes all three.
        findViewById(R.id.registrationPhoneNextButton).setAlpha(0.5f);
        findViewById(R.id.registrationPhoneNextButton).setClickable(false);
        findViewById(R.id.registrationPhoneActivityIndicator).setVisibility(View.VISIBLE);
    }

    public void showPhoneIdleState() {
        findViewById(R.id.registrationPhoneNextButton).setAlpha(1.0f);
        findViewById(R.id.registrationPhoneNextButton).setClickable(true);
        findViewById(R.id.registrationPhoneActivityIndicator).setVisibility(View.INVISIBLE);
    }

    public void next(View view) {
        String enteredPhoneNumber = phoneNumberField.getText().toString();
        if (enteredPhoneNumber.length() == 0) {
            showMessage(R.string.registration_error, R.string.enter_mobile_number);
            return;
        }
        final String finalPhoneNumber;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Numbers typed without a leading + are read in the selected region, so "07911 123456"
            // with region GB becomes +447911123456.
            PhoneNumber phoneNumber = phoneUtil.parse(enteredPhoneNumber, registrationData.getRegionCode());

            // Convert number to E164 format.
            finalPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            // Text that cannot be read as a phone number stops here with an invalid-number
            // message, and nothing is sent.
            showMessage(R.string.registration_error, R.string.invalid_mobile_number);
            return;
        }

        Hashtable<String, String> params = new Hashtable<>();
        // Gson turns this map into a JSON object string with phoneNumber and locale keys, which is
        // parsed again into the JSONObject body.
        params.put("phoneNumber", finalPhoneNumber);
        params.put("locale", LocalisationManager.getLocaleCode());

        // A new queue is made for each attempt, and whichever callback fires stops it after the
        // single reply.
        RequestQueue queue = Volley.newRequestQueue(this);
        Gson jsonMapper = new Gson();

        try {
            final Activity activity = this;
            Request<JSONObject> phoneRequestSubmission =
                    new JsonObjectRequest(
                            Request.Method.POST,
                            "https://api.messaging.example/v1/chat/customer/resend_phone_verification_code",
                            new JSONObject(jsonMapper.toJson(params)),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    queue.stop();
                                    System.out.println(response.toString());

                                    // The number is stored only after the server accepted it, so
                                    // the verify screen resends to it and logs in with it in this
                                    // E.164 form.
                                    registrationData.setMobilePhoneNumber(finalPhoneNumber);

                                    Intent intent =
                                            new Intent(activity,
                                                    RegistrationVerifyPhoneActivity.class);

                                    intent.putExtras(createResultBundle());
                                    startActivityForResult(intent, REGISTRATION_ACTIVITY);

                                    // Re-enabled after starting the next screen so the button
                                    // works if the user comes back.
                                    showPhoneIdleState();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    queue.stop();
                                    showPhoneIdleState();
                                    showResourceDialog(R.string.login, R.string.error_sending_verification_code,
                                            error.toString(), ": ");
                                }
                            });

            // Busy state starts only once the request is built, so a JSONException above leaves
            // the button enabled.
            showPhoneSendingState();
            // One attempt with a ten-second timeout, the same policy the name and resend requests
            // use.
            phoneRequestSubmission.setRetryPolicy(new DefaultRetryPolicy(10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(phoneRequestSubmission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the region as it was.
        if (requestCode == SELECT_COUNTRY_REQUEST_CODE && resultCode == RESULT_OK) {
            registrationData.setRegionCode(data.getStringExtra("countryCode"));
        }
    }
}
