/*
 * Write-only login request carrying a phone number, verification code, device identifier, email
 * and locale, with setters but no getters.
 */
package com.obbetix.messenger.android.registration.model;

public class CustomerLoginRequest {

    private String mobilePhone;

    private String verificationCode;

    /**
     * Defaults to TRUE, so a refresh token is requested unless a caller sets it otherwise.
     */
    private Boolean createRefreshToken = Boolean.TRUE;

    private String deviceIdentifier;

    private String email;

    private String locale;

    public void setCreateRefreshToken( Boolean createRefreshToken ) {
        this.createRefreshToken = createRefreshToken;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

}
