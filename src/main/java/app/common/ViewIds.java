/*
 * Each field copies its R.id value when the class initialises and has exactly the same name,
 * snake_case names included. A renamed or removed layout id breaks compilation here rather than at
 * lookup time.
 */
package app.common;

import uk.co.calnorel.nowmusicplusandroid.R;

/** View ids the adapters and fragments look up: the app's R.id values under the names they use. */
public final class ViewIds {
    /**
     * The values are plain ints with no view attached, so looking one up still needs a view or
     * layout that contains that id.
     */
    public static final int accountBeingUsedContinuePlayingDeviceText = R.id.accountBeingUsedContinuePlayingDeviceText;
    public static final int accountBeingUsedContinuePlayingLayout = R.id.accountBeingUsedContinuePlayingLayout;
    public static final int accountBeingUsedContinuePlayingText = R.id.accountBeingUsedContinuePlayingText;
    public static final int accountBeingUsedDeviceName = R.id.accountBeingUsedDeviceName;
    public static final int accountBeingUsedPlayHereBtn = R.id.accountBeingUsedPlayHereBtn;
    public static final int addToPlaylistBackground = R.id.addToPlaylistBackground;
    public static final int addToPlaylistBtn = R.id.addToPlaylistBtn;
    public static final int addToPlaylistBtnIcon = R.id.addToPlaylistBtnIcon;
    public static final int addToPlaylistBtnText = R.id.addToPlaylistBtnText;
    public static final int addToPlaylistText = R.id.addToPlaylistText;
    public static final int addToPlaylistTitleText = R.id.addToPlaylistTitleText;
    public static final int backBtn = R.id.backBtn;
    public static final int chartBtnPremiumText = R.id.chartBtnPremiumText;
    public static final int dropShadowView = R.id.dropShadowView;
    public static final int emptyChartBackBtn = R.id.emptyChartBackBtn;
    public static final int headerPackshotCardView = R.id.headerPackshotCardView;
    public static final int headerPackshotImage = R.id.headerPackshotImage;
    /**
     * These snake_case names match their layout ids as written; renaming a field here without
     * renaming the layout id leaves the two out of step.
     */
    public static final int header_playlist_count_image = R.id.header_playlist_count_image;
    public static final int header_playlist_count_layout = R.id.header_playlist_count_layout;
    public static final int header_playlist_count_plays_tv = R.id.header_playlist_count_plays_tv;
    public static final int invalidation_birthday_text = R.id.invalidation_birthday_text;
    public static final int invalidation_gender_text = R.id.invalidation_gender_text;
    public static final int invalidation_name_text = R.id.invalidation_name_text;
    public static final int itemContainer = R.id.itemContainer;
    public static final int itemPackshot = R.id.itemPackshot;
    public static final int itemPlayBtn = R.id.itemPlayBtn;
    public static final int libraryDropshadowView = R.id.libraryDropshadowView;
    public static final int libraryNoRecentlyText = R.id.libraryNoRecentlyText;
    public static final int libraryOfflineCardView = R.id.libraryOfflineCardView;
    public static final int libraryOfflineTotalText = R.id.libraryOfflineTotalText;
    public static final int libraryOnlineCardView = R.id.libraryOnlineCardView;
    public static final int libraryRecentlyRecyclerView = R.id.libraryRecentlyRecyclerView;
    public static final int libraryScrollView = R.id.libraryScrollView;
    public static final int librarySettingsIcon = R.id.librarySettingsIcon;
    public static final int playlistsCategoriesGradient = R.id.playlistsCategoriesGradient;
    public static final int playlistsCategoriesRecyclerView = R.id.playlistsCategoriesRecyclerView;
    public static final int rewardAdLayout = R.id.rewardAdLayout;
    public static final int saveOfflineBtn = R.id.saveOfflineBtn;
    public static final int saveOfflineBtnIcon = R.id.saveOfflineBtnIcon;
    public static final int saveOfflineBtnText = R.id.saveOfflineBtnText;
    public static final int shareTrackBtn = R.id.shareTrackBtn;
    public static final int signUpBirthdateLayout = R.id.signUpBirthdateLayout;
    public static final int signUpBirthdateText = R.id.signUpBirthdateText;
    public static final int signUpBtn = R.id.signUpBtn;
    public static final int signUpNameEditText = R.id.signUpNameEditText;
    public static final int signUpNameLayout = R.id.signUpNameLayout;
    public static final int signUpText = R.id.signUpText;
    public static final int signup_gender_female = R.id.signup_gender_female;
    public static final int signup_gender_male = R.id.signup_gender_male;
    public static final int signup_gender_nonbinary = R.id.signup_gender_nonbinary;
    public static final int titleText = R.id.titleText;
}
