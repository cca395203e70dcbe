/*
 * Decides where the app starts. With no stored access token it opens shop-type registration.
 * Otherwise it calls the verify endpoint, sending the app version and the platform. An invalid
 * version shows an alert; when the user dismisses it, a version marked to fail triggers another
 * verification, and any other result is handled normally. A valid session refreshes the stored
 * dealer details and opens the conversation list with any link from the launching intent. An
 * invalid session or a failed request leads to registration. Verification runs in onCreate and
 * again on each new intent.
 */
package com.obbetix.messenger.android.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.dealer.model.DealerUser;
import com.obbetix.messenger.android.messaging.ConversationsListActivity;
import com.obbetix.messenger.android.microcatmessenger.BuildConfig;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.model.AuthVerificationResult;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

public class LaunchActivity extends BaseRegistrationActivity {
    // EXTRAS

    public static String APP_LINK_EXTRA = "app-link-extra";

    // FIELDS

    private ProgressBar mProgressBar;

    // METHODS

    private void verifySession() {
        // Loaded from preferences on every call, so a retry or a new intent uses whatever session
        // is currently saved.
        final ConsumerAuthSessionData authSessionData = new ConsumerAuthSessionData(this);

        if (authSessionData.getAccessToken() == null) {
            openShopTypeRegistration();
        } else {
            // A new queue is created on every verification, including retries and new intents,
            // and stopped once it answers.
            final RequestQueue requestQueue = Volley.newRequestQueue(this);

            mProgressBar.setVisibility(View.VISIBLE);

            // The base comes from the stored session; with VERSION_NAME "1.3.1" the URL ends in
            // "/verify?version=1.3.1&platform=Android".
            final String verificationEndpoint = authSessionData.getChatUrlForType() + "/verify" + "?version=" + BuildConfig.VERSION_NAME + "&platform=Android";
            final LaunchActivity strongSelf = this;

            requestQueue.add(new VolleyObjectRequest<AuthVerificationResult>(verificationEndpoint, AuthVerificationResult.class, LaunchActivity.this, new Response.Listener<AuthVerificationResult>() {
                @Override
                public void onResponse(final AuthVerificationResult response) {
                    // This queue serves only this request, so it is stopped in both the success
                    // and the error handler.
                    requestQueue.stop();
                    mProgressBar.setVisibility(View.INVISIBLE);

                    if (!response.getVersionStatus().getVersionValid()) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LaunchActivity.this)
                                .setMessage(R.string.alert_message_version_invalid)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // When the version is marked to fail, each OK runs a new
                                        // verification, which shows this alert again for as long
                                        // as the server reports the version as invalid.
                                        if (response.getVersionStatus().getVersionShouldFail()) {
                                            verifySession();
                                        } else {
                                            handleVerificationResult(response, authSessionData, strongSelf);
                                        }
                                    }
                                });

                        alertBuilder.show();
                    } else {
                        handleVerificationResult(response, authSessionData, strongSelf);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestQueue.stop();
                    mProgressBar.setVisibility(View.INVISIBLE);

                    // Any failure, such as no network, leads to registration rather than a retry.
                    Toast.makeText(strongSelf, getString(R.string.error) + ": " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                    openShopTypeRegistration();
                }
            }));
        }
    }

    private void openConversations(final ConsumerAuthSessionData authSessionData) {
        Intent conversationsIntent = new Intent(LaunchActivity.this, ConversationsListActivity.class);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Forwards the URI that opened the app so the conversation list can handle the link.
        if (uri != null) conversationsIntent.putExtra(APP_LINK_EXTRA, intent.getData());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setUserId(authSessionData.getUserId());

        startActivity(conversationsIntent);
    }

    private void openShopTypeRegistration() {
        startActivity(new Intent(LaunchActivity.this, RegistrationShopTypeActivity.class));
    }

    private void handleVerificationResult(AuthVerificationResult authVerificationResult, ConsumerAuthSessionData authSessionData, LaunchActivity launchActivity) {
        if (!authVerificationResult.isValid()) {
            openShopTypeRegistration();
        } else {
            // Only a response that includes a dealer user updates the stored names and messenger
            // flags; a null flag is stored as false.
            if (authVerificationResult.getDealerUser() != null) {
                DealerUser dealerUser = authVerificationResult.getDealerUser();

                authSessionData.setFirstName(dealerUser.getFirstName());
                authSessionData.setLastName(dealerUser.getLastName());
                authSessionData.setMicrocatMessenger(dealerUser.getChatEnabled() != null ? dealerUser.getChatEnabled() : false);
                authSessionData.setSuperserviceMessenger(dealerUser.getSuperserviceEnabled() != null ? dealerUser.getSuperserviceEnabled() : false);
                authSessionData.saveToPreferences(launchActivity);
            }

            openConversations(authSessionData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        ActionBar actionBar = getSupportActionBar();

        // The base onCreate turns the up arrow on; this start screen turns it back off.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        mProgressBar = findViewById(R.id.progressBar);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("app_open", null);

        verifySession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the intent lets openConversations forward the link from the new intent rather
        // than the old one.
        setIntent(intent);
        verifySession();
    }
}
