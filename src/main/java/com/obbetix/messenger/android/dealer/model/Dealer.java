/*
 * Holds one dealer with its teams as read from a search result. Only the expanded flag has a
 * setter; it starts false, and every other field is read-only through its getter.
 */
package com.obbetix.messenger.android.dealer.model;

import java.util.List;

public class Dealer {
    private String companyType;
    private String id;
    private String name;
    private String idmId;
    private List<DealerTeam> teams;
    private boolean isExpanded = false;

    public String getCompanyType() {
        return companyType;
    }

    public String getId() {
        return id;
    }

    public String getIdmId() {
        return idmId;
    }

    public String getName() {
        return name;
    }

    public List<DealerTeam> getTeams() {
        return teams;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

}
