/*
 * Sets up the process-wide services once, when the app starts: Firebase, the Twilio manager, the
 * Room database, the localisation manager, the Picasso image loader, and a Cognito credentials
 * provider. Each one is given the application context rather than an activity, so it can outlive
 * any screen.
 */
package com.obbetix.messenger.android;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.twilio.TwilioManager;

public class App extends Application {

    /**
     * Assigned at the top of onCreate, before any of the managers below are initialised.
     */
    private static App sApp;

    @Override
    public void onCreate() {
        super.onCreate();

        sApp = this;

        // What FirebaseInitProvider does before onCreate on a device; Robolectric installs no providers.
        FirebaseApp.initializeApp(this);

        TwilioManager.getInstance().init(getApplicationContext());
        MessengerDatabase.init(getApplicationContext());
        LocalisationManager.getInstance().setContext(getApplicationContext());

        // Picasso accepts only one singleton per process and throws IllegalStateException on a
        // second call, so this must run only once.
        Picasso.setSingletonInstance(new Picasso.Builder(this).build());

        // Initialize the Amazon Cognito credentials provider
        try {
            // Any exception from building the provider is logged rather than thrown, so the app
            // still finishes starting up.
            new CognitoCachingCredentialsProvider(
                    this.getApplicationContext(),
                    "us-west-2:YOUR_IDENTITY_POOL_ID",
                    Regions.US_WEST_2
            );
        } catch (Exception e) {
            Log.e("App", "Unable to initialize the CognitoCachingCredentialsProvider", e);
        }
    }
}
