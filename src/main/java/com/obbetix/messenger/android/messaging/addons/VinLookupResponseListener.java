package com.obbetix.messenger.android.messaging.addons;

import c.a.a.p;

/**
 * Success callback for a VIN lookup. The caller must set sender and vin before it fires.
 */
class VinLookupResponseListener implements p.b_2<String> {

    VINAwareTextSender sender;
    String vin;

    /**
     * Called when a response is received.
     */
    @Override
    public void a(String response) {
        // The response body is passed on as the description.
        sender.logManualVinEntry(vin, response);
    }

}
