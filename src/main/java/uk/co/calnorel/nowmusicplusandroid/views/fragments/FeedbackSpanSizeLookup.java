/*
 * Gives each item of the search fragment's category adapter a grid span width by its view type.
 * Types 0 and 2 take 6 spans, type 1 takes 3, type 3 takes 2, and any other type gets -1.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import androidx.recyclerview.widget.GridLayoutManager;

class FeedbackSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final SearchFragment fragment;

    FeedbackSpanSizeLookup(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getSpanSize(int position) {
        // The adapter is read on every call, so it follows whatever categoryAdapter the fragment
        // holds at layout time.
        switch (fragment.categoryAdapter.getItemViewType(position)) {
            case 0:
            case 2:
                return 6;
            case 1:
                return 3;
            case 3:
                return 2;
            default:
                return -1;
        }
    }
}
