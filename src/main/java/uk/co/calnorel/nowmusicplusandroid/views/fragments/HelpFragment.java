/*
 * Builds the help and settings menu. It switches the activity theme to the settings style when the
 * view is inflated, records the screen and wires each row. The support, legal, feedback and
 * privacy rows log a tap, open a numbered screen through the activity and switch the theme back to
 * the main style. The back button and the retry callback both go through the activity's back
 * handling. The rate row opens the app's store page, and the footer shows the installed version
 * name.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

public class HelpFragment extends BaseFragment implements RetryCallback {

       public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onRetry() {
        // Retry leaves the menu through the same back handling as the back button, then also hides
        // the sub screen.
        activity.onBackPressed();
        activity.hideSubScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.help_fragment, container, false);
        // applyStyle with force true makes the settings style overwrite matching attributes of the
        // current theme. Each row that leaves the menu reapplies AppTheme to undo it. This needs
        // the activity field to be set before the view is created.
        activity.getTheme().applyStyle(R.style.AppThemeSettings, true);

        activity.getFirebaseAnalytics().setCurrentScreen(activity, HelpFragment.class.getSimpleName(), HelpFragment.class.getSimpleName());
        RelativeLayout backbtn = rootView.findViewById(R.id.backButton);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        RelativeLayout faqs = (RelativeLayout) rootView.findViewById(R.id.support_page);
        faqs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_faqs", "Settings", "Tap");
                // Here the theme is restored after the screen is opened, while the legal and
                // feedback rows restore it before. Every order ends on AppTheme.
                activity.openScreen(20);
                activity.getTheme().applyStyle(R.style.AppTheme, true);

            }
        });
        RelativeLayout terms = (RelativeLayout) rootView.findViewById(R.id.legal);
        terms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                AnalyticsTracker.getInstance().trackUiInteraction("cta_legal", "Settings", "Tap");

                activity.openScreen(23);
            }
        });

        RelativeLayout feedback = (RelativeLayout) rootView.findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_feedback", "Settings", "Tap");
                activity.getTheme().applyStyle(R.style.AppTheme, true);
                activity.openScreen(18);

            }
        });

        RelativeLayout privacyPolicy = (RelativeLayout) rootView.findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This row is logged under its own label and category rather than the "cta_" names
                // the other rows use.
                AnalyticsTracker.getInstance().trackUiInteraction("About Us Text", "SettingsPageViewModel", "Tap");
                activity.openScreen(22);
                activity.getTheme().applyStyle(R.style.AppTheme, true);
            }
        });
        RelativeLayout rateUs = rootView.findViewById(R.id.rate_us);
        rateUs.setOnClickListener(view -> {
            try {
                // Builds a market: link from this app's package name. If no installed app can
                // handle it, ActivityNotFoundException is caught and the tap does nothing.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException anfe) {
            }
        });

        TextView version = rootView.findViewById(R.id.version_name);
        PackageInfo pInfo;
        try {
            // Reads versionName for this package with flags 0. If the lookup fails, the stack
            // trace is printed and the version view keeps whatever text the layout gives it.
            pInfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            version.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return rootView;
    }

}
