/*
 * Workshop-type screen: each of three buttons records a user type in registrationData and
 * continues to the dealer-type screen. The screen also turns the registration_eula string into
 * text with two tappable links by splitting it on its <br> and <b> markers.
 */
package com.obbetix.messenger.android.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.microcatmessenger.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationShopTypeActivity extends BaseRegistrationActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_shop_type);
        setTitle(R.string.workshop_type);

        findViewById(R.id.mechanicalButton).setOnClickListener(this);
        findViewById(R.id.collisionButton).setOnClickListener(this);
        findViewById(R.id.dealerButton).setOnClickListener(this);

        setupEulaText();
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Signup - UserContainer Type", null);
    }

    private void setupEulaText() {
        String eulaText = getString(R.string.registration_eula);
        // The string must have exactly this shape: two <br> markers, each followed later by a
        // <b>…</b> pair, giving seven groups. Any other shape fails find, and so does a newline in
        // the string, since . does not match it. Then no text or links are set.
        Pattern pattern = Pattern.compile("^(.*)<br>(.*)<b>(.*)<\\/b>(.*)<br>(.*)<b>(.*)<\\/b>(.*)$");
        Matcher matcher = pattern.matcher(eulaText);
        if (matcher.find()) {
            String freeTrailText = matcher.group(1);
            String eulaLabel = matcher.group(2);
            String eulaLink = matcher.group(3);
            String middleText = matcher.group(4);
            String privacyLabel = matcher.group(5);
            String privacyLink = matcher.group(6);
            String unscrollableText = matcher.group(7);

            // Example: groups A, B, C, D, E, F, G give A, a blank line, BCD, a line break, then
            // EFG, with C and F becoming the links.
            String finalText = freeTrailText + "\n\n" +
                    eulaLabel + eulaLink + middleText + "\n" +
                    privacyLabel + privacyLink + unscrollableText;

            final Spannable spannable = new SpannableString(finalText);
            // Each span's range is found by searching the joined text for the link's text.
            spannable.setSpan(
                    new URLSpan("https://www.vendor.example/eula"),
                    finalText.indexOf(eulaLink),
                    finalText.indexOf(eulaLink) + eulaLink.length(), 0);
            spannable.setSpan(
                    new URLSpan("https://www.vendor.example/privacy"),
                    finalText.indexOf(privacyLink),
                    finalText.indexOf(privacyLink) + privacyLink.length(), 0);

            final TextView finalTextView = findViewById(R.id.eulaText);
            finalTextView.setText(spannable, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the spans would show as links but taps would not open
            // them.
            finalTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void openDealerTypeScreen() {
        // Called after the user type is set in each onClick branch, so the type is recorded before
        // the next screen starts.
        Intent intent = new Intent(this, RegistrationDealerTypeActivity.class);
        intent.putExtras(createResultBundle());
        startActivityForResult(intent, REGISTRATION_ACTIVITY);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view id set nothing and open nothing.
        switch (view.getId()) {
            case R.id.mechanicalButton:
                registrationData.setUserType("MECHANICAL");
                openDealerTypeScreen();
                break;

            case R.id.collisionButton:
                registrationData.setUserType("COLLISION");
                openDealerTypeScreen();
                break;

            case R.id.dealerButton:
                registrationData.setUserType("DEALER");
                openDealerTypeScreen();
                break;
        }
    }
}
