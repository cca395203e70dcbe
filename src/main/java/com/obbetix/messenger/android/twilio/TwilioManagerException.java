/*
 * Checked exception type that declares no members of its own.
 */
package com.obbetix.messenger.android.twilio;

public class TwilioManagerException extends Exception {
}
