/*
 * Collects first, last and shop names into the shared registrationData and posts them, with the
 * app locale, as a customer registration request. Typed values are copied into registrationData on
 * pause, on back and on submit, and written back into the fields on resume, so edits survive
 * leaving the screen. A successful result is saved as the auth session and followed by the demo
 * video; a failed one shows an error dialog.
 */
package com.obbetix.messenger.android.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.model.CustomerRegistrationRequest;
import com.obbetix.messenger.android.registration.model.CustomerRegistrationResult;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.video.DemoVideoActivity;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

public class RegistrationNameActivity extends BaseRegistrationActivity {
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText shopNameField;
    private Button nextButton;
    /**
     * Made once in onCreate and reused for every submit; onDestroy stops it.
     */
    private RequestQueue queue;
    private ProgressBar activitySpinner;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_name);
        setTitle(R.string.workshop_details);

        firstNameField = findViewById(R.id.registrationFirstNameField);
        lastNameField = findViewById(R.id.registrationLastNameField);
        shopNameField = findViewById(R.id.registrationShopNameField);
        nextButton = findViewById(R.id.nextButton);
        activitySpinner = findViewById(R.id.progressBar);
        queue = Volley.newRequestQueue(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, "Signup - Name", null);

        // onResume refills the fields from registrationData, so values kept by onBackPressed or
        // onPause show again when this screen comes back.
        firstNameField.setText(registrationData.getFirstName());
        lastNameField.setText(registrationData.getLastName());
        shopNameField.setText(registrationData.getShopName());
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatcher threads so nothing keeps running for a destroyed screen.
        queue.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Keeps the typed values for onResume.
        readFormFields();
        super.onPause();
    }

    /**
     * next, onPause and onBackPressed all call this first, so registrationData holds what is on
     * screen before it is checked, kept or sent.
     */
    private void readFormFields() {
        registrationData.setFirstName(firstNameField.getText().toString());
        registrationData.setLastName(lastNameField.getText().toString());
        registrationData.setShopName(shopNameField.getText().toString());
    }

    private void submitRegistration(final CustomerRegistrationRequest registrationRequest) {
        // The button stays disabled from here until one of the two callbacks below calls
        // setLoading(false).
        setLoading(true);

        final Activity activity = this;

        Request<CustomerRegistrationResult> request = new VolleyObjectRequest<>(
                "https://api.messaging.example/v1/chat/customer/register",
                registrationRequest,
                CustomerRegistrationResult.class,
                this,
                new Response.Listener<CustomerRegistrationResult>() {
                    @Override
                    public void onResponse(CustomerRegistrationResult result) {
                        // A reply can come back with success false. That case stays on this screen
                        // and shows the result's own error message.
                        if (result.getSuccess()) {
                            ConsumerAuthSessionData sessionData = new ConsumerAuthSessionData(result);
                            sessionData.saveToPreferences(getApplicationContext());

                            Bundle bundle = new Bundle();
                            // The region picked on the phone screen goes with the sign-up event as
                            // country_code, and the saved session's user id becomes the analytics
                            // user id.
                            bundle.putString("country_code", registrationData.getRegionCode());

                            mFirebaseAnalytics.setUserId(sessionData.getUserId());
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                            Intent intent = new Intent(activity, DemoVideoActivity.class);
                            startActivity(intent);
                        } else {
                            showResourceDialog(R.string.registration_error, R.string.registration_error, result.getErrorMessage(), ": ");
                        }

                        // Runs on both branches, so the button works again if the user comes back
                        // from the demo screen.
                        setLoading(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        showResourceDialog(R.string.registration_error, R.string.registration_error, error.getLocalizedMessage(), ": ");
                    }
                });

        // A 10000 ms timeout with 0 retries gives one attempt that fails after about ten seconds
        // without a reply, so Volley never sends the registration a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    /**
     * true dims the button to half opacity, blocks clicks and shows the spinner; false restores
     * all three.
     */
    final void setLoading(Boolean loading) {
        nextButton.setAlpha(loading ? 0.5f : 1.0f);
        nextButton.setClickable(!loading);
        activitySpinner.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    public void next(View view) {
        readFormFields();

        // Any empty name stops here with a fill-all-fields message and nothing is sent; a name of
        // only spaces counts as filled.
        if (registrationData.getLastName().length() == 0 ||
                registrationData.getFirstName().length() == 0 ||
                registrationData.getShopName().length() == 0) {
            showMessage(R.string.registration_error, R.string.fill_all_fields);
            return;
        }

        CustomerRegistrationRequest registrationRequest = new CustomerRegistrationRequest(registrationData);
        // The app's current locale code is added, as the phone screens add it to their own
        // requests.
        registrationRequest.setLocale(LocalisationManager.getLocaleCode());

        submitRegistration(registrationRequest);
    }

    @Override
    public void onBackPressed() {
        // Keeps what was typed before leaving; onPause saves it again afterwards.
        readFormFields();

        super.onBackPressed();
    }
}
