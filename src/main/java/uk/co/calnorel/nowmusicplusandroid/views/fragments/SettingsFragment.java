/*
 * Builds the settings tab: initViews fills the header and the subscription section and routes taps
 * to onClick, which dispatches on the tapped view's id. The subscription section takes one of two
 * layouts from BillingManager's state, and its manage-account tap goes to the Play Store
 * subscriptions page, an in-app screen or a web login. onCreateView applies AppThemeSettings, and
 * most navigation taps apply AppTheme again. Logout is confirmed in a dialog that tears down
 * player, login and notification state before finishing the activity. Either visibility callback
 * makes this fragment the activity's retry callback.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.ui.dialogs.Dialogs;

import com.crashlytics.android.Crashlytics;

import app.analytics.AnalyticsTracker;
import app.core.base.modules.helpers.ApiClient;
import app.analytics.MusicLibrary;
import app.analytics.PlayerController;
import app.billing.BillingManager;
import app.prefs.UserPreferences;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.AudioPlayerService;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

/**
 * Settings tab - main fragment
 */

public class SettingsFragment extends BaseFragment implements View.OnClickListener, RetryCallback{

    // VARIABLES
    //////////////////////////////////////////////////////////////////////

    private View rootView;

    /**
     * Kept as fields because initViews both finds them and sets their text and visibility; when
     * activity is set, exactly one of this button and subscriptionContainer is shown.
     */
    private RelativeLayout subscribeButton;
    /**
     * Looked up inside the subscribe button, not the root view.
     */
    private TextView manageAccountText;
    /**
     * Shows "Free Access", the trial name or the plain plan name, chosen by the billing checks in
     * initViews.
     */
    private TextView subscriptionProvenienceText;
    private RelativeLayout subscriptionContainer;

    // METHODS
    //////////////////////////////////////////////////////////////////////

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Falls back to "Unknown" when there is no user or no subscription name, so the result is
     * never null and openManageAccount can call equals on it directly.
     */
    private String getSubscriptionName()
    {
        String subscription = "Unknown";
        if(ApiClient.getCurrentUser() != null && ApiClient.getCurrentUser().getSubscriptionName() != null)
        {
            subscription = ApiClient.getCurrentUser().getSubscriptionName();
        }
        return subscription;
    }

