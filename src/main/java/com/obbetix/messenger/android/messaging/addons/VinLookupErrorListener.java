package com.obbetix.messenger.android.messaging.addons;

import c.a.a.p;
import c.a.a.u;

/**
 * Failure callback for a VIN lookup. The caller must set sender and vin before it fires.
 */
class VinLookupErrorListener implements p.a_2 {

    VINAwareTextSender sender;
    String vin;


    @Override
    public void b(u error) {
        // No description is available on failure, so null is passed.
        sender.logManualVinEntry(vin, null);
    }

}
