// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (firebase-dynamic-links; not served by the registry).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Firebase's interface also has getWarnings(); this one does not.
 */
public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();
}
