/*
 * Mutable holder for a customer's first, last and shop names and user type. SettingsActivity sends
 * it when saving details and reads the reply back into the same type.
 */
package com.obbetix.messenger.android.registration.model;

public class CustomerDetails {

    private String firstName;

    private String lastName;

    private String shopName;

    /**
     * SettingsActivity sets this to one of the MECHANICAL, COLLISION or DEALER constants from
     * RegistrationData.
     */
    private String userType;

    public String getFirstName() { return this.firstName; }

    public String getLastName() { return this.lastName; }

    public String getShopName() { return this.shopName; }

    public String getUserType() { return this.userType; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public void setShopName(String shopName) { this.shopName = shopName; }

    public void setUserType( String userType) { this.userType = userType; }

}
