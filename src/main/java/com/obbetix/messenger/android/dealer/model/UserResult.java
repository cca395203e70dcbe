/*
 * Holds one user entry for display, with id, names, display name and shop name. It can be built
 * empty or from a DealerUser, and the shop name is always set separately.
 */
package com.obbetix.messenger.android.dealer.model;

public class UserResult {
    private String userID;
    private String firstName;
    private String lastName;
    private String displayName;

    private String shopName;

    public UserResult(){

    }

    public UserResult(DealerUser dealerUser) {
        this.userID = dealerUser.getIdmId();
        this.firstName = dealerUser.getFirstName();
        this.lastName = dealerUser.getLastName();
        // Joins the two names with one space; string concatenation writes a null name as the text
        // "null".
        displayName = dealerUser.getFirstName() + " " + dealerUser.getLastName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShopName() { return shopName;  }

    public String getUserID () { return userID; }

    public void setShopName(String shopName) { this.shopName = shopName; }
}
