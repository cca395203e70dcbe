/*
 * Volley error callback for the name screen: it chooses an error dialog from the HTTP status, if
 * there is one, then clears the screen's loading state.
 */
package com.obbetix.messenger.android.registration;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.obbetix.messenger.android.microcatmessenger.R;

class RegistrationErrorListener implements Response.ErrorListener {
    RegistrationNameActivity activity;

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error.networkResponse != null) {
            // Status 417 gets its own message plus a try-again hint. Other statuses, and failures
            // with no response at all such as timeouts, show the error's localized message.
            if (error.networkResponse.statusCode == 417) {
                activity.showTitledDialog(activity.getString(R.string.registration_error), activity.getString(R.string.invalid_usrename_password) + " " + activity.getString(R.string.please_try_again));
            } else {
                activity.showResourceDialog(R.string.registration_error, R.string.registration_error, error.getLocalizedMessage(), ": ");
            }
        } else {
            activity.showResourceDialog(R.string.registration_error, R.string.registration_error, error.getLocalizedMessage(), ": ");
        }

        activity.setLoading(false);
    }
}
