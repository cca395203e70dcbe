/*
 * Settings screen that shows the stored customer's name, shop and user type, lets them edit and
 * save those details to the server, and offers logout, a dealer upgrade screen and a demo video. A
 * single isEditing flag drives the two-button layout: updateEditMode swaps the edit fields for
 * read-only labels and relabels the buttons, while refreshDetails refills both from the saved
 * session. Saving posts a CustomerDetails through a Volley queue created in onCreate and stopped
 * in onDestroy, and the reply is written back to the session before the screen is refreshed.
 * onResume reruns refreshDetails and then updateEditMode, so the screen picks up session changes
 * made on other screens.
 */
package com.obbetix.messenger.android.registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.messaging.BaseMessagingActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.model.CustomerDetails;
import com.obbetix.messenger.android.registration.model.RegistrationData;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.video.DemoVideoActivity;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

public class SettingsActivity extends BaseMessagingActivity {

    private Button dealerLoginButton;

    private EditText firstNameField;

    private EditText lastNameField;

    private Button leftButton;

    private EditText shopNameField;

    private Button rightButton;

    private ProgressBar activitySpinner;

    /**
     * Created in onCreate and stopped in onDestroy, so requests can only be added between those
     * two callbacks.
     */
    private RequestQueue queue;

    private Spinner userTypeSpinner;

    private TextView accountInfoLabel;

    private TextView nameLabel;

    private TextView shopNameLabel;

    private TextView userTypeLabel;

    /**
     * Edit-mode flag read by updateEditMode and both button handlers. It is not reset in onResume,
     * so edit mode survives leaving and returning to the screen.
     */
    private Boolean isEditing = Boolean.FALSE;

    /**
     * Hides the soft keyboard using the decor view's window token, which works whichever view
     * holds focus. Each null check makes the call a no-op rather than a crash when the activity,
     * window or decor view is missing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Hands the base messaging activity this screen's layout, menu and title resources.
     */
    public SettingsActivity() {
        super(R.layout.activity_settings, R.menu.menu_settings, R.string.action_settings, true);
    }

    /**
     * Asks for confirmation before logging out. The cancel button has no listener, so it only
     * closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_logout);
        builder.setMessage(R.string.logout_confirmation);
        builder.setPositiveButton( R.string.button_logout, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logout();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the request from the current field values and posts it. Edit mode ends only in the
     * success listener, so a failed save keeps the user's typed values on screen for a retry.
     */
    private void saveDetails() {

        CustomerDetails customerDetails = new CustomerDetails();
        customerDetails.setFirstName( firstNameField.getText().toString());
        customerDetails.setLastName( lastNameField.getText().toString());
        customerDetails.setShopName( shopNameField.getText().toString());
        String userTypeString = null;
        // Spinner positions 0, 1 and 2 map to MECHANICAL, COLLISION and DEALER, the same order
        // refreshDetails uses in reverse. Any other position leaves userType null.
        switch ( userTypeSpinner.getSelectedItemPosition()) {
            case 0:
                userTypeString =  RegistrationData.MECHANICAL;
                customerDetails.setUserType(userTypeString);
                break;
            case 1:
                userTypeString =  RegistrationData.COLLISION;
                customerDetails.setUserType(userTypeString);
                break;
            case 2:
                userTypeString =  RegistrationData.DEALER;
                customerDetails.setUserType(userTypeString);
                break;
        }

        // Disables all three buttons until a listener clears loading, which blocks a second save
        // while one is in flight.
        setLoading(Boolean.TRUE);

        // Alias for the activity, needed inside the anonymous listeners where this refers to the
        // listener.
        SettingsActivity strongSelf = this;
        VolleyObjectRequest<CustomerDetails> saveDetailsRequest = new VolleyObjectRequest<CustomerDetails>(

                "https://api.chat-service.example/v1/chat/customer/save_details",
                customerDetails,
                CustomerDetails.class,
                this,
                new Response.Listener<CustomerDetails>() {
                    @Override
                    public void onResponse( CustomerDetails customerDetails ) {
                        // The session is filled from the server's reply rather than the typed
                        // fields, so whatever the server stored is what gets shown.
                        setLoading(Boolean.FALSE);
                        SettingsActivity.this.isEditing = Boolean.FALSE;
                        ConsumerAuthSessionData userData = new ConsumerAuthSessionData(strongSelf);
                        userData.setFirstName(customerDetails.getFirstName());
                        userData.setLastName(customerDetails.getLastName());
                        userData.setShopName(customerDetails.getShopName());
                        // A save always records the NO_AUTH variant of the type. For example, a
                        // reply of DEALER becomes DEALER_NO_AUTH.
                        switch ( customerDetails.getUserType() ) {
                            case RegistrationData.MECHANICAL:
                                userData.setType(ConsumerAuthSessionData.UserType.MECHANICAL_NO_AUTH);
                                break;
                            case RegistrationData.COLLISION:
                                userData.setType(ConsumerAuthSessionData.UserType.COLLISION_NO_AUTH);
                                break;
                            case RegistrationData.DEALER:
                                userData.setType(ConsumerAuthSessionData.UserType.DEALER_NO_AUTH);
                                break;
                        }
                        // Persisted before refreshDetails runs, because refreshDetails reads a new
                        // ConsumerAuthSessionData and would otherwise show the old values.
                        userData.saveToPreferences(strongSelf);

                        SettingsActivity.this.updateEditMode();
                        SettingsActivity.this.refreshDetails();
                        FirebaseAnalytics.getInstance(strongSelf).logEvent( "settings_changed",null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError volleyError ) {
                        // Appends Volley's localized message to the error text, then re-enables
                        // the buttons; edit mode is left on.
                        showMessageWithSuffix(R.string.error,R.string.unable_save_detail,volleyError.getLocalizedMessage());
                        setLoading( Boolean.FALSE );
                    }
                }
        );
        queue.add( saveDetailsRequest );
    }

    /**
     * Greys a button to half opacity and stops clicks, rather than using setEnabled.
     */
    private void setButtonDisabled(Button button, Boolean disabled) {
        button.setAlpha( disabled? 0.5f: 1.0f);
        button.setClickable( !disabled );
    }

    /**
     * The edit fields and the read-only labels occupy the same places, so exactly one set is
     * visible. INVISIBLE rather than GONE keeps the layout from shifting when they swap.
     */
    private void updateEditMode() {
        if ( this.isEditing) {
            firstNameField.setVisibility(View.VISIBLE);
            lastNameField.setVisibility(View.VISIBLE);
            shopNameField.setVisibility(View.VISIBLE);
            userTypeSpinner.setVisibility(View.VISIBLE);
            nameLabel.setVisibility(View.INVISIBLE);
            shopNameLabel.setVisibility(View.INVISIBLE);
            userTypeLabel.setVisibility(View.INVISIBLE);
            // The right button reads Save or Edit and the left one Cancel or Logout, which matches
            // the branches in rightButtonTapped and leftButtonTapped.
            rightButton.setText(R.string.button_save);
            leftButton.setText(R.string.button_cancel);
        } else {
            firstNameField.setVisibility(View.INVISIBLE);
            lastNameField.setVisibility(View.INVISIBLE);
            shopNameField.setVisibility(View.INVISIBLE);
            userTypeSpinner.setVisibility(View.INVISIBLE);
            nameLabel.setVisibility(View.VISIBLE);
            shopNameLabel.setVisibility(View.VISIBLE);
            userTypeLabel.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.button_edit);
            leftButton.setText(R.string.button_logout);

        }
    }

