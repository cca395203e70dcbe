/*
 * Asks whether the dealer already has a dealer login and moves on to either the dealer-login
 * screen or the phone-number screen. One click handler serves both buttons: it picks the next
 * activity by view id and starts it for a result, with the registration bundle as extras.
 */
package com.obbetix.messenger.android.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.microcatmessenger.R;

public class RegistrationDealerTypeActivity extends BaseRegistrationActivity
        implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_dealer_type);
        setTitle(R.string.login);

        findViewById(R.id.dealerHasLoginButton).setOnClickListener(this);
        findViewById(R.id.dealerNoLoginButton).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Reported on every resume, not just on creation, so returning to this screen logs it
        // again.
        mFirebaseAnalytics.setCurrentScreen(this, "Signup - Dealer UserContainer Type", null);
    }

    @Override
    public void onClick(View view) {
        // Stays null for any other view id, so such a click starts nothing.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.dealerHasLoginButton:
                // User has a dealer login
                intent = new Intent(this, RegistrationDealerLoginActivity.class);
                break;

            case R.id.dealerNoLoginButton:
                // User has no dealer login
                intent = new Intent(this, RegistrationPhoneActivity.class);
                break;
        }

        if (intent != null) {
            intent.putExtras(createResultBundle());
            // Uses the same REGISTRATION_ACTIVITY request code as the other screens of this flow.
            startActivityForResult(intent, REGISTRATION_ACTIVITY);
        }
    }
}
