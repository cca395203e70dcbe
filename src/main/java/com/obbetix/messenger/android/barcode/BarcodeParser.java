/*
 * Sorts a scanned code into one of three kinds: a VIN, an illustration QR code, or a generic code.
 * It then works out the text to send and, for QR codes only, a dealer id. VIN and generic results
 * reach the handler inside parse itself. A QR code with the parse URL is sent to the backend
 * instead, and the handler is called later from the Volley callback. Each success logs a Firebase
 * event for its kind, and getTextMessage and getDealerId are meant to be read once onParsed has
 * fired.
 */
package com.obbetix.messenger.android.barcode;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

public class BarcodeParser {

    public enum BarcodeType {
        VIN,
        ILLUSTRATION_QR_CODE,
        GENERIC
    }

    // Input

    private String barcode;

    // Output

    private BarcodeType barcodeType;
    /**
     * Both stay null until a parse succeeds; dealerId is set only on the QR path, and the server
     * may still leave it null.
     */
    private String textMessage = null;
    private String dealerId = null;

    public BarcodeParser(String barcode) {
        this.barcode = barcode;
    }

    ////////////////////////////
    // Firebase
    ////////////////////////////
    private void logBarcodeEvent(final Activity activity) {
        // With a null activity no event is logged, but parse still goes on to call the handler.
        if (activity == null) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics;
        String eventName;
        // barcodeType must be set before this call, since a switch on a null enum throws
        // NullPointerException; each caller in parse sets it first.
        switch (barcodeType) {
            case VIN:
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                eventName = "vin_captured";
                break;
            case ILLUSTRATION_QR_CODE:
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                eventName = "qr_captured";
                break;
            case GENERIC:
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                eventName = "barcode_captured";
                break;
            default:
                return;
        }
        firebaseAnalytics.logEvent(eventName, null);
    }

    // Results

    public String getDealerId() {
        return dealerId;
    }
    public String getTextMessage() { return textMessage; }

    // Main

    public void parse(final Activity activity, final BarcodeParserResultsHandler resultsHandler) {

        // Check if it is a VIN - there are 17 characters with a leading 'I' being ignored.

        if (barcode.length() == 18 && barcode.charAt(0) == 'I') {
            // Drops the leading I, so an 18-character "I" + 17 characters value becomes the
            // 17-character VIN, and that stripped value is what gets sent.
            barcode = barcode.substring(1);
        }

        // Any 17-character value counts as a VIN; its characters are not checked.
        if (barcode.length() == 17) {
            textMessage = barcode; // Just send the raw barcode as the message as it is a VIN
            barcodeType = BarcodeType.VIN;
            logBarcodeEvent(activity);
            resultsHandler.onParsed(this);
            return;
        }

        // Check if it is a QR code provided from an illustration.
        // First send the barcode to the server parser to get the formatted message and the dealer ID

        final BarcodeParser strongSelf = this;

        // The URL can appear anywhere in the scanned text, and the whole scanned string is sent as
        // the url.
        if (barcode.contains("https://qr.example/qr?p=")) {

            // A new request queue is created for each QR scan, and stopped once it answers.
            RequestQueue queue = Volley.newRequestQueue(activity);

            // The request body carries the scanned text and the current locale code, so the server
            // can return the message in the user's language.
            BarcodeParserServerRequest serverRequest = new BarcodeParserServerRequest();
            serverRequest.setUrl(barcode);
            serverRequest.setLocale(LocalisationManager.getLocaleCode());

            VolleyObjectRequest<BarcodeParserServerResults> serverRequestTask = new VolleyObjectRequest<>(
                    "https://api.chat-backend.example/v1/chat/vin/parse_qr",
                    serverRequest,
                    BarcodeParserServerResults.class,
                    activity,
                    new Response.Listener<BarcodeParserServerResults>() {
                        @Override
                        public void onResponse(BarcodeParserServerResults response) {
                            // Each callback stops the queue made for this scan, so its threads do
                            // not keep running after the single request.
                            queue.stop();
                            // Fields are copied from the server reply as they are, so either one
                            // may be null.
                            strongSelf.textMessage = response.getMessage();
                            strongSelf.dealerId = response.getDealerId();
                            strongSelf.barcodeType = BarcodeType.ILLUSTRATION_QR_CODE;
                            logBarcodeEvent(activity);
                            resultsHandler.onParsed(strongSelf);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            queue.stop();
                            // The localized message of a VolleyError can be null, and onError
                            // receives it unchanged.
                            resultsHandler.onError(error.getLocalizedMessage());
                        }
                    }
            );
            queue.add(serverRequestTask);
            // Returning here keeps the generic fallback from also running; the handler will be
            // called later, from one of the callbacks above.
            return;
        }

        // Default to treating it as a raw barcode value
        strongSelf.textMessage = barcode;
        // Anything that is neither a VIN nor a matching QR URL is sent as the raw scanned text.
        strongSelf.barcodeType = BarcodeType.GENERIC;
        logBarcodeEvent(activity);
        resultsHandler.onParsed(strongSelf);
    }
}
