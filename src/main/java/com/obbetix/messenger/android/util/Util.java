/*
 * Builds a readable device name from the build's manufacturer and model fields.
 */
package com.obbetix.messenger.android.util;

import android.os.Build;

/**
 * Small device helpers.
 */
public class Util {

    /**
     * Manufacturer and model, e.g. "Google Pixel 4"; the model alone when it already starts with
     * the manufacturer's name.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison ignores case, so manufacturer "samsung" with model "SAMSUNG-X1" returns
        // "SAMSUNG-X1" alone.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
