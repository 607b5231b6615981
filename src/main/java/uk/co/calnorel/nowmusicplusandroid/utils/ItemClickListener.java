/*
 * Carries the row's adapter position and its kind, so one listener serves every row type.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.view.View;

/**
 * Tap on a recent or trending search row (SearchAdapter calls it); type names the row's kind.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position, String type);
}
