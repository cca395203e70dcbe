/*
 * Converts an existing customer account into a dealer account. onCreate captures the customer
 * session that is active when the screen opens. The inherited login then saves a dealer session,
 * after which onLoginSucceeded reads that dealer session, writes the customer session back to
 * preferences, and posts the dealer user id to the conversion endpoint. On success it clears the
 * stored session, saves the dealer session, resets Twilio and reopens LaunchActivity. On failure
 * it shows an error and the customer session stays stored.
 */
package com.obbetix.messenger.android.registration;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.microcatmessenger.BuildConfig;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

public class DealerUpgradeAccountActivity extends BaseDealerLoginActivity  {
    private ConsumerAuthSessionData prevAuthData;

    /**
     * Request body for the conversion; its only field is the dealer user's id.
     */
    public class DealerAccountConversionRequest {
        private String dealerUserIdmId;

        public void setDealerUserIdmId(String dealerUserIdmId) {
            this.dealerUserIdmId = dealerUserIdmId;
        }
    }

    /**
     * Resets the Twilio connection and reconnects, then opens LaunchActivity, which verifies the
     * newly saved session again.
     */
    private void resetTwilioAndRestart() {
        setLoadingState(true);
        TwilioManager.getInstance().reset();
        TwilioManager.getInstance().connectIfNecessary();
        setLoadingState(false);

        startActivity(new Intent(DealerUpgradeAccountActivity.this, LaunchActivity.class));
    }

    @Override
    void onLoginSucceeded() {
        // Must be read before the next lines overwrite preferences: it holds the dealer session
        // that fetchDealerProfile has just saved.
        final ConsumerAuthSessionData newSessionData = new ConsumerAuthSessionData(DealerUpgradeAccountActivity.this);
        setLoadingState(true);
        // Puts the customer session back so preferences hold it while the conversion request runs.
        prevAuthData.saveToPreferences(this);

        final DealerUpgradeAccountActivity strongSelf = this;

        DealerAccountConversionRequest conversionRequest = new DealerAccountConversionRequest();
        conversionRequest.setDealerUserIdmId(newSessionData.getUserId());

        VolleyObjectRequest conversionReq = new VolleyObjectRequest<Object>(BuildConfig.WEB_SERVICE_PREFIX + "customer/convert_to_dealer_twilio", conversionRequest, Object.class, this, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                DealerUpgradeAccountActivity.this.setLoadingState(false);
                // The stored session is cleared before the dealer session is saved, so the dealer
                // session replaces the customer one in preferences.
                ConsumerAuthSessionData.clearSavedSession(strongSelf);

                newSessionData.saveToPreferences(strongSelf);

                FirebaseAnalytics.getInstance(strongSelf).logEvent("account_converted_to_dealer", null);
                resetTwilioAndRestart();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DealerUpgradeAccountActivity.this.setLoadingState(false);
                // On failure the customer session restored earlier stays in preferences, and the
                // dealer session is not kept.
                DealerUpgradeAccountActivity.this.showMessageWithSuffix(R.string.error,R.string.unable_transfer_old_messages, error.getLocalizedMessage());
            }
        });

        queue.add(conversionReq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before any login on this screen, so it holds the customer session that was
        // active when the screen opened.
        this.prevAuthData = new ConsumerAuthSessionData(DealerUpgradeAccountActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Settings - Dealer Login", null);
    }
}
