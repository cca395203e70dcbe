/*
 * Volley string-response callback for the name screen: it clears that screen's loading state, then
 * parses the reply as JSON and reads accessToken.
 */
package com.obbetix.messenger.android.registration;

import com.android.volley.Response;

import com.obbetix.messenger.android.microcatmessenger.R;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenListener implements Response.Listener<String> {
    RegistrationNameActivity activity;

    @Override
    public void onResponse(String response) {
        activity.setLoading(false);
        try {
            JSONObject accessTokenObject = new JSONObject(response);
            // A reply that is not a JSON object, or one without accessToken, throws JSONException
            // and ends in the remote-system error dialog.
            accessTokenObject.getString("accessToken");
        } catch (JSONException e) {
            activity.showResourceDialog(R.string.registration_error, R.string.remote_system_error, e.toString(), ": ");
        }
    }
}
