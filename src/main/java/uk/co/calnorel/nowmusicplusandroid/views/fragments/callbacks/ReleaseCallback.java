/*
 * Callback a listener implements to react when a release is chosen, told whether to start playback
 * and where the choice came from.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks;

import android.widget.ImageView;

import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;

/**
 * Release callback interface.
 */
public interface ReleaseCallback {

    void onReleaseClicked(boolean startPlayback, Release release, ImageView image, ParentSubcategory parentSubcategory);
}
