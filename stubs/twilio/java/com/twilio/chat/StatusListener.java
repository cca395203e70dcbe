/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import android.util.Log;

/**
 * Receives the outcome of an asynchronous call that has no result, on the main thread.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    /**
     * Logs the error; callers override it to act on it.
     */
    public void onError(ErrorInfo errorInfo) {
        Log.e("StatusListener", "Error " + errorInfo.getCode() + ": " + errorInfo.getMessage());
    }
}
