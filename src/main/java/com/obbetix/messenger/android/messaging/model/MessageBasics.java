/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package com.obbetix.messenger.android.messaging.model;

public interface MessageBasics {
}
