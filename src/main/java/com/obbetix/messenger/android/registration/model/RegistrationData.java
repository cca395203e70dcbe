/*
 * Serializable holder that gathers a user's sign-up details, including names, phone, verification
 * code, region and user type. CustomerRegistrationRequest copies these fields into a request,
 * turning regionCode into countryCode.
 */
package com.obbetix.messenger.android.registration.model;

import java.io.Serializable;

/**
 * Serializable, so an instance can be stored in a Bundle or an Intent extra.
 */
public class RegistrationData implements Serializable {


    /**
     * The allowed userType values. SettingsActivity maps spinner positions 0, 1 and 2 to
     * MECHANICAL, COLLISION and DEALER and switches on these strings when handling a save reply.
     */
    public static final String COLLISION = "COLLISION";

    public static final String DEALER = "DEALER";

    public static final String MECHANICAL = "MECHANICAL";

    private String firstName;

    private String lastName;

    private String mobilePhoneNumber;

    private String phonePrefix;

    private String shopName;

    private String verifyPhoneCode;

    private String regionCode;

    private String userType;

    public String getFirstName() { return this.firstName; }

    public String getLastName() { return this.lastName; }

    public String getMobilePhoneNumber() { return this.mobilePhoneNumber; }

    public String getRegionCode() { return this.regionCode; }

    public String getShopName() { return this.shopName; }

    public String getUserType() { return this.userType; }

    public String getVerifyPhoneCode() { return this.verifyPhoneCode; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public void setMobilePhoneNumber(String mobilePhoneNumber) { this.mobilePhoneNumber = mobilePhoneNumber; }

    public void setRegionCode( String regionCode ) {
        this.regionCode = regionCode;
    }

    public void setShopName(String shopName) { this.shopName = shopName; }

    public void setUserType( String userType) { this.userType = userType; }

    public void setVerifyPhoneCode( String verifyPhoneCode ) { this.verifyPhoneCode = verifyPhoneCode; }

}
