/*
 * Callback that reports whether the soft keyboard is now shown.
 */
package com.obbetix.messenger.android.messaging;

public interface OnKeyboardVisibilityListener {
    void onKeyboardVisibilityChanged(boolean keyboardVisible);
}
