/*
 * Lets a grid hand a tapped release to its screen, together with the tapped image view, an animate
 * flag and the ParentSubcategory it came from.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.navigation;

import android.widget.ImageView;

import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;

/**
 * Tap on a release in a playlists grid (HomeFragment, PlaylistsCategoriesFragment implement it).
 */
public interface NowPlaylistsItemClickListener {
    void onPlaylistItemClickListener(boolean withAnimation, Release release, ImageView sharedImageView, ParentSubcategory subcategory);
}
