/*
 * Holds a nonce string, with no accessors and only the default constructor.
 */
package com.obbetix.messenger.android.layer.model;

public class AuthChallengeRequest {


    private String nonce;

}
