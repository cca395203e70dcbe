/*
 * Version-check flags whose defaults, valid and not failing, make a fresh instance report an
 * acceptable version.
 */
package com.obbetix.messenger.android.registration.model;

public class VersionStatus {

    private Boolean versionValid = Boolean.TRUE;

    private Boolean versionShouldFail = Boolean.FALSE;

    public Boolean getVersionShouldFail() {
        return versionShouldFail;
    }

    public Boolean getVersionValid() {
        return versionValid;
    }
}
