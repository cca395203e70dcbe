/*
 * Holds the outcome of a dealer search: a success flag, an error message, and lists of dealers,
 * imtDealers and customers, each exposed only through a getter.
 */
package com.obbetix.messenger.android.dealer.model;

import java.util.ArrayList;

public class DealerSearchResults {
    /**
     * This is a boxed Boolean, so it can be null if no value was assigned, and unboxing it would
     * then throw.
     */
    private Boolean success;
    private String errorMessage;
    private ArrayList<Dealer> dealers;
    private ArrayList<Dealer> imtDealers;
    private ArrayList<UserResult> customers;

    public ArrayList<UserResult> getCustomers() {
        return customers;
    }
    public ArrayList<Dealer> getDealers() {
        return dealers;
    }
    public String getErrorMessage() { return errorMessage; }
    public ArrayList<Dealer> getImtDealers() { return imtDealers; }
    public Boolean getSuccess() { return success; }
}
