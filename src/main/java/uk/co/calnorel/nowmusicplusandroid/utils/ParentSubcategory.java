/*
 * Fixed set of subcategory constants, each carrying a display label returned by getValue.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

public enum ParentSubcategory {
    FROM_NO_FRAGMENT(""),
    FROM_PROMO("Promo"),
    FROM_ARTISTS_PLAYLISTS("Artist Playlists"),
    FROM_LATEST_NOWS("Latest NOWs"),
    FROM_NOW_SERIES("NOW Series"),
    FROM_CHART("Charts"),
    FROM_SEARCH("Search"),
    FROM_CONTENT_LENS("Content Lens"),
    FROM_RADIO("NOW Radio"),
    FROM_RECENTLY_PLAYED("Recently Played"),
    FROM_ONLINE_PLAYLISTS("Online Playlist"),
    FROM_OFFLINE("Offline Playlist"),
    FROM_UNLOCK("Unlock Artists");

    /**
     * Package-private and not final, so code in this package can reassign a constant's label for
     * the whole app.
     */
    String value;

    private ParentSubcategory(String value) {
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
