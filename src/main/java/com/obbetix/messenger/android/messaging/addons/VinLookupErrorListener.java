/*
 * Volley error callback: any failed lookup logs vin through sender with a null description, so
 * sender must be set first.
 */
package com.obbetix.messenger.android.messaging.addons;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class VinLookupErrorListener implements Response.ErrorListener {

    VINAwareTextSender sender;
    String vin;


    @Override
    public void onErrorResponse(VolleyError error) {
        sender.logManualVinEntry(vin, null);
    }

}
