/*
 * Picks the app locale from the device default and resolves string resources through a context
 * supplied after creation. getSupportedLocale first tries an exact match against English and
 * Canadian French, then a language-only match, and otherwise falls back to English. The single
 * instance is created lazily, and setContext must be called before getString returns real strings.
 */
package com.obbetix.messenger.android.localisation;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Singleton that resolves string resources and the supported locale. */
public class LocalisationManager {

  private static LocalisationManager instance;
  private Context context;
  public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
  private static final List<Locale> SUPPORTED_LOCALES = new ArrayList<>();

  static {
    SUPPORTED_LOCALES.add(Locale.ENGLISH);
    SUPPORTED_LOCALES.add(Locale.CANADA_FRENCH);
  }

  private LocalisationManager() {
  }

  public static Locale getSupportedLocale() {

    Locale currentLocale = Locale.getDefault();

    // Direct match, e.g. en_GB/fr_CA
    for (Locale locale : SUPPORTED_LOCALES) {
      if (locale.equals(currentLocale))
        return locale;
    }

    // Match based on language, e.g. en_* applies if en is supported
    for (Locale locale : SUPPORTED_LOCALES) {
      // Only bare-language entries can match here. A device set to en_GB matches "en" on its first
      // two letters, while fr_FR does not match fr_CA and falls back to English.
      if (locale.toString().length()==2 && currentLocale.toString().length()>2 && currentLocale.toString().substring(0,2).equalsIgnoreCase(locale.toString()))
        return locale;
    }

    return DEFAULT_LOCALE;
  }

  public static String getLocaleCode(){
    return getSupportedLocale().toString();
  }

    /**
     * Lazily initialised instance.
     */
    public static LocalisationManager getInstance() {
    // The check is repeated inside the lock so that two threads passing the first check together
    // create only one instance.
    if (instance == null) {
      synchronized (LocalisationManager.class) {
        if (instance == null) {
          instance = new LocalisationManager();
        }
      }
    }
    return instance;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public String getString(int resId) {
    if (context != null) {
      try {
        return context.getString(resId);
      } catch (Resources.NotFoundException nfe) {
         // A missing resource id returns visible placeholder text instead of throwing.
         return "Resource not found: " + resId;
      }

    }
    // This is returned until setContext has been given a non-null context.
    return "LocalisationManager not initialized";

  }
}
