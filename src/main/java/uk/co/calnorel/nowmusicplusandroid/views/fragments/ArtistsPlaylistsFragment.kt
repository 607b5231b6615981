/*
 * Sets up PlaylistsCategoriesFragment for the artist playlists list through its arguments alone;
 * the class adds no behaviour of its own.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.os.Bundle
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory

/**
 * Full list of the home screen's artist playlists row (playlist category 5), opened from the row's
 * "more" tile.
 */
class ArtistsPlaylistsFragment : PlaylistsCategoriesFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): ArtistsPlaylistsFragment {
            val fragment = ArtistsPlaylistsFragment()
            // class_name is the simple class name, so renaming the class changes this value; the
            // ParentSubcategory enum travels as a Serializable.
            fragment.arguments = Bundle().apply {
                putString("screen_title", "ARTIST PLAYLISTS")
                putInt("playlist_category", 5)
                putString("screen_name_analytics", "Artist Playlists")
                putString("class_name", ArtistsPlaylistsFragment::class.java.simpleName)
                putSerializable("parent_subcategory", ParentSubcategory.FROM_ARTISTS_PLAYLISTS)
            }
            return fragment
        }
    }
}
