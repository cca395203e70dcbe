/*
 * Base for the registration screens. It carries a RegistrationData object from step to step as a
 * Serializable extra under "registrationData". The object is loaded from the launching intent in
 * onCreate, and again from the result of any child screen started with REGISTRATION_ACTIVITY. It
 * is handed back with RESULT_OK when the user presses back or the home arrow. The base also hides
 * the soft keyboard when a touch moves or ends outside the focused EditText.
 */
package com.obbetix.messenger.android.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.obbetix.messenger.android.BaseActivity;
import com.obbetix.messenger.android.registration.model.RegistrationData;

abstract class BaseRegistrationActivity extends BaseActivity {

    /**
     * Child screens must be started with this request code for onActivityResult to reload the data
     * they return; results with other codes are ignored.
     */
    protected static final int REGISTRATION_ACTIVITY = 3456;

    protected RegistrationData registrationData;

    /**
     * Prepare the result bundle to be sent back to the previous Activity in the wizard
     * @return The bundle containing all of the relevant registration data
     */
    protected Bundle createResultBundle() {

        Bundle bundle = new Bundle();
        bundle.putSerializable("registrationData", registrationData);

        return bundle;
    }

    /**
     * Unpack the Bundle for an input Intent and load the results into registrationData
     * @param data The Intent containing the received bundle
     */
    protected void loadRegistrationData(Intent data) {
        // A missing intent, missing extras, or an extra of another type leaves the current
        // registrationData unchanged. A new empty object is created only when nothing has been
        // loaded yet, so registrationData is never null after this call.
        if (data != null) {
            Bundle bundle = data.getExtras();

            if (bundle != null && bundle.getSerializable("registrationData") instanceof RegistrationData) {
                registrationData = (RegistrationData) bundle.getSerializable("registrationData");
            }
        }

        if (registrationData == null) {
            registrationData = new RegistrationData();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            super.setTitle(title);
        } else {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        View v = getCurrentFocus();

        // Applies only when an EditText has focus and is not a webkit class, and only to move and
        // up events, so a touch that has just started does not close the keyboard.
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Maps raw screen coordinates into the parent's coordinates so they can be compared
            // with the view's bounds. Example: a view at left 20 in its parent sits at screen x
            // 100; a touch at rawX 90 gives 90 + 20 - 100 = 10, which is below 20, so the keyboard
            // is hidden.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight()|| y < v.getTop() || y > v.getBottom()) {
                hideKeyboard(this);
            }
        }

        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(event);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (imm != null) {
                // Uses the decor view's window token, so the keyboard is hidden whichever view
                // holds focus.
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Provide the necessary back arrow to each page
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true);

        loadRegistrationData(getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back counts as success and returns the current data, so the previous step keeps the
        // changes made on this one.
        Intent data = new Intent();
        data.putExtras(createResultBundle());
        setResult(Activity.RESULT_OK, data);

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REGISTRATION_ACTIVITY) {
            loadRegistrationData(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate goes through onBackPressed, so it returns the same
        // result as the back key.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            onBackPressed();
            return true;
        }
    }
}
