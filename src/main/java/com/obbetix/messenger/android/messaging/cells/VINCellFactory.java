package com.obbetix.messenger.android.messaging.cells;

import android.net.Uri;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * This is the factory class for creating chat cells which present information about a vehicle
 * given a VIN number supplied as text.
 */

public class VINCellFactory {

    public static final String MIME_TYPE = "text/vin";

    /**
     * Keys are held weakly, so a TextView the system discards drops out of this map without any
     * removal step.
     */
    private Map<TextView,Uri> mVinViewUriHashMap = new WeakHashMap<>();

}
