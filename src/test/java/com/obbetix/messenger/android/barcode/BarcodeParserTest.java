/*
 * Checks how BarcodeParser sorts a scanned code: a VIN, an illustration QR code that the backend
 * turns into text and a dealer id, a generic code that passes through unchanged, or an unknown QR
 * code that ends in an error. parse() runs one code and waits for the result handler.
 */
package com.obbetix.messenger.android.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.obbetix.messenger.android.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 20: a scanned code is a VIN, an illustration QR code parsed by the server, or generic. */
public class BarcodeParserTest extends AppTestCase {

    /**
     * Shared by parse() and the test: holds the last text or the error, and is read after parse()
     * returns.
     */
    private final String[] result = new String[1];

    private BarcodeParser parse(String code) {
        // Cleared first so the wait below cannot finish on the previous code's result.
        result[0] = null;
        BarcodeParser parser = new BarcodeParser(code);
        // Each parse gets a freshly built Activity as its context.
        parser.parse(Robolectric.buildActivity(Activity.class).setup().get(), new BarcodeParserResultsHandler() {
            @Override
            public void onParsed(BarcodeParser barcodeParser) {
                result[0] = barcodeParser.getTextMessage();
            }

            @Override
            public void onError(String errorMessage) {
                // The "error " prefix marks failures, so the test can tell them apart from parsed
                // text.
                result[0] = "error " + errorMessage;
            }
        });
        waitFor(code, () -> result[0] != null);
        return parser;
    }

    @Test
    public void vinQrCodeOrGeneric() {
        // As the assertions show, a code with a leading "I" is read as a VIN: the text is the 17
        // characters after the "I", with no dealer.
        assertNull(parse("I1HGCM82633A004352").getDealerId());
        assertEquals("1HGCM82633A004352", result[0]);
        // The QR code's parameter is resolved by the backend into dealer D200 and a ready-made
        // part text.
        assertEquals("D200", parse("https://qr.example/qr?p=VA-4521").getDealerId());
        assertEquals("Part 4521-880 Brake pad set, illustration 4-21", result[0]);
        // A plain 13-digit code has no dealer and comes back as its own text.
        assertNull(parse("4006381333931").getDealerId());
        assertEquals("4006381333931", result[0]);
        parse("https://qr.example/qr?p=unknown");
        // An unknown QR parameter reaches onError, which sets the prefixed message.
        assertEquals(true, result[0].startsWith("error "));
    }
}
