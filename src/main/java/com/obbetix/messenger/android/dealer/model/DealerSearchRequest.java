/*
 * Carries a search term and a dealer id. Both fields can be set but have no getters.
 */
package com.obbetix.messenger.android.dealer.model;

public class DealerSearchRequest {
    private String searchTerm;
    private String dealerId;

    public void setDealerId(String dealerId) { this.dealerId = dealerId; }

    public void setSearchTerm(String searchTerm) { this.searchTerm = searchTerm; }

}
