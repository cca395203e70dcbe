/*
 * Receives the result of BarcodeParser.parse: each parse call ends in either onParsed or onError.
 * The call can happen inside parse itself, or later from a network callback.
 */
package com.obbetix.messenger.android.barcode;

public interface BarcodeParserResultsHandler {
    void onParsed(final BarcodeParser barcodeParser);
    void onError(final String errorMessage);
}
