/*
 * Holds an identity token string, with no accessors or setters.
 */
package com.obbetix.messenger.android.layer.model;

public class AuthChallengeResponse {
    private String identityToken;
}
