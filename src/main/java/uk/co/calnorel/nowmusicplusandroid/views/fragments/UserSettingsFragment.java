/*
 * Settings screen with three switches. The download-over-WiFi-only switch is stored in
 * UserPreferences. The push and email opt-in switches are written to the current ApiClient user,
 * and both values are sent together through updateOptIns. Each switch is set from stored state
 * before its listener is attached, so the initial state fires no analytics or requests. Whether
 * the opt-in switches can be used is decided once, from the connection state at view creation.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import app.analytics.AnalyticsTracker;
import app.lib.common.core.analytics.ApiClient;
import app.prefs.UserPreferences;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

public class UserSettingsFragment extends BaseFragment implements RetryCallback {

    /**
     * Kept as fields because each opt-in listener reads the other switch, so every update sends
     * both values.
     */
    private Switch pushSwitch;
    private Switch emailSwitch;

    public static UserSettingsFragment newInstance() {
        return new UserSettingsFragment();
    }

    @Override
    public void onRetry() {
        // Retry just leaves the screen.
        activity.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_user_settings, container, false);

        // Applies the settings style onto the activity theme, with force true so it overrides
        // attributes already set.
        activity.getTheme().applyStyle(R.style.AppThemeSettings, true);
        activity.getFirebaseAnalytics().setCurrentScreen(activity, UserSettingsFragment.class.getSimpleName(), UserSettingsFragment.class.getSimpleName());
        RelativeLayout backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        Switch trackPlayerSwitch = view.findViewById(R.id.settings_saved_songs_switch);

        // Checked means downloads over WiFi only, and toggling writes the new value back at once.
        boolean isOnWiFiOnly = new UserPreferences(getContext()).isDownloadOverWifiOnly();

        trackPlayerSwitch.setChecked(isOnWiFiOnly);

        trackPlayerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsTracker.getInstance().trackUiInteraction("toggle_download_on_wify", "Settings", "Tap");
            new UserPreferences(activity).setDownloadOverWifi(isChecked);
        });

        pushSwitch = view.findViewById(R.id.settings_push_notific_switch);

        // The switch keeps its layout state when there is no current user or the opt-in is null;
        // the null check also avoids unboxing a null Boolean.
        if (ApiClient.getCurrentUser() != null && ApiClient.getCurrentUser().getOptinPushReleases() != null) {
            pushSwitch.setChecked(ApiClient.getCurrentUser().getOptinPushReleases());
        }

        // Attached after setChecked, so initialising the switch fires no analytics or request.
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AnalyticsTracker.getInstance().trackUiInteraction("toggle_push_notifications", "Settings", "Tap");
                if (ApiClient.getCurrentUser() != null) ApiClient.getCurrentUser().setOptinPushReleases(isChecked);
                // Offline toggles still update the in-memory user but send nothing.
                if (ApiClient.hasInternet((Activity) activity)) {
                    ApiClient api = new ApiClient();
                    api.setResponseListener(new NoOpOptinListener(UserSettingsFragment.this));
                    // emailSwitch is assigned further down, but this lambda reads the field only
                    // when toggled, after onCreateView has set it.
                    api.updateOptIns(isChecked, emailSwitch.isChecked());
                }
        });

        emailSwitch = view.findViewById(R.id.settings_email_newsletter_switch);

        if (ApiClient.getCurrentUser() != null && ApiClient.getCurrentUser().getOptinNewsletter() != null) {
            boolean optedIn = ApiClient.getCurrentUser().getOptinNewsletter();
            emailSwitch.setChecked(optedIn);
        }

        emailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AnalyticsTracker.getInstance().trackUiInteraction("toggle_email_newsletter", "Settings", "Tap");
                if (ApiClient.getCurrentUser() != null) ApiClient.getCurrentUser().setOptinNewsletter(isChecked);
                if (ApiClient.hasInternet((Activity) activity)) {
                    ApiClient api = new ApiClient();
                    // Here this is the fragment, since a lambda has no this of its own.
                    api.setResponseListener(new SilentRequestListenerOne(this));
                    api.updateOptIns(pushSwitch.isChecked(), isChecked);
                }
        });

        // The connection state is checked once here and is not watched afterwards.
        if (activity != null && !ApiClient.hasInternet((Activity) activity) && pushSwitch != null && emailSwitch != null) {
            // Offline: both opt-in switches are disabled so they cannot be toggled, while the
            // listeners set above stay attached.
            pushSwitch.setOnTouchListener(null);
            emailSwitch.setOnTouchListener(null);
            pushSwitch.setEnabled(false);
            pushSwitch.setClickable(false);
            pushSwitch.setFocusable(false);
            emailSwitch.setEnabled(false);
            emailSwitch.setClickable(false);
            emailSwitch.setFocusable(false);
            pushSwitch.setFocusableInTouchMode(false);
            emailSwitch.setFocusableInTouchMode(false);
        } else if (activity != null && ApiClient.hasInternet((Activity) activity) && pushSwitch != null && emailSwitch != null) {
            // Online: the switches are enabled, and touch listeners that return false pass touches
            // through to the switch.
            pushSwitch.setEnabled(true);
            pushSwitch.setClickable(true);
            pushSwitch.setFocusable(true);
            emailSwitch.setEnabled(true);
            emailSwitch.setClickable(true);
            emailSwitch.setFocusable(true);
            pushSwitch.setOnTouchListener((v, event) -> false);
            emailSwitch.setOnTouchListener((v, event) -> false);

            // A switch holds one checked-change listener, so these replace the ones set above.
            // They make the same updates but pass different response listeners.
            pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AnalyticsTracker.getInstance().trackUiInteraction("toggle_push_notifications", "Settings", "Tap");
                if (ApiClient.getCurrentUser() != null) ApiClient.getCurrentUser().setOptinPushReleases(isChecked);
                if (ApiClient.hasInternet((Activity) activity)) {
                    ApiClient api = new ApiClient();
                    api.setResponseListener(new SilentRequestListenerTwo(this));
                    api.updateOptIns(isChecked, emailSwitch.isChecked());
                }
            });

            emailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AnalyticsTracker.getInstance().trackUiInteraction("toggle_email_newsletter", "Settings", "Tap");
                if (ApiClient.getCurrentUser() != null) ApiClient.getCurrentUser().setOptinNewsletter(isChecked);
                if (ApiClient.hasInternet((Activity) activity)) {
                    ApiClient api = new ApiClient();
                    api.setResponseListener(new SilentRequestListenerThree(this));
                    api.updateOptIns(pushSwitch.isChecked(), isChecked);
                }
            });
        }

        return view;
    }
}
