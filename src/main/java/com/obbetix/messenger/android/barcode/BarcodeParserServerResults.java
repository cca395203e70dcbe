/*
 * Reply from the QR-parse endpoint; on success BarcodeParser copies the message and dealer id into
 * its own fields.
 */
package com.obbetix.messenger.android.barcode;

public class BarcodeParserServerResults {
    private String dealerId;
    private String message;

    public String getDealerId() {
        return dealerId;
    }

    public String getMessage() {
        return message;
    }
}
