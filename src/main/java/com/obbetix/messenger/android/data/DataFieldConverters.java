/*
 * Converts between Date and epoch milliseconds, mapping null to null in both directions; e.g.
 * toLong(new Date(1500L)) gives 1500L, and toDate(1500L) gives that Date back.
 */
package com.obbetix.messenger.android.data;

import java.util.Date;

public class DataFieldConverters {

    public static Long toLong(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }
}
