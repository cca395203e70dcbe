/*
 * Callback pair for asynchronous work: onSuccess with a typed result, or onError.
 */
package com.obbetix.messenger.android.twilio;

public class AsyncResponse<T> {
    public interface Listener<T> {
        void onSuccess(T response);
        void onError(AsyncError error);
    }
}