    /**
     * Initialise view & set listeners
     */
    private void initViews()
    {
        // Subscribe button
        subscribeButton = rootView.findViewById(R.id.btn_subscribe);
        // Every listener set to this goes through onClick, which picks the action by view id.
        subscribeButton.setOnClickListener(this);
        manageAccountText = subscribeButton.findViewById(R.id.manage_account_text);

        RelativeLayout settingsHeader = rootView.findViewById(R.id.settings_header);

        // Back button
        RelativeLayout backButton = rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        // Main text views
        subscriptionProvenienceText = rootView.findViewById(R.id.subscription_provenience_text);
        subscriptionContainer = rootView.findViewById(R.id.my_sub_container);
        RelativeLayout myDetailsContainer = rootView.findViewById(R.id.my_details_container);
        myDetailsContainer.setOnClickListener(this);
        RelativeLayout myDevicesDetailsContainer = rootView.findViewById(R.id.my_devices_container);
        myDevicesDetailsContainer.setOnClickListener(this);
        RelativeLayout logoutButton = rootView.findViewById(R.id.button_logout);
        logoutButton.setOnClickListener(this);
        RelativeLayout settingsContainer = rootView.findViewById(R.id.settings_container);
        settingsContainer.setOnClickListener(this);
        RelativeLayout helpContainer = rootView.findViewById(R.id.help_container);
        helpContainer.setOnClickListener(this);
        NowTextView barTitleText = rootView.findViewById(R.id.bar_title);
        // isEmpty also guards substring(0,1), which would throw on an empty name.
        if(ApiClient.getCurrentUser() != null && !TextUtils.isEmpty(ApiClient.getCurrentUser().getName()))
        {
            String name = ApiClient.getCurrentUser().getName();
            // Capitalises only the first letter, e.g. "jOHN" becomes "Hi John". A missing or empty
            // name leaves the title as it is.
            String nameText = "Hi " + name.substring(0,1).toUpperCase() + name.substring(1).toLowerCase();
            barTitleText.setText(nameText);
        }
        NowTextView subscriptionTypeText = rootView.findViewById(R.id.subscription_type);
        NowTextView subscriptionBenefitsText = rootView.findViewById(R.id.subscription_benefits_title);
        RelativeLayout freeUserDropdownParent =  rootView.findViewById(R.id.free_user_dropdown_parent);
        ImageView freeUserDropdownIcon = rootView.findViewById(R.id.subscription_benefits_drop_icon);
        LinearLayout freeUserDropdownLinearLayout = rootView.findViewById(R.id.subscription_benefits_dropdown);
        View freeAccessList = rootView.findViewById(R.id.layout_free_access);
        View plusAccessList = rootView.findViewById(R.id.layout_plus_access);
        // The benefits list starts collapsed with the icon at 270 degrees; each tap checks the
        // current visibility and flips both, 90 degrees meaning open.
        freeUserDropdownLinearLayout.setVisibility(View.GONE);
        freeUserDropdownIcon.setRotation(270);
        freeUserDropdownParent.setOnClickListener((View v) ->{
            if(freeUserDropdownLinearLayout.getVisibility() == View.GONE)
            {
                // Open benefits dropdown
                freeUserDropdownIcon.setRotation(90);
                freeUserDropdownLinearLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hide them again
                freeUserDropdownIcon.setRotation(270);
                freeUserDropdownLinearLayout.setVisibility(View.GONE);
            }
        });
        // A GONE view takes no taps, so this only responds in the subscribed layout, where the
        // container is made visible.
        subscriptionContainer.setOnClickListener(this);

        // With no activity the billing checks are skipped and these views keep their layout
        // defaults.
        if (activity != null) {
            // Check user status
            if (!BillingManager.isCancelledSubscriber()) {
                // Free user
                subscriptionContainer.setVisibility(View.GONE);
                subscribeButton.setVisibility(View.VISIBLE);
                subscriptionTypeText.setVisibility(View.GONE);
                subscriptionProvenienceText.setText("Free Access");

                // Only this case replaces the button label; otherwise manageAccountText keeps the
                // text from the layout.
                if (BillingManager.hasNoSubscription())
                    manageAccountText.setText("START 30 DAY TRIAL");
                subscriptionBenefitsText.setText("What can I do as a free user?");
                freeAccessList.setVisibility(View.VISIBLE);
                plusAccessList.setVisibility(View.GONE);
            } else {
                // Subscribed user
                subscriptionContainer.setVisibility(View.VISIBLE);
                subscribeButton.setVisibility(View.GONE);
                subscriptionTypeText.setVisibility(View.VISIBLE);
                // isSubscriber() picks the trial wording with the user's expiry date appended;
                // otherwise the text names the subscription source from the user record.
                if (BillingManager.isSubscriber()) {
                    ApiClient.getCurrentUser().getExpiryDate();
                    subscriptionProvenienceText.setText("Melody Max 30 day trial");
                    subscriptionTypeText.setText("Your 30 day trial will end on "
                            + ApiClient.getCurrentUser().getExpiryDate()
                            + ". Would you like to give us feedback?");

                } else {
                    subscriptionProvenienceText.setText("Melody Max");
                    subscriptionTypeText.setText("Your subscription is managed through "
                            + ApiClient.getCurrentUser().getSubscriptionName());
                }

                subscriptionBenefitsText.setText("What can I do with Melody Max?");
                freeAccessList.setVisibility(View.GONE);
                plusAccessList.setVisibility(View.VISIBLE);
            }
        }
    }

