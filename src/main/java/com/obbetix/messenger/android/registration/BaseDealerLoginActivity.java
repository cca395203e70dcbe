/*
 * Signs a dealer in through two chained requests. performLogin posts the username and password as
 * a form to the auth service, parses the access and refresh tokens from the JSON reply, and passes
 * them to fetchDealerProfile. That method calls the dealer login endpoint with the access token
 * and username as headers, stores the returned profile and both tokens in ConsumerAuthSessionData,
 * and then calls the subclass hook onLoginSucceeded. setLoadingState dims and disables the next
 * button and shows the spinner while a request is in flight. Both requests depend on the views and
 * queue that onCreate sets up.
 */
package com.obbetix.messenger.android.registration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.microcatmessenger.BuildConfig;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.model.DealerLoginResponse;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseDealerLoginActivity extends BaseRegistrationActivity  {

    protected Button nextButton;
    protected EditText usernameField;
    protected EditText passwordField;

    protected RequestQueue queue;
    protected ProgressBar activitySpinner;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Runs only after the new session has been saved to preferences, so a subclass can read it
     * back with a ConsumerAuthSessionData built from the context.
     */
    abstract void onLoginSucceeded();

    public void finishButtonPressed(View view) {
        performLogin();
    }

    /**
     * The tokens come from performLogin; the username header and the stored username are both read
     * from the field when they are used, not when this method is called.
     */
    protected void fetchDealerProfile(final String accessToken, final String refreshToken) {
        setLoadingState(true);
        final BaseDealerLoginActivity currentActivity = this;
        VolleyObjectRequest profileRequest = new VolleyObjectRequest<DealerLoginResponse>(BuildConfig.WEB_SERVICE_PREFIX + "dealer_app/login", "", DealerLoginResponse.class, BaseDealerLoginActivity.this, new Response.Listener<DealerLoginResponse>() {
            @Override
            public void onResponse(DealerLoginResponse response) {
                setLoadingState(false);

                ConsumerAuthSessionData authData = new ConsumerAuthSessionData();
                authData.setAccessToken(accessToken);
                authData.setRefreshToken(refreshToken);

                authData.setFirstName(response.getDealerUser().getFirstName());
                authData.setLastName(response.getDealerUser().getLastName());
                authData.setShopName(response.getDealer().getName());
                authData.setUserId(response.getDealerUser().getIdmId());
                authData.setDealerIdmId(response.getDealer().getIdmId());

                // Read from the field when the response arrives, so an edit made during the
                // request is what gets stored.
                authData.setUsername(usernameField.getText().toString());

                // Defaults to DEALER_AUTHENTICATED. Only "Mechanical" or "Collision", in any
                // letter case, pick a narrower type: "COLLISION" gives COLLISION_AUTHENTICATED,
                // while "Parts" or a null type keeps the default, because equalsIgnoreCase(null)
                // is false.
                ConsumerAuthSessionData.UserType userType = ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED;

                if ("Mechanical".equalsIgnoreCase(response.getDealerUser().getUserType())) {
                    userType = ConsumerAuthSessionData.UserType.MECHANICAL_AUTHENTICATED;
                } else if ("Collision".equalsIgnoreCase(response.getDealerUser().getUserType())) {
                    userType = ConsumerAuthSessionData.UserType.COLLISION_AUTHENTICATED;
                }

                authData.setType(userType);
                authData.setMicrocatMessenger(response.getDealerUser().getChatEnabled());
                authData.setSuperserviceMessenger(response.getDealerUser().getSuperserviceEnabled());
                authData.saveToPreferences(currentActivity);

                onLoginSucceeded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showResourceDialog(R.string.registration_error, R.string.registration_error, error.getLocalizedMessage(), ": ");
                // Clearing the loading state re-enables the button so the user can try again.
                setLoadingState(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The raw access token is sent as the whole header value, with no scheme prefix.
                params.put("Authorization", accessToken);
                params.put("X-IFM-UID", usernameField.getText().toString());
                params.put("Accept", "application/json");
                return params;
            }
        };

        queue.add(profileRequest);
    }

    protected void setLoadingState(Boolean isLoading) {
        // Half opacity together with setClickable(false) shows the button as disabled. INVISIBLE
        // keeps the spinner's layout space so the screen does not shift.
        nextButton.setAlpha(isLoading ? 0.5f : 1.0f);
        nextButton.setClickable(!isLoading);
        activitySpinner.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    protected void performLogin() {
        setLoadingState(true);
        final BaseDealerLoginActivity currentActivity = this;
        StringRequest sr = new StringRequest(Request.Method.POST,
            BuildConfig.AUTH_SERVICE_URL,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // Cleared here and, on success, set again at once by fetchDealerProfile. On a
                    // parse failure it stays cleared so the user can retry.
                    setLoadingState(false);
                    try {
                        JSONObject authJSON = new JSONObject(response);
                        // getString throws JSONException if either key is missing, which shows the
                        // remote-system error instead of fetching the profile.
                        String accessToken = authJSON.getString("accessToken");
                        String refreshToken = authJSON.getString("refreshToken");

                        currentActivity.fetchDealerProfile(accessToken, refreshToken);
                    } catch (JSONException je) {
                        showResourceDialog(R.string.registration_error, R.string.remote_system_error, je.toString(), ": ");
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // HTTP 417 from the auth service is read as bad credentials. Any other
                    // failure, including one with no network response at all, shows the generic
                    // registration error.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 417) {
                        showTitledDialog(getString(R.string.registration_error), getString(R.string.invalid_usrename_password) + " " + getString(R.string.please_try_again));
                    } else {
                        showResourceDialog(R.string.registration_error, R.string.registration_error, error.getLocalizedMessage(), ": ");
                    }
                    setLoadingState(false);
                }
            }
        ) {

            // Volley form-encodes these into the POST body when the request is sent, so the fields
            // are read at send time.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("username", usernameField.getText().toString());
                params.put("password", passwordField.getText().toString());
                // Requests a refresh token, which the response handler requires under
                // "refreshToken".
                params.put("createRefreshToken", "true");
                return params;
            }
        };

        queue.add(sr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration_dealer_login);

        setTitle(R.string.login);

        usernameField = findViewById(R.id.microcatUsernameField);
        passwordField = findViewById(R.id.microcatPasswordField);
        // Gives the masked field the default typeface; the transformation method keeps the typed
        // characters hidden.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        nextButton = findViewById(R.id.nextButton);
        activitySpinner = findViewById(R.id.progressBar);
        // Each activity instance gets its own request queue, stopped in onDestroy.
        queue = Volley.newRequestQueue(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads of the queue created in onCreate so they do not outlive the
        // activity.
        queue.stop();
        super.onDestroy();
    }
}
