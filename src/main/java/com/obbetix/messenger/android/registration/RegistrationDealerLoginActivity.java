/*
 * Dealer login step of sign-up. Once the inherited login flow has saved the session, it sets the
 * analytics user id from that session, logs a sign-up event, and opens the demo video screen.
 */
package com.obbetix.messenger.android.registration;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.video.DemoVideoActivity;

public class RegistrationDealerLoginActivity extends BaseDealerLoginActivity  {

    @Override
    public void onLoginSucceeded() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Reads from preferences, where fetchDealerProfile saved the session just before this hook
        // is called.
        ConsumerAuthSessionData authSessionData = new ConsumerAuthSessionData(this);
        mFirebaseAnalytics.setUserId(authSessionData.getUserId());

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, null);
        startActivity(new Intent(RegistrationDealerLoginActivity.this, DemoVideoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Signup - Dealer Login", null);
    }
}