    private void openManageAccount()
    {
        // Only an exact match with this name opens the Play Store subscriptions page; "Unknown"
        // and any other name fall to the else branch.
        if(getSubscriptionName().equals("Google Play Subscription"))
        {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Crashlytics.logException(e);
            }
        }
        else
        {
            // Without a password set the user goes to in-app screen 26 instead of the web login.
            if (!ApiClient.isPasswordSet())
            {
                activity.openScreen(26);
            }
            else
                {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://melodymax.example/login"));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a dialog asking the user if they really want to log out
     */
    private void showLogoutDialog()
    {
        // Built on getContext(), while the button colors and the logout teardown use activity.
        Dialogs.DialogBuilder builder = new Dialogs.DialogBuilder(getContext());

        builder.content(R.string.logout_question);
        builder.positiveText("Yes");
        builder.negativeText("No");
        // Order matters: listening time is reported before the player is reset, the server and
        // Facebook sessions end before the static token and password flag are cleared, and
        // finish() runs only after the service, notifications and state are released.
        builder.onPositive((dialog, which) -> {
            AnalyticsTracker.getInstance().trackUiInteraction("cta_positive_logout",
                    "Settings", "Tap");
            // Stored credentials are reset first, before any other teardown step.
            new UserPreferences(activity).resetCredentials();

            // Each link is checked so logout still proceeds when no player exists; in that case no
            // listening time is reported.
            if ((activity != null) && (activity.playerManager != null) && (activity.playerManager.player != null)) {
                activity.playerManager.player.reportListeningTime();
                activity.playerManager.stopAndReset();
            }

            ApiClient myModel = new ApiClient();
            myModel.logout();
            com.facebook.login.LoginManager.getInstance().logOut();
            // Replaces the static token buffer with a new empty one rather than clearing it in
            // place.
            ApiClient.bearerToken = new StringBuilder();
            ApiClient.setPasswordSet(false);
            activity.onLogout();
            MusicLibrary.getInstance().reset();

            AnalyticsTracker.getInstance().noOpTrackSix();

            // Stop the service and remove the notification
            activity.stopService(new Intent(activity, AudioPlayerService.class));
            // cancelAll removes every notification this app has posted, not only the player's.
            NotificationManager nMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(nMgr != null)
            {
                nMgr.cancelAll();
            }

            PlayerController.resetCategory();

            activity.releaseResources();

            activity.clearState();

            activity.setFreemiumDialog((FreemiumDialogFragment)null);

            // Finishing the activity is the last step, after all state has been cleared.
            activity.finish();
        });

        builder.onNegative((dialog, which) -> {
            AnalyticsTracker.getInstance().trackUiInteraction("cta_cancel_logout",
                    "Settings", "Tap");
            dialog.dismiss();
        });

        // Both buttons use the same color, resolved against activity.
        builder.positiveColor(Utils.resolveColor(activity, R.color.dark_blue_text));
        builder.negativeColor(Utils.resolveColor(activity, R.color.dark_blue_text));

        builder.show();
    }

    // SETUP
    //////////////////////////////////////////////////////////////////////

    public static SettingsFragment newInstance() {
        // No arguments are set; everything shown is read from ApiClient and BillingManager when
        // the view is created.
        return new SettingsFragment();
    }

    // OVERRIDE METHODS
    //////////////////////////////////////////////////////////////////////

    /**
     * Called upon refreshing fragment
     */
    @Override
    public void onRetry() {
        // Makes this the current fragment, applies AppTheme to the activity's theme, then lets the
        // activity refresh itself with it.
        activity.setCurrentFragment(this);
        activity.getTheme().applyStyle(R.style.AppTheme, true);
        activity.refreshTheme();
    }

    @Override
    public void onAttach(Context context) { super.onAttach(context); }

    @Override
    public void onClick(View v) {
        // Each case maps one view id to an action and has no default, so ids without a case are
        // ignored; screen numbers are passed straight to openScreen.
        switch (v.getId()) {
            case R.id.settings_general_container_feedback:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_feedback",
                        "Settings", "Tap");
                // AppTheme replaces the AppThemeSettings style applied in onCreateView when
                // leaving for another screen.
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                activity.openScreen(18);
                break;
            case R.id.settings_general_container_legal:
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                AnalyticsTracker.getInstance().trackUiInteraction("cta_legal",
                        "Settings", "Tap");
                activity.openScreen(23);
                break;
            case R.id.settings_general_container_aboutUs:
                AnalyticsTracker.getInstance().trackUiInteraction("About Us Text",
                        "SettingsPageViewModel", "Tap");
                activity.openScreen(22);
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                break;
            case R.id.button_logout:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_logout",
                        "Settings", "Tap");
                showLogoutDialog();
                break;
            case R.id.btn_subscribe:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_subscribe",
                        "Settings", "Tap");
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                // Without internet, screen 21 is kept as pending, the pager moves to page 3 and a
                // no-internet message is shown instead.
                if (ApiClient.hasInternet(activity))
                    activity.openScreen(21);
                else {
                    activity.setPendingScreen(21);
                    activity.getViewPager().setCurrentItem(3);
                    activity.showNoInternetMessage();
                }
                break;
            case R.id.my_sub_container:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_manage_account",
                        "Settings", "Tap");
                // No theme change here, unlike most navigation cases.
                openManageAccount();
                break;
            case R.id.backButton:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_back",
                        "Settings", "Tap");
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                activity.onBackPressed();
                break;
            case R.id.my_details_container:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_my_details",
                        "Settings", "Tap");
                activity.openScreen(15);
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                break;
            case R.id.my_devices_container:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_my_devices",
                        "Settings", "Tap");
                activity.openScreen(16);
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                break;
            case R.id.settings_container:
                activity.openScreen(31);
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                break;
            case R.id.help_container:
                activity.openScreen(30);
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // The settings style is applied before initViews and stays until a navigation tap or
        // onRetry applies AppTheme.
        activity.getTheme().applyStyle(R.style.AppThemeSettings, true);
        AnalyticsTracker.getInstance().trackScreenName("Settings");
        // Needs rootView assigned above, since every lookup in initViews goes through it.
        initViews();

        // Both the screen name and the class override are the fragment's simple class name.
        activity.getFirebaseAnalytics().setCurrentScreen(activity, SettingsFragment.class.getSimpleName(), SettingsFragment.class.getSimpleName());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Registers this fragment as the retry callback when its menu visibility changes
     * @param isVisibleToUser: true if the current page is displayed
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        // Registers for retries only when the menu is shown, so a hidden page does not steal them.
        if (isVisibleToUser && activity != null)
            activity.setRetryCallback(this);
    }

    /**
     * Registers this fragment as the retry callback when it becomes visible
     * @param isVisibleToUser: true if the current page is displayed
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Same registration as setMenuVisibility, so the fragment is registered whichever of the
        // two callbacks its pager calls.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && (activity != null))
            activity.setRetryCallback(this);
    }

}
