/*
 * Holds one dealer user: ids, names, user type, team id and three Boolean flags. UserResult copies
 * this user's idmId, first name and last name.
 */
package com.obbetix.messenger.android.dealer.model;

public class DealerUser {
    private String id;
    private String idmId;
    private String firstName;
    private String lastName;
    private String userType;
    private String teamId;
    /**
     * These fields are boxed but start as false, so their getters return false rather than null
     * unless a later assignment stores null.
     */
    private Boolean superserviceEnabled = false;
    private Boolean chatEnabled = false;
    private Boolean contactsSuperserviceCustomers = false;

    public Boolean getChatEnabled() {
        return chatEnabled;
    }
    public String getFirstName() {
        return firstName;
    }
    public String getIdmId() {
        return idmId;
    }
    public String getLastName() {
        return lastName;
    }
    public Boolean getSuperserviceEnabled() {
        return superserviceEnabled;
    }
    public String getUserType() {
        return userType;
    }

}