    /**
     * Refills both the edit fields and the read-only labels, so cancelling an edit discards typed
     * values and a save shows the stored result.
     */
    private void refreshDetails() {
        ConsumerAuthSessionData userSession = new ConsumerAuthSessionData( this );
        firstNameField.setText(userSession.getFirstName());
        lastNameField.setText(userSession.getLastName());
        shopNameField.setText(userSession.getShopName());
        nameLabel.setText(userSession.getFirstName() + " " + userSession.getLastName());
        shopNameLabel.setText(userSession.getShopName());
        Integer userTypeInteger = null;
        // A null type leaves the spinner selection and type label as they were. Both the NO_AUTH
        // and AUTHENTICATED variants of a type map to the same spinner index.
        if ( userSession.getType() != null ) {
            switch (userSession.getType()) {
                case MECHANICAL_NO_AUTH:
                case MECHANICAL_AUTHENTICATED:
                    userTypeInteger = 0;
                    userTypeLabel.setText(R.string.mechanical);
                    break;
                case COLLISION_NO_AUTH:
                case COLLISION_AUTHENTICATED:
                    userTypeInteger = 1;
                    userTypeLabel.setText(R.string.collision);
                    break;
                case DEALER_NO_AUTH:
                case DEALER_AUTHENTICATED:
                    userTypeInteger = 2;
                    userTypeLabel.setText(R.string.dealer);
                    break;
            }
            if (userTypeInteger != null ) {
                userTypeSpinner.setSelection(userTypeInteger);
            }
        }
        // Authenticated users see licensing text and lose the dealer login and Edit buttons, so
        // their details cannot be edited here. Every other type sees the upgrade prompt with both
        // buttons.
        if ( userSession.getType() == ConsumerAuthSessionData.UserType.MECHANICAL_AUTHENTICATED ||
                userSession.getType() == ConsumerAuthSessionData.UserType.COLLISION_AUTHENTICATED ||
                userSession.getType() == ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED) {
            String licensingInfo = "";
            if (userSession.getMicrocatMessenger()) {
                licensingInfo = licensingInfo + this.getString( R.string.licensed_for_microcat_messenger);
            }
            // The newline is added only when both licences apply. For example, both flags give
            // "first line\nsecond line", while only the second flag gives just the second line.
            if ( userSession.getMicrocatMessenger() && userSession.getSuperserviceMessenger() ) {
                licensingInfo = licensingInfo + "\n";
            }
            if (userSession.getSuperserviceMessenger() ) {
                licensingInfo = licensingInfo + this.getString( R.string.licensed_for_superservice_messenger);
            }
            accountInfoLabel.setText(licensingInfo);
            accountInfoLabel.setVisibility(View.VISIBLE);
            dealerLoginButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            accountInfoLabel.setText(R.string.settings_upgrade_account);
            accountInfoLabel.setVisibility(View.VISIBLE);
            dealerLoginButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disables or re-enables all three buttons together and shows the progress spinner only while
     * loading.
     */
    private void setLoading( Boolean loading ) {
        setButtonDisabled( leftButton, loading );
        setButtonDisabled( rightButton, loading );
        setButtonDisabled( dealerLoginButton, loading );
        activitySpinner.setVisibility( loading ? View.VISIBLE : View.INVISIBLE );
    }

    /**
     * Opens the dealer upgrade screen. onResume refreshes this screen when it returns.
     */
    public void dealerLoginButtonTapped( View view ) {
        Intent intent = new Intent(this, DealerUpgradeAccountActivity.class);
        startActivity( intent );
    }

    /**
     * Hides the keyboard when a touch is released or dragged outside the focused EditText. Focused
     * views whose class is in android.webkit are skipped.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        View v = getCurrentFocus();
        if ( v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP ||
                        ev.getAction() == MotionEvent.ACTION_MOVE ) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith( "android.webkit." )) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen( scrcoords );
            // Converts the raw screen coordinates into the view's parent coordinates so they can
            // be compared with getLeft and getRight. For example, with left 20 and the view drawn
            // at screen x 120, a raw x of 100 gives 100 + 20 - 120 = 0, which is below 20, so the
            // keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if ( x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                hideKeyboard( this );
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * In edit mode this acts as Cancel; otherwise it acts as Logout.
     */
    public void leftButtonTapped(View view) {
        if (this.isEditing) {
            this.isEditing = !this.isEditing;
            // Reloads the fields from the session before leaving edit mode, which throws away
            // unsaved edits.
            refreshDetails();
            updateEditMode();
        } else {
            showLogoutDialog();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // The adapter set below is read by index in saveDetails and refreshDetails, which treat
        // positions 0, 1 and 2 as mechanical, collision and dealer.
        firstNameField = findViewById( R.id.registrationFirstNameField );
        lastNameField = findViewById( R.id.registrationLastNameField );
        shopNameField = findViewById( R.id.registrationShopNameField );
        userTypeSpinner = findViewById( R.id.userTypeSpinner );

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.userTypes, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        userTypeSpinner.setAdapter(adapter);

        nameLabel = findViewById( R.id.nameLabel );

        shopNameLabel = findViewById( R.id.shopNameLabel );

        userTypeLabel = findViewById( R.id.userTypeLabel );

        activitySpinner = findViewById( R.id.activitySpinner );

        leftButton = findViewById( R.id.leftButton );

        rightButton = findViewById( R.id.rightButton );

        accountInfoLabel = findViewById( R.id.accountInfoLabel );
        dealerLoginButton = findViewById( R.id.dealerLoginButton );

        TextView versionTextView = findViewById( R.id.versionTextView );
        versionTextView.setText( "1.3.1 (40)" );

        // One queue per activity instance, used by saveDetails.
        queue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue before teardown.
        queue.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fills the data before updateEditMode chooses which views are visible.
        refreshDetails();
        updateEditMode();

        FirebaseAnalytics.getInstance(this).setCurrentScreen( this,"Settings", null );
    }

    /**
     * Clears the saved session and resets the messaging manager, then starts the launch screen.
     * finish removes this screen so Back cannot return to it.
     */
    public void logout() {
        ConsumerAuthSessionData.clearSavedSession( this );
        TwilioManager.getInstance().reset();
        Intent intent = new Intent( this, LaunchActivity.class );
        startActivity(intent);
        finish();
    }

    /**
     * In edit mode this acts as Save; otherwise it enters edit mode. The fields already hold the
     * session values that refreshDetails set in onResume.
     */
    public void rightButtonTapped(View view) {
        if (this.isEditing) {
            saveDetails();
        } else {
            this.isEditing = !this.isEditing;
            updateEditMode();
        }
    }

    public void showVideo( View view ) {
        Intent intent = new Intent( this, DemoVideoActivity.class);
        // Asks the video screen to close when playback ends.
        intent.putExtra( DemoVideoActivity.EXIT_WHEN_FINISHED, Boolean.TRUE );
        startActivity( intent );
    }

}
