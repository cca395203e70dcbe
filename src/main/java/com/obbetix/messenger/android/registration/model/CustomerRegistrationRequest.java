/*
 * Registration request that adds country code, names, shop and user type to the login request
 * fields, all filled from a RegistrationData in the constructor.
 */
package com.obbetix.messenger.android.registration.model;

import com.obbetix.messenger.android.util.Util;

public class CustomerRegistrationRequest extends CustomerLoginRequest {

    private String countryCode;

    private String firstName;

    private String lastName;

    private String shopName;

    private String userType;

    /**
     * Copies every field from the registration data. The region code becomes countryCode, the
     * device identifier comes from Util.getDeviceName, and createRefreshToken is set to TRUE
     * explicitly.
     */
    public CustomerRegistrationRequest( RegistrationData registrationData ) {
        super();
        setMobilePhone( registrationData.getMobilePhoneNumber() );
        setFirstName( registrationData.getFirstName() );
        setLastName( registrationData.getLastName() );
        setShopName( registrationData.getShopName() );
        setVerificationCode( registrationData.getVerifyPhoneCode() );
        setCreateRefreshToken( Boolean.TRUE );
        setDeviceIdentifier( Util.getDeviceName() );
        setUserType( registrationData.getUserType() );
        setCountryCode( registrationData.getRegionCode() );
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

}
