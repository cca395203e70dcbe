/*
 * Reformats the whole field after each insertion by feeding its digits through libphonenumber's
 * as-you-type formatter. It then writes the result back in one replace and puts the cursor back
 * after the same digit.
 */
package com.obbetix.messenger.android.registration;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number as it is typed, in the style of the given region (e.g. "0412 345 678"
 * for AU). Deletions are left as they are, so a separator can be erased.
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private final AsYouTypeFormatter formatter;
    /**
     * Set while this watcher rewrites the field, so the nested afterTextChanged returns at once
     * instead of formatting again.
     */
    private boolean selfChange = false;
    private boolean deleting = false;

    public PhoneNumberTextWatcher(String regionCode) {
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A change that removes more characters than it inserts counts as a deletion. A
        // replacement of equal length is still formatted.
        deleting = count > after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange || deleting) {
            return;
        }
        // Every digit (and a leading +) is fed again; the cursor stays after the digit it followed.
        int cursor = Selection.getSelectionEnd(s);
        boolean remembered = false;
        String formatted = "";
        // Cleared so each pass starts from an empty number; otherwise the formatter would carry on
        // from the previous call's digits.
        formatter.clear();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '+') {
                // cursor - 1 is the character just before the cursor. If that is a separator, no
                // position is remembered and the cursor goes to the end.
                if (i == cursor - 1) {
                    formatted = formatter.inputDigitAndRememberPosition(c);
                    remembered = true;
                } else {
                    formatted = formatter.inputDigit(c);
                }
            }
        }
        if (formatted.equals(s.toString())) {
            return;
        }
        int position = remembered ? formatter.getRememberedPosition() : formatted.length();
        selfChange = true;
        s.replace(0, s.length(), formatted);
        // Clamped so the cursor never goes past the end of the new text.
        Selection.setSelection(s, Math.min(position, s.length()));
        selfChange = false;
    }
}
