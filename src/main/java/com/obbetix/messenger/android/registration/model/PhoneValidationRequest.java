/*
 * Holds a single phone number for a validation request.
 */
package com.obbetix.messenger.android.registration.model;

public class PhoneValidationRequest {
    private String phoneNumber;
}
