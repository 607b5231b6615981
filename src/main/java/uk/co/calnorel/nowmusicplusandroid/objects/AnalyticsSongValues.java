/*
 * Bundles the subcategory, title and id of a played song for analytics and derives its parent
 * category once, in the constructor.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;

public class AnalyticsSongValues {

    private ParentSubcategory subcategory = null;
    private String title = null;
    private Long id = null;
    private ParentCategory category = null;

    public AnalyticsSongValues(ParentSubcategory subcategory, String title, Long id) {
        this.subcategory = subcategory;
        this.title = title;
        this.id = id;
        resolveCategory();
    }

    /**
     * Maps each subcategory to its parent: promo, artists' playlists, latest NOWs, NOW series and
     * chart go to home; search and content lens go to search; radio goes to radio; recently
     * played, online playlists, offline and unlock go to library. Any other value leaves category
     * null, and FROM_CONTENT_LENS, for example, gives ParentCategory.FROM_SEARCH. subcategory must
     * be non-null, because a switch on null throws NullPointerException.
     */
    private void resolveCategory() {
        switch (subcategory) {
            case FROM_PROMO:
            case FROM_ARTISTS_PLAYLISTS:
            case FROM_LATEST_NOWS:
            case FROM_NOW_SERIES:
            case FROM_CHART:
                setCategory(ParentCategory.FROM_HOME);
                break;
            case FROM_SEARCH:
            case FROM_CONTENT_LENS:
                setCategory(ParentCategory.FROM_SEARCH);
                break;
            case FROM_RADIO:
                setCategory(ParentCategory.FROM_RADIO);
                break;
            case FROM_RECENTLY_PLAYED:
            case FROM_ONLINE_PLAYLISTS:
            case FROM_OFFLINE:
            case FROM_UNLOCK:
                setCategory(ParentCategory.FROM_LIBRARY);
                break;
            default:
                break;
        }
    }

    public ParentCategory getCategory() {
        return category;
    }

    public void setCategory(ParentCategory category) {
        this.category = category;
    }


    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ParentSubcategory getSubcategory() {
        return subcategory;
    }


}
