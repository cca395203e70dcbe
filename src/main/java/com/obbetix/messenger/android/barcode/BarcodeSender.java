/*
 * Runs barcode scanning from an activity. startScan checks for camera permission, asks for it if
 * it is missing, and otherwise opens the ZXing scanner through IntentIntegrator. The host activity
 * must pass its onRequestPermissionsResult and onActivityResult calls on to this object: a granted
 * permission starts the scanner, and scanned text goes to a BarcodeParser, with this object as the
 * results handler. Parsed text is added to the message input when the activity is a
 * ConversationActivity, and errors are shown through the TwilioManager message dialog.
 */
package com.obbetix.messenger.android.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.messaging.ConversationActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.twilio.TwilioManager;

import java.lang.ref.WeakReference;

public class BarcodeSender implements BarcodeParserResultsHandler {

    // Constants
    public static final int ACTIVITY_REQUEST_CODE = IntentIntegrator.REQUEST_CODE;
    public static final int PERMISSION_REQUEST_CODE = 44;

    // Class variables
    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    private LocalisationManager localizer = LocalisationManager.getInstance();

    public BarcodeSender(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    // Local methods
    private boolean hasCameraPermission() {
        return (ContextCompat.checkSelfPermission(mActivity.get(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void startBarcodeScanner() {
        // The analytics event is skipped if the activity is gone, but the scan is still started.
        if (mActivity != null && mActivity.get() != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity.get());
            firebaseAnalytics.logEvent("barcode_button_tapped", null);
        }
        final IntentIntegrator scanIntegrator = new IntentIntegrator(mActivity.get());
        scanIntegrator.initiateScan();
    }

    private void requestCameraPermission() {
        requestPermissions(mActivity.get(), PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA);

    }

    private void requestPermissions(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    // Hook methods

    public boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE:
                // A result with null contents means the user left the scanner without scanning
                // anything.
                final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanResult != null) {
                    if (scanResult.getContents() == null) {
                        Toast.makeText(mActivity.get(), localizer.getString(R.string.cancelled), Toast.LENGTH_LONG).show();

                        if (mActivity != null && mActivity.get() != null) {
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity.get());
                            firebaseAnalytics.logEvent("barcode_scanner_cancelled", null);
                        }

                    } else {
                        final String barcode = scanResult.getContents();

                        BarcodeParser parser = new BarcodeParser(barcode);

                        // The parser receives the activity passed to this method, while onParsed
                        // later checks the weakly held mActivity.
                        parser.parse(activity, this); // Results are given back via the BarcodeParserResultsHandler interface
                    }
                }

                // Returns true for every scanner result, cancellation included, so the caller
                // knows it was handled; other request codes give false.
                return true;

            default:
                return false;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case BarcodeSender.PERMISSION_REQUEST_CODE:
                // An empty grantResults array (an interrupted request) or a denial leaves the
                // scanner closed and shows no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBarcodeScanner();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Always returns true; when permission is missing, the scan starts later from
     * onRequestPermissionsResult if the user grants it.
     */
    public boolean startScan() {

        if (hasCameraPermission()) {
            startBarcodeScanner();
        } else {
            requestCameraPermission();
        }

        return true;
    }

    // Barcode results provider

    @Override
    public void onParsed(final BarcodeParser barcodeParser) {

        // instanceof is false for null, so an activity that has been collected ends in the error
        // log below.
        if (mActivity.get() instanceof ConversationActivity) {
            ConversationActivity conversationActivity = (ConversationActivity)mActivity.get();

            // Put the message into the text input if we are in ConversationActivity
            conversationActivity.appendToInput(barcodeParser.getTextMessage());
            return;
        }

        Log.e("BarcodeSender", "mActivity is not of type ConversationActivity");
    }

    @Override
    public void onError(final String errorMessage) {
        // The message comes straight from the parser and may be null.
        TwilioManager.getInstance().showMessageDialog(errorMessage);
    }
}
