/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import android.util.Log;

/**
 * Receives the result of an asynchronous call, on the main thread.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    /**
     * Logs the error; callers override it to act on it.
     */
    public void onError(ErrorInfo errorInfo) {
        Log.e("CallbackListener", "Error " + errorInfo.getCode() + ": " + errorInfo.getMessage());
    }
}
