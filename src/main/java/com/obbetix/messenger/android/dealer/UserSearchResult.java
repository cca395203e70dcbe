/*
 * Holds a user search's dealer-user and shop-user result sets, a success flag and an error
 * message; only the dealer-user set is exposed.
 */
package com.obbetix.messenger.android.dealer;

import com.obbetix.messenger.android.dealer.model.UserResult;

import java.util.Set;

/**
 * Contain search result.
 */

public class UserSearchResult {

    private Set<UserResult> dealerUserResults;

    private Set<UserResult> shopUserResults;

    private Boolean success;

    private String errorMessage;

    public Set<UserResult> getDealerUserResults() {
        return dealerUserResults;
    }
}
