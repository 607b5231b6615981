/*
 * A single callback, doBack, for a sub-screen's own back handling.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.navigation;

/**
 * A sub-screen that handles the back button itself (BaseActivity.setOnBackPressListener).
 */
public interface OnBackPressListener {
    void doBack();
}
