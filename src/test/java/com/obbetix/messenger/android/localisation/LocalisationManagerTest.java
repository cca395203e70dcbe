/*
 * Sets the JVM default locale and checks which locale code LocalisationManager reports. It also
 * checks the text it returns for a string id that is not a resource.
 */
package com.obbetix.messenger.android.localisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.microcatmessenger.R;

import java.util.Locale;

import org.junit.Test;

/** Job 20: the supported locale for the device's one, and strings through the app's context. */
public class LocalisationManagerTest extends AppTestCase {

    @Test
    public void supportedLocaleAndStrings() {
        // The device locale is saved so the finally block can restore it for the tests that run
        // after this one.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.UK);
            assertEquals("en", LocalisationManager.getLocaleCode());
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals("fr_CA", LocalisationManager.getLocaleCode());
            Locale.setDefault(Locale.FRANCE);
            // A French locale from France is not matched the way Canadian French is, and falls
            // back to "en".
            assertEquals("en", LocalisationManager.getLocaleCode());
        } finally {
            Locale.setDefault(device);
        }
        // 0 is never a valid resource id, so this reads the manager's not-found text.
        assertTrue(LocalisationManager.getInstance().getString(0).startsWith("Resource not found"));
    }
}
