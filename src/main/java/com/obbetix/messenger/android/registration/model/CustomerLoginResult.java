/*
 * Read-only login reply: a success flag, an error message, the user id, access and refresh tokens,
 * and the name, shop and type as plain strings.
 */
package com.obbetix.messenger.android.registration.model;

public class CustomerLoginResult {

    private String errorMessage;

    private String userId;

    private String accessToken;

    private String firstName;

    private String lastName;

    private String shopName;

    private String type;

    private String refreshToken;

    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean success;

    public String getAccessToken() {
        return accessToken;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getShopName() {
        return shopName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

}
