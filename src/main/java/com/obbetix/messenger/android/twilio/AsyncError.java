/*
 * Wraps the error message passed to a listener's onError callback.
 */
package com.obbetix.messenger.android.twilio;

public class AsyncError {
    private String message;

    public AsyncError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
