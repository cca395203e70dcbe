/*
 * Verification step: the user enters the code sent to the number from the phone screen, then
 * either logs in with it or asks for a new one. Both actions build a JSON body with Gson and post
 * it on a queue made for that call. Both buttons stay blocked until the reply, and either callback
 * stops the queue. A successful login with no user id goes on to the name screen to register. One
 * with a user id saves the session, logs a login event and opens the demo video.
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
import com.google.gson.Gson;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.model.CustomerLoginRequest;
import com.obbetix.messenger.android.registration.model.CustomerLoginResult;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.util.Util;
import com.obbetix.messenger.android.video.DemoVideoActivity;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationVerifyPhoneActivity extends BaseRegistrationActivity {
    private EditText codeField;
    private ProgressBar activitySpinner;
    private Button nextButton;
    private Button resendButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_verify_phone);
        setTitle(R.string.verify_phone);

        codeField = findViewById(R.id.codeField);
        nextButton = findViewById(R.id.nextButton);
        resendButton = findViewById(R.id.resendButton);
        activitySpinner = findViewById(R.id.activitySpinner);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, "Signup - Verify Phone", null);
    }

    private void showVerifyingState() {
        // Both buttons are blocked together, so neither action can be started while the other is
        // pending.
        nextButton.setAlpha(0.5f);
        nextButton.setClickable(false);
        resendButton.setAlpha(0.5f);
        resendButton.setClickable(false);
        activitySpinner.setVisibility(View.VISIBLE);
    }

    private void showIdleState() {
        nextButton.setAlpha(1.0f);
        nextButton.setClickable(true);
        resendButton.setAlpha(1.0f);
        resendButton.setClickable(true);
        activitySpinner.setVisibility(View.INVISIBLE);
    }

    public void resendCode(View view) {
        Hashtable<String, String> params = new Hashtable<>();
        // The number saved by the phone screen, already in E.164 form.
        params.put("phoneNumber", registrationData.getMobilePhoneNumber());
        params.put("locale", LocalisationManager.getLocaleCode());

        RequestQueue queue = Volley.newRequestQueue(this);
        Gson jsonMapper = new Gson();

        try {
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

                                    showIdleState();
                                    // A successful resend also empties the code field for the new
                                    // code.
                                    codeField.setText("");
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    queue.stop();
                                    showIdleState();
                                    showMessageWithSuffix(R.string.login, R.string.resend_code_error, error.toString());
                                }
                            });

            showVerifyingState();
            // One attempt with a ten-second timeout, as on the phone screen.
            phoneRequestSubmission.setRetryPolicy(new DefaultRetryPolicy(10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(phoneRequestSubmission);

            // Logged as soon as the request is queued, before any reply, so failed resends are
            // counted too.
            mFirebaseAnalytics.logEvent("resent_verification_code", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void verifyCode(View view) {
        // The typed code is stored and sent as is; the server decides whether it matches.
        registrationData.setVerifyPhoneCode(codeField.getText().toString());

        // Gson serializes this object's fields for the body, so CustomerLoginRequest's field names
        // are the JSON keys sent.
        CustomerLoginRequest customerLoginRequest = new CustomerLoginRequest();
        customerLoginRequest.setMobilePhone(registrationData.getMobilePhoneNumber());
        customerLoginRequest.setVerificationCode(registrationData.getVerifyPhoneCode());
        customerLoginRequest.setCreateRefreshToken(true);
        customerLoginRequest.setDeviceIdentifier(Util.getDeviceName());

        // A new queue is made for each call and stopped by whichever callback fires.
        RequestQueue queue = Volley.newRequestQueue(this);
        final Gson jsonMapper = new Gson();
        try {
            final Activity activity = this;
            Request<JSONObject> loginRequest =
                    new JsonObjectRequest(
                            Request.Method.POST,
                            "https://api.messaging.example/v1/chat/customer/login",
                            new JSONObject(jsonMapper.toJson(customerLoginRequest)),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    queue.stop();
                                    // The reply JSONObject is turned back into a string and mapped
                                    // by Gson onto CustomerLoginResult.
                                    CustomerLoginResult loginResult =
                                            jsonMapper.fromJson(
                                                    response.toString(),
                                                    CustomerLoginResult.class);

                                    if (loginResult.getSuccess()) {
                                        // A null user id sends the flow on to the name screen,
                                        // where the registration is posted. A non-null one is
                                        // taken as an existing account and logged in.
                                        if (loginResult.getUserId() == null) {
                                            Intent intent =
                                                    new Intent(activity,
                                                            RegistrationNameActivity.class);

                                            intent.putExtras(createResultBundle());
                                            startActivityForResult(intent, REGISTRATION_ACTIVITY);
                                        } else {
                                            // The session is saved before the demo screen starts,
                                            // and its user id becomes the analytics user id.
                                            ConsumerAuthSessionData sessionData =
                                                    new ConsumerAuthSessionData(loginResult);
                                            sessionData.saveToPreferences(getApplicationContext());

                                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null);
                                            mFirebaseAnalytics.setUserId(sessionData.getUserId());
                                            Intent intent = new Intent(activity, DemoVideoActivity.class);
                                            startActivity(intent);
                                        }
                                    } else {
                                        // Any success false is reported as a wrong code, whatever
                                        // else the reply says.
                                        showMessage(R.string.login_error, R.string.invalid_verification_code);
                                    }
                                    // Runs after any navigation too, so the buttons work again if
                                    // the user returns to this screen.
                                    showIdleState();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    queue.stop();
                                    showIdleState();
                                    // Network failures, timeouts and error statuses show the
                                    // exception's message.
                                    showResourceDialog(R.string.login_error, R.string.login_error, error.getMessage(), ": ");
                                }
                            });

            showVerifyingState();
            // No retry policy is set on this request, so Volley's default applies: a 2.5 second
            // timeout and one retry.
            queue.add(loginRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
