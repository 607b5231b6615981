package uk.co.calnorel.nowmusicplusandroid.utils;

import android.view.View;

/**
 * Click on a category (lens) item in a list, by adapter position.
 */
public interface CategoryItemClickListener {

    void onItemClick(View view, int position);
}
