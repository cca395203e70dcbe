/*
 * Holds one dealer team with its dealer users and three flags that all start false. Only the
 * expanded flag can be changed, through setExpanded; usersVisibleToShops is read-only.
 */
package com.obbetix.messenger.android.dealer.model;

import java.util.ArrayList;

public class DealerTeam {
    private String id;
    private String name;
    private boolean isExpanded = false;
    private boolean isIMT = false;
    private boolean usersVisibleToShops = false;

    private ArrayList<DealerUser> dealerUsers;

    public ArrayList<DealerUser> getDealerUsers() {
        return dealerUsers;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public boolean isUsersVisibleToShops() { return usersVisibleToShops; }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

}
