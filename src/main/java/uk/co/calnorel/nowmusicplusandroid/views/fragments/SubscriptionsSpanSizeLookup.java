/*
 * Sets grid span widths for the search fragment's category adapter items by view type. Types 0 and
 * 2 take 2 spans, types 1 and 3 take 1, and other types get -1.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import androidx.recyclerview.widget.GridLayoutManager;

class SubscriptionsSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final SearchFragment fragment;

    SubscriptionsSpanSizeLookup(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getSpanSize(int position) {
        // The adapter is looked up on each call through the fragment reference kept since
        // construction.
        switch (fragment.categoryAdapter.getItemViewType(position)) {
            case 0:
            case 2:
                return 2;
            case 1:
            case 3:
                return 1;
            default:
                return -1;
        }
    }
}
