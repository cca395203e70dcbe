/*
 * Login result extended with a new customer id field.
 */
package com.obbetix.messenger.android.registration.model;

public class CustomerRegistrationResult extends CustomerLoginResult {

    private String newCustomerId;

}
