/*
 * Lists every ISO country as a tappable row showing the localized name, the dialing code from
 * libphonenumber and the two-letter code. Tapping a row logs an analytics event and returns that
 * code to the caller under "countryCode" with RESULT_OK. Back or the home arrow cancels with
 * RESULT_CANCELED and returns no code. The analytics instance is created at the end of onCreate,
 * before any tap or onResume can use it.
 */
package com.obbetix.messenger.android.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.microcatmessenger.R;

import java.util.Locale;

public class CountrySelectionActivity extends BaseRegistrationActivity  {

    private FirebaseAnalytics mFirebaseAnalytics;

    private void returnCountryCode(String countryCode) {
        Bundle params = new Bundle();

        params.putString("country_code", countryCode);
        mFirebaseAnalytics.logEvent("new_country_selected", params);

        Intent result = new Intent();
        result.putExtra("countryCode", countryCode);
        setResult(Activity.RESULT_OK, result);

        finish();
    }

    @Override
    public void onBackPressed() {
        // Overrides the base class, which would return RESULT_OK with registration data; backing
        // out here returns no country.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_selection);
        setTitle(R.string.country_select);

        TableLayout countryTable = findViewById(R.id.country_table);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Rows are added in the order Locale returns the codes. index counts only the rows
        // actually added, so a failed country leaves no gap in the table.
        String[] countryCodes = Locale.getISOCountries();
        int index = 0;

        for (String countryCode : countryCodes) {
            // Any exception while building a row is swallowed, so that country is simply left out
            // of the table.
            try {
                // A locale with an empty language makes getDisplayCountry return the name in the
                // device's default language.
                Locale locale = new Locale("", countryCode);
                String countryAbbreviation = locale.getCountry();
                String countryName = locale.getDisplayCountry();

                ViewGroup tableItem = (ConstraintLayout) inflater.inflate(R.layout.list_item_country, null);
                TextView name = tableItem.findViewById(R.id.list_item_country_name);
                name.setText(countryName);
                TextView prefix = tableItem.findViewById(R.id.list_item_country_prefix);
                // getCountryCodeForRegion returns 0 for a region libphonenumber does not know, so
                // such a row shows "+0".
                prefix.setText("+" + phoneUtil.getCountryCodeForRegion(countryAbbreviation));
                TextView abbreviation = tableItem.findViewById(R.id.list_item_country_code);
                abbreviation.setText(countryAbbreviation);
                tableItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the code back from the tapped row's own text view, so each
                        // listener returns the code of its own row.
                        String abbreviation = "" + ((TextView) v.findViewById(R.id.list_item_country_code)).getText();
                        returnCountryCode(abbreviation);
                    }
                });

                countryTable.addView(tableItem, index);
                index++;
            } catch (Exception ex) {}
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through this class's own onBackPressed, so it cancels instead of
        // returning registration data.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            onBackPressed();
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Signup - Country Selection", null);
    }
}
