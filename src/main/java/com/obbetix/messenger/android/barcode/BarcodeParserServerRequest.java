/*
 * Request body for the QR-parse call, carrying the scanned text and the locale code that
 * BarcodeParser sets before sending.
 */
package com.obbetix.messenger.android.barcode;

public class BarcodeParserServerRequest {
    private String url;
    private String locale;

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
