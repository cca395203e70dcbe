/*
 * Request object carrying one refresh token, set through its only setter.
 */
package com.obbetix.messenger.android.registration.model;

public class RefreshTokenRequest {

    private String refreshToken;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

}
