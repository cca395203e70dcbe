/*
 * Volley success callback passing vin and the raw response string to sender's logManualVinEntry;
 * sender must be assigned beforehand.
 */
package com.obbetix.messenger.android.messaging.addons;

import com.android.volley.Response;

class VinLookupResponseListener implements Response.Listener<String> {

    VINAwareTextSender sender;
    String vin;

    /**
     * Called when a response is received.
     */
    @Override
    public void onResponse(String response) {
        sender.logManualVinEntry(vin, response);
    }

}
