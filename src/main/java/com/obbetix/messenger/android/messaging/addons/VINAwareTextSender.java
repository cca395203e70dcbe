/*
 * Records a "vin_manually_typed" Firebase Analytics event, with no parameters, through the held
 * activity reference; logManualVinEntry is the method both Volley lookup listeners call.
 */
package com.obbetix.messenger.android.messaging.addons;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public class VINAwareTextSender {

    private VINUtils vinParser;
    private int mMaxNotificationLength = 0;

    private WeakReference<Activity> mActivity;

    final void logManualVinEntry(String vin, String description) {
        if (mActivity != null) {

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity.get());
            mFirebaseAnalytics.logEvent("vin_manually_typed", null);

        }
    }
}
