/*
 * Receives the tapped view and its adapter position; the listener looks the item up in its own
 * data.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.view.View;

/**
 * Tap on a category or release tile (CategoryAdapter, CategoryTermAdapter, ReleaseAdapter call it).
 */
public interface CategoryItemClickListener {
    void onItemClick(View view, int position);
}
