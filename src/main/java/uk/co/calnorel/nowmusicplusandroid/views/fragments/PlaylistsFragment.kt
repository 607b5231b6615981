/*
 * Sets up PlaylistsCategoriesFragment for the Latest NOWs list through its arguments alone; the
 * class adds no behaviour of its own.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.os.Bundle
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory

/**
 * Full list of the home screen's "Latest NOWs" row (playlist category 6), opened from the row's
 * "more" tile.
 */
class PlaylistsFragment : PlaylistsCategoriesFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): PlaylistsFragment {
            val fragment = PlaylistsFragment()
            // class_name is the simple class name, so renaming the class changes this value; the
            // enum is stored as a Serializable.
            fragment.arguments = Bundle().apply {
                putString("screen_title", "LATEST NOWS")
                putInt("playlist_category", 6)
                putString("screen_name_analytics", "Latest NOWs")
                putString("class_name", PlaylistsFragment::class.java.simpleName)
                putSerializable("parent_subcategory", ParentSubcategory.FROM_LATEST_NOWS)
            }
            return fragment
        }
    }
}
