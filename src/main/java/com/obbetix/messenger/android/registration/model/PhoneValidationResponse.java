/*
 * Validation reply holding an error message, a success flag and an availability flag.
 */
package com.obbetix.messenger.android.registration.model;

public class PhoneValidationResponse {

    private String errorMessage;

    private Boolean success;

    private Boolean available;

}
