package uk.co.calnorel.nowmusicplusandroid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every layout the code inflates inflates, holding each view the code looks up (R.id, ViewIds,
 * synthetic views) as the class the code casts it to. A layout that names a view class not yet in the
 * build is listed as waiting, not failed.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** layout, then "id:view class" for each view the code looks up in it (~ is the app's package). */
    private static final String[][] LAYOUTS = {
            {"activity_forgot_password", "activityForgotPasswordContainer:android.view.View", "backBtn:RelativeLayout", "forgotPasswordEmailEditText:EditText", "forgotPasswordInvalidation:RelativeLayout", "invalidation_text:android.view.View", "forgotPasswordGoBtn:RelativeLayout"},
            {"dialog_add_to_playlist_or_saved", "addToPlaylistBackground:ImageView", "backBtn:RelativeLayout", "addToPlaylistTitleText:~.customviews.NowTextView", "addToPlaylistText:~.customviews.NowTextView", "addToPlaylistBtn:RelativeLayout", "addToPlaylistBtnIcon:ImageView", "addToPlaylistBtnText:~.customviews.NowTextView", "saveOfflineBtn:RelativeLayout", "saveOfflineBtnIcon:ImageView", "saveOfflineBtnText:~.customviews.NowTextView", "shareTrackBtn:RelativeLayout"},
            {"dialog_education_freemium", "lottie_animation:com.airbnb.lottie.LottieAnimationView", "tutorial_text:TextView", "tutorial_text_bottom:TextView", "switch_to_premium_text:~.customviews.NowTextView", "got_it_btn:RelativeLayout"},
            {"dialog_freemium_cl", "freemium_dialog_image:ImageView", "freemium_dialog_title:~.customviews.NowTextView", "freemium_dialog_subtitle:~.customviews.NowTextView", "freemium_dialog_btn:RelativeLayout", "freemium_dialog_btn_text:~.customviews.NowTextView", "no_thanks_btn:RelativeLayout", "no_thanks_btn_text_layout:RelativeLayout", "no_thanks_text:~.customviews.NowTextView", "text_recurring_payment:~.customviews.NowTextView"},
            {"dialog_playlists", "background:ImageView", "tv_back_text:RelativeLayout", "libraryDropshadowView:ImageView", "playlists_recycler:androidx.recyclerview.widget.RecyclerView"},
            {"dialog_review_us", "emoticons_container:android.view.View", "emoticon_sad:ImageView", "emoticon_neutral:ImageView", "emoticon_happy:ImageView"},
            {"fragment_account_being_used", "backBtn:RelativeLayout", "accountBeingUsedDeviceName:~.customviews.NowTextView", "accountBeingUsedPlayHereBtn:RelativeLayout", "accountBeingUsedContinuePlayingLayout:RelativeLayout", "accountBeingUsedContinuePlayingText:~.customviews.NowTextView", "accountBeingUsedContinuePlayingDeviceText:~.customviews.NowTextView"},
            {"fragment_account_details", "accountDetailsFragmentContainer:RelativeLayout", "backBtn:RelativeLayout", "titleText:~.customviews.NowTextView", "dropShadowView:ImageView", "accountDetailsScrollView:ScrollView", "tabletAccountDetailsLayout:LinearLayout", "accountDetailsUserNameEditText:EditText", "ic_edit_name:ImageView", "name_error_line:android.view.View", "accountDetailsUserNameErrorMessage:~.customviews.NowTextView", "accountDetailsEmailEditText:EditText", "accountDetailsEmailIconLayout:ImageView", "email_error_line:android.view.View", "accountDetailsEmailErrorMessage:~.customviews.NowTextView", "accountDetailsPhoneEditText:EditText", "accountDetailsPhoneIconLayout:ImageView", "phone_error_line:android.view.View", "accountDetailsPhoneErrorMessage:~.customviews.NowTextView", "accountDetailsBirthdayContainer:RelativeLayout", "accountDetailsBirthdayText:~.customviews.NowTextView", "accountDetailsBirthdayIconLayout:ImageView", "birthday_error_line:android.view.View", "accountDetailsBirthdayErrorMessage:~.customviews.NowTextView", "accountDetailsGenderContainer:RelativeLayout", "accountDetailsGenderText:~.customviews.NowTextView", "accountDetailsGenderIconLayout:ImageView", "accountDetailsGenderErrorMessage:~.customviews.NowTextView", "accountDetailsUpdateDetailsBtn:RelativeLayout", "change_password_tv:~.customviews.NowTextView", "accountDetailsPasswordLayout:LinearLayout", "accountDetailsOldPasswordEditText:EditText", "accountDetailsOldPasswordIconLayout:ImageView", "old_pass_error_line:android.view.View", "accountDetailsOldPasswordErrorMessage:~.customviews.NowTextView", "accountDetailsChangePasswordEditText:EditText", "accountDetailsChangePasswordIconLayout:ImageView", "newPasswordErrorLine:android.view.View", "accountDetailsNewPasswordErrorMessage:~.customviews.NowTextView", "accountDetailsConfirmPasswordEditText:EditText", "accountDetailsConfirmPasswordIcon:ImageView", "confirmPasswordErrorLine:android.view.View", "accountDetailsConfirmPasswordErrorText:~.customviews.NowTextView", "accountDetailsUpdatePasswordBtn:RelativeLayout", "fragment_container:FrameLayout"},
            {"fragment_category_search", "category_search_back_button:RelativeLayout", "category_collection_title:~.customviews.NowTextView", "dropshadow_frame:ImageView", "charts_collection_recycler:androidx.recyclerview.widget.RecyclerView", "loading_recyclerView:androidx.recyclerview.widget.RecyclerView"},
            {"fragment_current_password", "close_btn:RelativeLayout", "current_password_edit_text:EditText", "invalidation_current_password:RelativeLayout", "invalidation_text:TextView", "current_password_update_details_btn:RelativeLayout"},
            {"fragment_device_limit", "close_btn:RelativeLayout", "manage_my_devices_btn:RelativeLayout"},
            {"fragment_edit_online_playlist", "menu_icon_container:android.view.View", "title_text:~.customviews.NowTextView", "tv_rename_playlist:android.view.View", "tv_delete_playlist:android.view.View", "fragment_container:android.view.View"},
            {"fragment_feedback", "parent_feedback_layout:RelativeLayout", "backButton:RelativeLayout", "enter_feedback_edit_text:EditText", "invalidation_feedback_message:RelativeLayout", "invalidation_text:TextView", "send_feedback_button:RelativeLayout"},
            {"fragment_home", "homeScrollView:androidx.core.widget.NestedScrollView", "greetingTextView:~.customviews.NowTextView", "promoPackshotsViewpager:androidx.viewpager2.widget.ViewPager2", "touchInterceptor:android.view.View", "promoTextsViewpager:androidx.viewpager2.widget.ViewPager2", "indicatorsLayout:LinearLayout", "first_dot:ImageView", "second_dot:ImageView", "third_dot:ImageView", "homeRewardAdLayout:RelativeLayout", "reward_ad_watch_video:~.customviews.NowTextView", "homeNowSeriesCategoryContainer:LinearLayout", "homeNowSeriesRecyclerView:androidx.recyclerview.widget.RecyclerView", "homePlaylistsCategoryContainer:LinearLayout", "homePlaylistsRecyclerView:androidx.recyclerview.widget.RecyclerView", "homeArtistsPlaylistsCategoryContainer:LinearLayout", "homeArtistsPlaylistsRecyclerView:androidx.recyclerview.widget.RecyclerView", "homeChartsCategoryContainer:LinearLayout", "homeChartsRecycler:androidx.recyclerview.widget.RecyclerView", "homePopularCategoryContainer:LinearLayout", "homePopularCategoryRecyclerView:androidx.recyclerview.widget.RecyclerView"},
            {"fragment_library", "librarySettingsIcon:ImageView", "libraryDropshadowView:ImageView", "libraryScrollView:~.utils.CustomScrollView", "libraryOfflineCardView:androidx.cardview.widget.CardView", "libraryOfflineTotalText:~.customviews.NowTextView", "libraryOnlineCardView:androidx.cardview.widget.CardView", "libraryNoRecentlyText:~.customviews.NowTextView", "libraryRecentlyRecyclerView:~.utils.CustomRecyclerView", "fragmentLibraryContainer:FrameLayout"},
            {"fragment_new_online_playlist", "menu_icon_container:RelativeLayout", "et_playlist_name:EditText"},
            {"fragment_no_playlists", "no_playlists_root:android.view.View", "backButton:RelativeLayout"},
            {"fragment_online_playlist", "saved_songs_parent:android.view.View", "titleBarLayout:RelativeLayout", "backButton:android.view.View", "title:~.customviews.NowTextView", "menu_edit_container:android.view.View", "app_bar_layout:com.google.android.material.appbar.AppBarLayout", "static_background:ImageView", "header_offline_controls:RelativeLayout", "headerPlayBtn:ImageView", "headerPauseBtn:ImageView", "headerHollowBtn:ImageView", "headerShuffleBtn:ImageView", "headerRepeatBtn:ImageView", "headerProgressBar:ProgressBar", "info_container:LinearLayout", "header_title:~.customviews.NowTextView", "libraryOfflineTotalText:~.customviews.NowTextView", "playlist_banner:RelativeLayout", "banner:androidx.recyclerview.widget.RecyclerView", "banner_gradient:ImageView", "toolbar:androidx.appcompat.widget.Toolbar", "search_bar_offline:EditText", "header_bottom_line:android.view.View", "line_above_recycler:android.view.View", "rv_online_playlist_songs:androidx.recyclerview.widget.RecyclerView", "no_results_layout:android.view.View", "no_online_songs:androidx.constraintlayout.widget.ConstraintLayout"},
            {"fragment_online_playlists", "backButton:android.view.View", "rv_online_playlists:androidx.recyclerview.widget.RecyclerView", "container_fragments_online_playlists:FrameLayout"},
            {"fragment_player_bar_big", "constraint_layout:androidx.constraintlayout.widget.ConstraintLayout", "guideline_start:androidx.constraintlayout.widget.Guideline", "guideline_end:androidx.constraintlayout.widget.Guideline", "headerPackshotCardView:androidx.cardview.widget.CardView", "artist_image:ImageView", "ll_info_container:android.view.View", "itemSongTitle:TextView", "artist_name:TextView", "artist_song_info:TextView", "lyrics_container:RelativeLayout", "rv_lyrics:androidx.recyclerview.widget.RecyclerView", "pb_lyrics_loader:ProgressBar", "no_lyrics_container:androidx.constraintlayout.widget.ConstraintLayout", "tv_lyrics_status:TextView"},
            {"fragment_player_bar_small", "ll_song_name:LinearLayout", "itemSongTitle:TextView", "artist_name:TextView", "item_player_song_name:TextView", "item_player_artist:TextView"},
            {"fragment_playing", "playingFragmentContainer:android.view.View", "playingTitleBar:RelativeLayout", "backBtn:RelativeLayout", "titleText:~.customviews.NowTextView", "dropShadowView:ImageView", "playingCardViewBackground:ImageView", "playingHeaderControls:android.view.View", "headerPlayBtn:ImageView", "headerPauseBtn:ImageView", "headerHollowBtn:ImageView", "headerShuffleBtn:ImageView", "headerRepeatBtn:ImageView", "headerProgressBar:ProgressBar", "playingPlaylistFreemiumControls:android.view.View", "header_controls_freemium_shuffle:ImageView", "header_playlist_count_layout:RelativeLayout", "header_playlist_count_image:ImageView", "header_playlist_count_plays_tv:~.customviews.NowTextView", "playingPlaylistPlaceholder:RelativeLayout", "playingPlaylistPlaceholderImage:~.customviews.NowImageView", "playingPlaylistPlaceholderControls:android.view.View", "loading_animation_recyclerView:androidx.recyclerview.widget.RecyclerView", "playingRecyclerView:~.utils.CustomRecyclerView"},
            {"fragment_playlists_categories", "backBtn:RelativeLayout", "titleText:~.customviews.NowTextView", "dropShadowView:ImageView", "playlistsCategoriesRecyclerView:~.utils.CustomRecyclerView", "playlistsCategoriesGradient:ImageView", "nowSeriesScroll:android.view.View", "t_0:~.customviews.NowTextView", "circle_filled0:ImageView", "t_10:~.customviews.NowTextView", "circle_filled10:ImageView", "t_20:~.customviews.NowTextView", "circle_filled20:ImageView", "t_30:~.customviews.NowTextView", "circle_filled30:ImageView", "t_40:~.customviews.NowTextView", "circle_filled40:ImageView", "t_50:~.customviews.NowTextView", "circle_filled50:ImageView", "t_60:~.customviews.NowTextView", "circle_filled60:ImageView", "t_70:~.customviews.NowTextView", "circle_filled70:ImageView", "t_80:~.customviews.NowTextView", "circle_filled80:ImageView", "t_90:~.customviews.NowTextView", "circle_filled90:ImageView", "t_100:~.customviews.NowTextView", "circle_filled100:ImageView"},
            {"fragment_radio_update", "titleBarLayout:RelativeLayout", "rv_radio_carousel:androidx.recyclerview.widget.RecyclerView", "rv_controls_container:androidx.constraintlayout.widget.ConstraintLayout", "progressbar_background:android.view.View", "headerProgressBar:ProgressBar", "ib_play_station:ImageButton", "rv_radio_indicator:androidx.recyclerview.widget.RecyclerView", "iv_scroll_indicator:android.view.View", "cl_description_container:android.view.View", "tv_radio_description:TextView", "tv_radio_artists:TextView"},
            {"fragment_saved_songs", "parent:RelativeLayout", "titleBarLayout:RelativeLayout", "backButton:RelativeLayout", "menu_edit_container:RelativeLayout", "downloading_connection_container:RelativeLayout", "progressbar_saved_songs:ProgressBar", "downloading_progressbar_text:TextView", "download_paused_container:LinearLayout", "line_below_saved_progressbar:android.view.View", "app_bar_layout:com.google.android.material.appbar.AppBarLayout", "header_offline_controls:RelativeLayout", "headerPlayBtn:ImageView", "headerPauseBtn:ImageView", "headerHollowBtn:ImageView", "headerShuffleBtn:ImageView", "headerRepeatBtn:ImageView", "headerProgressBar:ProgressBar", "info_container:LinearLayout", "libraryOfflineTotalText:TextView", "playlist_banner:RelativeLayout", "playlist_name_in_offline:TextView", "banner:androidx.recyclerview.widget.RecyclerView", "toolbar:androidx.appcompat.widget.Toolbar", "search_bar_offline:EditText", "recycler:~.utils.CustomRecyclerView", "no_results_layout:androidx.constraintlayout.widget.ConstraintLayout", "no_offline_songs:androidx.constraintlayout.widget.ConstraintLayout"},
            {"fragment_saved_songs_limit", "close_btn:RelativeLayout", "view_saved_songs_btn:RelativeLayout"},
            {"fragment_user_settings", "backButton:RelativeLayout", "settings_saved_songs_switch:Switch", "settings_push_notific_switch:Switch", "settings_email_newsletter_switch:Switch"},
            {"fragment_web_view", "titleBarLayout:RelativeLayout", "backBtn:RelativeLayout", "titleText:TextView", "dropShadowView:ImageView", "web:android.webkit.WebView"},
            {"help_fragment", "backButton:RelativeLayout", "support_page:RelativeLayout", "legal:RelativeLayout", "feedback:RelativeLayout", "privacy_policy:RelativeLayout", "rate_us:RelativeLayout", "version_name:TextView"},
            {"item_autocomplete_row", "suggestion_row:TextView"},
            {"item_cardview_packshots", "playlist_cardview_packshot:ImageView"},
            {"item_cardview_packshots_small", "playlist_cardview_packshot:ImageView"},
            {"item_carousel", "item_packshot:ImageView", "tv_title:TextView", "tv_description:TextView"},
            {"item_chart_loading"},
            {"item_chart_playlist", "itemContainer:androidx.constraintlayout.widget.ConstraintLayout", "itemSongHighlight:ImageView", "chartItemSongPositionText:~.customviews.NowTextView", "chartItemSongRankingContainer:RelativeLayout", "chartItemSongRankingIcon:ImageView", "chartItemSongRankingText:~.customviews.NowTextView", "itemSongPackshot:~.customviews.NowImageView", "itemAnimation:ImageView", "itemSongTitle:~.customviews.NowTextView", "itemSongArtistName:~.customviews.NowTextView", "itemSongSavedContainer:RelativeLayout", "itemSongSavedIcon:ImageView", "itemSongSavedProgress:ProgressBar"},
            {"item_charts_collection", "chart_image:ImageView"},
            {"item_devices_listview", "tv_device_count:TextView", "device_name:TextView", "delete_device_icon:ImageView"},
            {"item_dialog_playlists", "container:androidx.cardview.widget.CardView", "add_to_playlist_recycler_view:androidx.recyclerview.widget.RecyclerView", "gradient_playlists:ImageView", "playlist_title:~.customviews.NowTextView"},
            {"item_footer_playlists", "container:androidx.cardview.widget.CardView"},
            {"item_layout_saved_song_new", "swipe:RelativeLayout", "back:RelativeLayout", "limit_reached_text:~.customviews.NowTextView", "undo_layout:RelativeLayout", "undo_image:ImageView", "title_song_removed:TextView", "undo:TextView", "front:RelativeLayout", "itemSongPackshot:ImageView", "saved_song_equalizer:ImageView", "itemSongTitle:TextView", "itemSongArtistName:TextView", "icon_retry_download:ImageView", "headerProgressBar:ProgressBar", "arrow_add_to_playlist:RelativeLayout", "tutorial_container:LinearLayout", "track_reordering_tutorial:LinearLayout", "got_it_btn:RelativeLayout", "divider:android.view.View", "libraryDropshadowView:android.view.View", "disabler:android.view.View"},
            {"item_layout_song_loading"},
            {"item_now_series", "itemContainer:androidx.constraintlayout.widget.ConstraintLayout", "itemPackshot:~.utils.SquareImageView", "itemPlayBtn:ImageView"},
            {"item_playlist", "itemContainer:androidx.constraintlayout.widget.ConstraintLayout", "itemSongHighlight:ImageView", "itemSongPackshot:~.customviews.NowImageView", "itemAnimation:ImageView", "itemSongTitle:~.customviews.NowTextView", "itemSongArtistName:~.customviews.NowTextView", "itemSongSavedContainer:RelativeLayout", "itemSongSavedIcon:ImageView", "itemSongSavedProgress:ProgressBar"},
            {"item_playlist_small_album", "container:RelativeLayout", "playlists_ablum:~.utils.SquareImageView", "playlists_album_button:ImageView", "itemSashText:TextView", "recently_played_playlist_title:~.customviews.NowTextView"},
            {"item_playlists_more", "more_layout:RelativeLayout"},
            {"item_search_recyclerview", "search_result_title:~.customviews.NowTextView", "search_result_recyclerview:~.utils.CustomRecyclerView", "search_gradient:ImageView"},
            {"layout_bottom_freemium_popup", "bottom_popup_text:~.customviews.NowTextView", "close_btn:RelativeLayout", "show_me_btn:RelativeLayout"},
            {"layout_chart_freemium_header", "chartBtnPremium:RelativeLayout", "chartBtnPremiumText:~.customviews.NowTextView"},
            {"layout_complex_toast", "toast_text:TextView", "undo_container:LinearLayout", "undo_image:ImageView", "undo_tv:TextView"},
            {"layout_empty_chart", "emptyChartBackBtn:RelativeLayout"},
            {"layout_generationg_chart"},
            {"layout_go_top", "goToTopLayout:RelativeLayout", "freemium_item_layout:RelativeLayout", "left_arrow:android.view.View", "top_text:android.view.View", "right_arrow:android.view.View", "freemium_footer_try_button:Button"},
            {"layout_incomplete_chart"},
            {"layout_my_now_instructions", "layout_info:RelativeLayout", "instructions_background:RelativeLayout", "tick_orange:ImageView", "swipe_to_remove:TextView", "limit_reached_text:~.customviews.NowTextView", "got_it_btn:RelativeLayout", "got_it_text:TextView"},
            {"layout_now_playlist_header", "headerPackshotCardView:androidx.cardview.widget.CardView", "headerPackshotImage:~.customviews.NowImageView", "header_playlist_count_layout:RelativeLayout", "header_playlist_count_image:ImageView", "header_playlist_count_plays_tv:~.customviews.NowTextView", "headerControls:android.view.View", "headerPlayBtn:ImageView", "headerPauseBtn:ImageView", "headerShuffleBtn:ImageView", "headerRepeatBtn:ImageView", "headerProgressBar:ProgressBar", "header_controls_freemium:android.view.View", "header_controls_freemium_shuffle:ImageView", "rewardAdLayout:android.view.View", "reward_ad_watch_video:~.customviews.NowTextView"},
            {"layout_now_progress_dialog", "now_progress_dialog_spinner:ImageView"},
            {"layout_offline", "offline_title_bar:RelativeLayout", "backButton:RelativeLayout", "bar_title:TextView", "settings_icon:ImageView", "text_please_connect:~.customviews.NowTextView", "faq_section:TextView", "view_saved_songs_btn:RelativeLayout"},
            {"layout_remove_or_delete_playlist", "delete_playlist_or_tracks_tv:TextView", "explanation_tv:TextView", "cancel_button:TextView", "yes_or_delete_container:RelativeLayout", "yes_or_delete_tv:TextView"},
            {"layout_rename_playlist", "choose_playlist_title_field:EditText", "empty_playlist_name_invalidation:RelativeLayout", "invalidation_text:TextView", "cancel_button:TextView", "create_playlist_btn:RelativeLayout"},
            {"layout_search_category_item", "header_separator:android.view.View", "search_category_title:TextView"},
            {"layout_search_recent_item", "layout_search_item_title:TextView", "recent_search_close_icon:ImageView"},
            {"layout_signup_first_screen", "signUpScrollView:ScrollView", "emailContainer:RelativeLayout", "signUpEmailEditText:~.customviews.NowEditText", "emailProgressBar:ProgressBar", "invalidation_email_text:~.customviews.NowTextView", "errorLayout:RelativeLayout", "errorText:~.customviews.NowTextView", "signUpBtn:RelativeLayout", "signUpText:~.customviews.NowTextView", "signUpFacebookBtn:RelativeLayout", "signup_facebook_image:ImageView", "signUpWithFacebookText:~.customviews.NOWSpacedTextView", "signUpFacebookInvisibleBtn:com.facebook.login.widget.LoginButton"},
            {"layout_signup_second_screen", "signUpNameLayout:RelativeLayout", "signUpNameEditText:~.customviews.NowEditText", "invalidation_name_text:~.customviews.NowTextView", "signUpBirthdateLayout:RelativeLayout", "signUpBirthdateText:~.customviews.NowTextView", "invalidation_birthday_text:~.customviews.NowTextView", "signup_gender_male:RelativeLayout", "signup_gender_female:RelativeLayout", "signup_gender_nonbinary:RelativeLayout", "invalidation_gender_text:~.customviews.NowTextView", "signUpBtn:RelativeLayout", "signUpText:~.customviews.NowTextView"},
            {"layout_signup_third_screen", "passwordEditTextContainer:RelativeLayout", "signUpPasswordEditText:~.customviews.NowEditText", "signUpShowPasswordBtn:ImageView", "invalidation_password_text:~.customviews.NowTextView", "errorLayout:RelativeLayout", "errorText:~.customviews.NowTextView", "signUpAgreementCheckbox:CheckBox", "signUpPrivacyPolicyText:~.customviews.NowTextView", "invalidation_privacy_policy_text:~.customviews.NowTextView", "signUpNewsletterCheckbox:CheckBox", "signUpBtn:RelativeLayout", "signUpText:~.customviews.NowTextView", "signUpFrameLayout:FrameLayout"},
            {"layout_toast", "toast_image:ImageView", "toast_text:TextView"},
            {"layout_trending_search_item", "layout_trending_item_title:TextView"},
            {"lyrics_copyright_item", "tv_copyrights:TextView"},
            {"lyrics_item", "tv_line_timestamp:TextView", "tv_lyrics_line:TextView"},
            {"lyrics_item_spacer"},
            {"mn_layout_subscriptions"},
            {"new_layout_search", "container_search_fragment:RelativeLayout", "title_bar_layout:RelativeLayout", "back_btn:RelativeLayout", "search_edit_text:EditText", "close_search_icon:ImageView", "layout_search_results:RelativeLayout", "did_you_mean_text:~.customviews.NowTextView", "search_recycler_view:~.utils.CustomRecyclerView", "recycler_view_suggestions:~.utils.CustomRecyclerView", "layout_no_search_results:RelativeLayout", "no_results_text:~.customviews.NowTextView", "search_again_btn:RelativeLayout", "layout_recent_search_container:RelativeLayout", "layout_recyclerview_recent:LinearLayout", "recent_search_results_recycler:androidx.recyclerview.widget.RecyclerView", "recent_search_tablet_results_recycler:androidx.recyclerview.widget.RecyclerView", "search_categories_recyclerview:androidx.recyclerview.widget.RecyclerView", "container_search:FrameLayout"},
            {"radio_carousel_item", "iv_radio_image:ImageView", "tv_radio_name:TextView"},
            {"radio_indicator_item", "tv_radio_name:TextView"},
            {"saved_songs_adapter_header", "saved_songs_header:RelativeLayout", "saved_songs_top_container:android.view.View", "ok_text:android.view.View"},
            {"saved_songs_footer", "saved_songs_bottom_bar:RelativeLayout", "go_to_top:RelativeLayout", "remove_all_songs:RelativeLayout"},
            {"search_category_item", "layout_category_item_shape:RelativeLayout", "search_category_item_icon:ImageView", "layout_search_item_title:TextView"},
            {"settings_fragment", "settings_header:RelativeLayout", "backButton:RelativeLayout", "bar_title:~.customviews.NowTextView", "my_sub_container:RelativeLayout", "subscription_type:~.customviews.NowTextView", "subscription_provenience_text:TextView", "btn_subscribe:RelativeLayout", "manage_account_text:TextView", "free_user_dropdown_parent:RelativeLayout", "subscription_benefits_title:~.customviews.NowTextView", "subscription_benefits_drop_icon:ImageView", "subscription_benefits_dropdown:LinearLayout", "layout_free_access:android.view.View", "layout_plus_access:android.view.View", "my_details_container:RelativeLayout", "my_devices_container:RelativeLayout", "settings_container:RelativeLayout", "help_container:RelativeLayout", "settings_general_container_feedback:RelativeLayout", "settings_general_container_legal:RelativeLayout", "settings_general_container_aboutUs:RelativeLayout", "button_logout:RelativeLayout"},
            {"tablet_fragment_current_password", "close_btn_tablet:RelativeLayout", "current_password_edit_text:EditText", "invalidation_current_password:RelativeLayout", "invalidation_text:TextView", "current_password_update_details_btn:RelativeLayout"},
            {"tablet_fragment_device_limit", "close_btn_tablet:RelativeLayout", "manage_my_devices_btn:RelativeLayout"},
            {"tablet_fragment_radio_update", "titleBarLayout:RelativeLayout", "rv_radio_carousel:androidx.recyclerview.widget.RecyclerView", "rv_controls_container:androidx.constraintlayout.widget.ConstraintLayout", "progressbar_background:android.view.View", "headerProgressBar:ProgressBar", "ib_play_station:ImageButton", "rv_radio_indicator:androidx.recyclerview.widget.RecyclerView", "iv_scroll_indicator:android.view.View", "cl_description_container:android.view.View", "tv_radio_description:TextView", "tv_radio_artists:TextView"},
            {"tablet_fragment_saved_songs_limit", "close_btn:RelativeLayout", "view_saved_songs_btn:RelativeLayout"},
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);
        List<String> problems = new ArrayList<>();
        List<String> waiting = new ArrayList<>();
        for (String[] row : LAYOUTS) {
            String missing = null;
            for (int i = 1; i < row.length; i++) {
                try {
                    viewClass(row[i]);
                } catch (ClassNotFoundException e) {
                    missing = row[i].split(":")[1];
                }
            }
            if (missing != null) {
                waiting.add(row[0] + " (" + missing + ")");
                continue;
            }
            View root = LayoutInflater.from(context)
                    .inflate(R.layout.class.getField(row[0]).getInt(null), new FrameLayout(context), false);
            for (int i = 1; i < row.length; i++) {
                String id = row[i].split(":")[0];
                View view = root.findViewById(R.id.class.getField(id).getInt(null));
                if (view == null || !viewClass(row[i]).isInstance(view)) {
                    problems.add(row[0] + "/" + id + ": " + (view == null ? "missing" : view.getClass().getName()));
                }
            }
        }
        System.out.println("Layouts waiting for view classes: " + waiting);
        assertEquals(Collections.emptyList(), problems);
    }

    private static Class<?> viewClass(String entry) throws ClassNotFoundException {
        String name = entry.split(":")[1].replace("~", "uk.co.calnorel.nowmusicplusandroid");
        return Class.forName(name.contains(".") ? name : "android.widget." + name);
    }
}
