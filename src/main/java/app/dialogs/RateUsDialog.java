/*
 * Asks the user to rate the app with three face icons and records when and how often it was shown.
 * A sad or neutral tap calls the host's showDialog with code 18, and a happy tap opens the app's
 * market page. Any of the three then marks the app as rated or ignored and dismisses. Dismissing
 * through dismiss() also clears RateDialogHelper's shown flag.
 */
package app.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import app.analytics.AnalyticsTracker;
import app.analytics.RateDialogHelper;
import app.prefs.UserPreferences;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class RateUsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Captured in onCreateView; onClick uses it, so clicks depend on the view having been created
     * first.
     */
    private Activity activity;
    private View contentView;

    private ImageView sadIcon, neutralIcon, happyIcon;

    @Override
    public void dismiss() {
        // Reset on every dismiss() call so RateDialogHelper's flag does not stay set after this
        // dialog closes.
        RateDialogHelper.isRateDialogShown = false;

        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Tracked for every click, even on an id that falls to the default branch and returns
        // without saving anything.
        AnalyticsTracker.getInstance().trackRateIntention("Rate Us Popup");
        UserPreferences userPrefs;
        switch (v.getId()) {
            case R.id.emoticon_sad:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_review_us_sad_face", "Rate Us Popup", "Tap");
                ((BaseActivity) activity).showDialog(18);
                userPrefs = new UserPreferences(activity);
                break;
            case R.id.emoticon_neutral:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_review_us_neutral_face", "Rate Us Popup", "Tap");
                ((BaseActivity) activity).showDialog(18);
                userPrefs = new UserPreferences(activity);
                break;
            case R.id.emoticon_happy:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_review_us_happy_face", "Rate Us Popup", "Tap");
                try {
                    // Opens the market: URI for this app's package; if no app can handle it, the
                    // exception is only logged and the prompt still counts as answered.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe0) {
                    Crashlytics.logException(anfe0);
                }
                userPrefs = new UserPreferences(activity);
                break;
            default:
                return;
        }
        // Reached only from the three face cases, so an unknown id never marks the app as rated.
        userPrefs.setAppRatedOrIgnored(true);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.dialog_review_us, container);
        View emoticonsContainer = contentView.findViewById(R.id.emoticons_container);
        sadIcon = emoticonsContainer.findViewById(R.id.emoticon_sad);
        neutralIcon = emoticonsContainer.findViewById(R.id.emoticon_neutral);
        happyIcon = emoticonsContainer.findViewById(R.id.emoticon_happy);

        sadIcon.setOnClickListener(this);
        neutralIcon.setOnClickListener(this);
        happyIcon.setOnClickListener(this);

        AnalyticsTracker.getInstance().trackScreenName("Rate Us Popup");

        activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.getFirebaseAnalytics().setCurrentScreen(activity, RateUsDialog.class.getSimpleName(), RateUsDialog.class.getSimpleName());
        }

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        UserPreferences userPrefs = new UserPreferences(activity);
        // Each view creation counts as one display: the timestamp is refreshed and the stored
        // count goes up by one, e.g. 2 becomes 3.
        userPrefs.setLastSeenRateDialogTs();
        userPrefs.setRateUsDisplayCount(userPrefs.getRateUsDisplayCount() + 1);

        return contentView;
    }

    /**
     * Both show overloads only delegate to the framework DialogFragment.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
