/*
 * Holds the outcome of an authentication check: a validity flag, an app-version status and a
 * dealer user, all read through getters only.
 */
package com.obbetix.messenger.android.registration.model;

import com.obbetix.messenger.android.dealer.model.DealerUser;

public class AuthVerificationResult {
    /**
     * Defaults to false, and versionStatus starts as a fresh instance, so an object whose fields
     * are never filled reports invalid.
     */
    private boolean valid = false;
    private VersionStatus versionStatus = new VersionStatus();
    private DealerUser dealerUser;

    public DealerUser getDealerUser() {
        return this.dealerUser;
    }

    public VersionStatus getVersionStatus() {
        return versionStatus;
    }

    public boolean isValid() {
        return valid;
    }
}
