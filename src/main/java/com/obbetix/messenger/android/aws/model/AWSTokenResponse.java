/*
 * Reply to the get_aws_token request made in refresh; a field stays null when the reply does not
 * fill it.
 */
package com.obbetix.messenger.android.aws.model;

public class AWSTokenResponse {
    private String identityId;
    private String identityToken;

    public String getIdentityId() {
        return identityId;
    }

    public String getIdentityToken() {
        return identityToken;
    }
}
