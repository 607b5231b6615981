/*
 * Builds the offline screen from layout_offline and handles its taps: the FAQ link, the
 * saved-songs button and, in the BaseActivity form, a back button and a settings icon. One
 * constructor takes a BaseActivity and a screen code, which picks the title text and whether the
 * back button shows. The other takes a plain Activity, makes the title bar transparent and hides
 * the title. Only the field matching the constructor used, activity or hostActivity, is set, and
 * onClick branches on which one is non-null. refreshVisibility needs activity, so it only works
 * after the first constructor.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.BillingManager;
import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.ForgotPasswordActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.OnboardingActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.WebViewActivity;

public class OfflineView implements View.OnClickListener {

    /**
     * Set only by the screen-code constructor and null in the plain Activity form; the back,
     * settings and saved-songs actions in onClick go through it.
     */
    private BaseActivity activity;
    /**
     * Set only by the plain Activity constructor; onClick acts on it only when it is a
     * ForgotPasswordActivity.
     */
    private Activity hostActivity;
    /**
     * Inflated with a null parent, so it has no parent until the caller adds the view returned by
     * getView.
     */
    private RelativeLayout root;
    private RelativeLayout titleBar;
    /**
     * Looked up only in the screen-code constructor, so it stays null in the plain Activity form.
     */
    private RelativeLayout backButton;
    private TextView titleText;
    private TextView faqView;
    private RelativeLayout savedSongsButton;

    public OfflineView(int congrTxtResource, BaseActivity baseActivity) {
        this.activity = baseActivity;
        LayoutInflater vi = (LayoutInflater) baseActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent, the layout parameters on the layout root are not applied until the
        // caller attaches the view.
        root = (RelativeLayout) vi.inflate(R.layout.layout_offline, null);
        titleBar = (RelativeLayout) root.findViewById(R.id.offline_title_bar);
        ImageView settingsButton = (ImageView) titleBar.findViewById(R.id.settings_icon);
        settingsButton.setOnClickListener(this);
        backButton = (RelativeLayout) root.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        titleText  = (TextView) titleBar.findViewById(R.id.bar_title);
        faqView =(TextView) root.findViewById(R.id.faq_section);
        SpannableString content = new SpannableString(baseActivity.getString(R.string.faqs_section));
        // The span runs from 0 to the full length, so the whole FAQ label is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        faqView.setText(content);
        faqView.setOnClickListener(this);
        NowTextView congrText = (NowTextView) root.findViewById(R.id.text_please_connect);
        savedSongsButton = (RelativeLayout) root.findViewById(R.id.view_saved_songs_btn);
        savedSongsButton.setOnClickListener(this);
        // The saved-songs button is shown only when BillingManager reports saved songs as enabled,
        // and is removed from layout otherwise.
        if (!BillingManager.isSavedSongsEnabled())
            savedSongsButton.setVisibility(View.GONE);
        else
            savedSongsButton.setVisibility(View.VISIBLE);
        // The settings icon has a click listener but starts hidden in this form.
        settingsButton.setVisibility(View.GONE);
        // Codes 6, 2, 5, 19 and 0 each set a title, and only 6 shows the back button. Any other
        // code hides both the back button and the title and records the "Offline Screen" view. For
        // example, 19 hides the back button and shows now_chart_title.
        switch (congrTxtResource) {
            case 6:
                backButton.setVisibility(View.VISIBLE);
                titleText.setText("UNLOCK ARTISTS");
                break;
            case 2:
                backButton.setVisibility(View.GONE);
                titleText.setText(R.string.now_playlists_title);
                break;
            case 5:
                backButton.setVisibility(View.GONE);
                titleText.setText("SEARCH");
                break;
            case 19:
                backButton.setVisibility(View.GONE);
                titleText.setText(R.string.now_chart_title);
                break;
            case 0:
                backButton.setVisibility(View.GONE);
                titleText.setText(R.string.radio_title);
                break;
            default:
                backButton.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                // The screen view is tracked only for codes without a title.
                AnalyticsTracker.getInstance().trackScreenName("Offline Screen");
        }
    }

    /**
     * This form never looks up the back button or the settings icon and skips the billing check,
     * so the saved-songs button keeps its layout visibility.
     */
    public OfflineView(Activity hostActivity) {
        this.hostActivity = hostActivity;
        LayoutInflater vi = (LayoutInflater) hostActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = (RelativeLayout) vi.inflate(R.layout.layout_offline, null);
        titleBar = (RelativeLayout) root.findViewById(R.id.offline_title_bar);
        // The title bar is made transparent and its title hidden, so only the offline content
        // stands out.
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        titleText  = (TextView) titleBar.findViewById(R.id.bar_title);
        titleText.setVisibility(View.GONE);
        faqView =(TextView) root.findViewById(R.id.faq_section);
        SpannableString content = new SpannableString(hostActivity.getString(R.string.faqs_section));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        faqView.setText(content);
        faqView.setOnClickListener(this);
        savedSongsButton = (RelativeLayout) root.findViewById(R.id.view_saved_songs_btn);
        savedSongsButton.setOnClickListener(this);
    }

    public RelativeLayout getView(){
        return root;
    }

    /**
     * Repeats the constructor's switch using the BaseActivity's current screen. Each named case
     * also makes the title visible again, undoing a GONE left by the default branch. The default
     * here does not track analytics.
     */
    public void refreshVisibility() {
        switch (activity.getCurrentScreen()) {
            case 6:
                backButton.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText("UNLOCK ARTISTS");
                break;
            case 2:
                backButton.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.now_playlists_title);
                break;
            case 5:
                backButton.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText("SEARCH");
                break;
            case 19:
                backButton.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.now_chart_title);
                break;
            case 0:
                backButton.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.radio_title);
                break;
            default:
                backButton.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.backButton:
                activity.onBackButtonPressed();
                break;
            case R.id.faq_section:
                if(activity != null) {
                    // Opens screen 20 through the BaseActivity and then logs the FAQ tap.
                    activity.openScreen(20);
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_faqs", "Offline Screen", "Tap");
                }
                // From ForgotPasswordActivity, the FAQ tap opens WebViewActivity and finishes the
                // host, so Back does not return to it.
                if(hostActivity != null && hostActivity instanceof ForgotPasswordActivity) {
                    hostActivity.startActivity(new Intent(hostActivity, WebViewActivity.class));
                    hostActivity.finish();
                }
                break;
            case R.id.settings_icon:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_settings", "Offline Screen", "Tap");
                activity.openScreen(29);
                break;
            case R.id.view_saved_songs_btn:
                // Logged before the null checks, so it fires in either constructor form.
                AnalyticsTracker.getInstance().trackUiInteraction("cta_go_to_saved_songs", "Offline Screen", "Tap");
                if (activity != null) {
                    // Jumps the pager to page 6 with no scroll animation, then calls
                    // updateNavigation after the page change.
                    activity.getViewPager().setCurrentItem(6, false);
                    activity.updateNavigation();
                }
                if(hostActivity != null && hostActivity instanceof ForgotPasswordActivity)
                    hostActivity.startActivity(new Intent(hostActivity, OnboardingActivity.class));
                break;
        }

    }
}
