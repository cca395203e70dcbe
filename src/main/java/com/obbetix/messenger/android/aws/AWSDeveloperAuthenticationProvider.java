/*
 * Cognito developer-authenticated identity provider that gets its identity id and token from the
 * app's chat backend. getIdentityId returns a cached id and calls refresh when none has been
 * fetched yet. refresh sends a Volley request to the backend's get_aws_token endpoint, waits for
 * the reply, stores the id, and passes the id and token to the SDK through update. Because refresh
 * blocks the calling thread for up to 30 seconds, it must run off the main thread.
 */
package com.obbetix.messenger.android.aws;

import android.content.Context;

import com.android.volley.RequestQueue;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.obbetix.messenger.android.aws.model.AWSTokenResponse;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

import java.util.concurrent.TimeUnit;

public class AWSDeveloperAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    // AWS Developer accountId, identityPoolId, region and developerProvider
    private static final String accountId = "YOUR_AWS_ACCOUNT_ID";
    private static final String identityPoolId = "us-west-2:YOUR_IDENTITY_POOL_ID";
    private static final String developerProvider = "com.example.messenger.login";
    private static final Regions regions = Regions.US_WEST_2;

    private Context context;
    private RequestQueue queue;

    /**
     * Null until the first successful refresh; each later success overwrites it.
     */
    private String cachedIdentityId;

    public AWSDeveloperAuthenticationProvider(Context context) {
        super(accountId, identityPoolId, regions);

        this.context = context;
        this.queue = Volley.newRequestQueue(context);
    }

    @Override
    public String getProviderName() {
        return developerProvider;
    }

    @Override
    public String getIdentityId() {
        String id = cachedIdentityId;
        // Copies the cached id into the inherited identityId field, so the base class sees it even
        // before any refresh.
        identityId = id;

        // On the first call, or after a failed refresh, a fetch is tried; if that fetch fails too,
        // null is returned.
        if (id == null) {
            refresh();
            id = cachedIdentityId;
        }

        return id;
    }

    @Override
    public String refresh() {

        // Get the identityId and token by making a call to the backend
        String getTokenUrl = new ConsumerAuthSessionData(context).getChatUrlForType() + "/get_aws_token";

        // The future serves as both the success and the error listener. get() then either returns
        // the parsed response or throws with the Volley error wrapped in an ExecutionException.
        RequestFuture<AWSTokenResponse> future = RequestFuture.newFuture(); // Make the volley call synchronous
        VolleyObjectRequest<AWSTokenResponse> serverRequest = new VolleyObjectRequest<>(
                getTokenUrl,
                "",
                AWSTokenResponse.class,
                context,
                future,
                future
        );
        queue.add(serverRequest);

        try {
            // A timeout, network error or interruption throws here, before the token or the cache
            // is touched.
            AWSTokenResponse response = future.get(30, TimeUnit.SECONDS); // Blocks for at most 30 seconds.

            // Override the existing token
            setToken(null);

            // Update the cached identityId for getIdentityId call.
            cachedIdentityId = response.getIdentityId();

            // Call the update method with updated identityId and token.
            update(response.getIdentityId(), response.getIdentityToken());

            return response.getIdentityToken();
        } catch (Exception e) {
            // On any failure the method returns null and leaves cachedIdentityId and the current
            // token unchanged.
            e.printStackTrace();
            return null;
        }
    }
}
