/*
 * Builds and shows a full-screen upsell dialog from a list of FreemiumPopup records. newInstance
 * picks a popup name from the premium flag and the billing state, and createArguments copies the
 * matching popup into the argument bundle. onCreateView reads the premium flag back. For premium
 * popups it fills the title, subtitle, button label and image, and consumes any pending skip or
 * scrobbling prompt flag on the activity. Button taps record analytics, may open another screen,
 * and dismiss the dialog; onDismiss then clears the activity's freemiumDialogShowing flag.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.billing.BillingManager;
import app.prefs.UserPreferences;
import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.FreemiumPopup;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class FreemiumDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreateView and used by onClick to choose the analytics labels
     * and the subscribe path.
     */
    private boolean premium;

    /**
     * Disclaimer and image fields are added only when present, so readers of the bundle must
     * expect them to be absent. The fragment is made non-cancelable before it is returned.
     */
    private static FreemiumDialogFragment createArguments(boolean premiumPopup, FreemiumPopup popup) {
        Bundle bundle = new Bundle();

        bundle.putLong("id", popup.getId());
        bundle.putString("slug", popup.getSlug());
        bundle.putString("name", popup.getName());
        bundle.putString("title", popup.getTitle());
        bundle.putString("subtitle", popup.getSubtitle());
        bundle.putBoolean("premium", premiumPopup);
        if(popup.getDisclaimer() != null)
            bundle.putString("disclaimer", popup.getDisclaimer());
        if(popup.getImage() != null) {
            bundle.putLong("imageID", popup.getImage().realmGet$id());
            bundle.putString("imageExt", popup.getImage().realmGet$extension());
            bundle.putString("mimeType", popup.getImage().realmGet$mimeType());
        }

        FreemiumDialogFragment fdf = new FreemiumDialogFragment();
        fdf.setArguments(bundle);
        fdf.setCancelable(false);

        return fdf;
    }

    public static FreemiumDialogFragment newInstance(boolean premium, BaseActivity activity, ArrayList<FreemiumPopup> list) {
        FreemiumDialogFragment fragment = null;
        // Returns null when the activity is missing or finishing, or when no popup in the list has
        // the chosen name, so callers must check for null.
        if(activity != null && !activity.isFinishing()) {
            String popupName = "";
            // Example: with premium false and BillingManager.hasNoSubscription() true, the loop
            // looks for "app_start_popup_trial".
            if(premium) {
                popupName = "go_premium_popup";
            } else {
                if (BillingManager.hasNoSubscription()) {
                    popupName = "app_start_popup_trial";
                } else {
                    popupName = "app_start_popup_subscribe";
                }
            }

            // The last matching popup wins
            for (FreemiumPopup popup : list) {
                // getName() is called on each entry, so every popup in the list needs a non-null
                // name.
                if (popup.getName().equals(popupName)) {
                    fragment = createArguments(premium, popup);
                }
            }
        }
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.freemium_dialog_btn:
                // A premium popup always tracks the tap and opens screen 21 before the common
                // dismiss below.
                if(premium) {
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_subscribe", "Found Premium Feature Dialog", "Tap");
                    ((BaseActivity) getActivity()).openScreen(21);
                } else {
                    // Cancelled subscribers and users who are not free are only dismissed. Only
                    // free users who have not cancelled are sent to screen 21.
                    if(BillingManager.isCancelledSubscriber()
                            || !BillingManager.isFreeUser()) {
                        dismissAllowingStateLoss();
                    } else {
                        AnalyticsTracker.getInstance().trackUiInteraction("cta_subscribe", "Freemium Dialog Subscribe", "Tap");
                        ((BaseActivity) getActivity()).openScreen(21);
                    }
                }
                // Runs for every branch of the main button, after any screen has been opened.
                dismissAllowingStateLoss();
                break;
            case R.id.no_thanks_btn:
                if(premium) {
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_no_thanks", "Found Premium Feature Dialog", "Tap");
                } else {
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_no_thanks", "Freemium Dialog Subscribe", "Tap");
                }
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press calls dismiss directly, so the dialog closes on back even though
        // createArguments made the fragment non-cancelable.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                this.dismiss();
            }
        };
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_freemium_cl, container);

        // Stretches the dialog window to full screen with a dark background; onResume later sets
        // the exact display size.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setBackgroundDrawableResource(R.color.dark_background);
        }

        if(this.getArguments() != null) {
            // Without arguments, premium keeps its default of false.
            this.premium = this.getArguments().getBoolean("premium");
        }

        BaseActivity activity = (BaseActivity) getActivity();

        TextView freemiumDialogTitle = (NowTextView) view.findViewById(R.id.freemium_dialog_title);
        TextView freemiumDialogSubtitle = (NowTextView) view.findViewById(R.id.freemium_dialog_subtitle);
        TextView freemiumDialogBtnText = (NowTextView) view.findViewById(R.id.freemium_dialog_btn_text);
        TextView noThanksBtnText = (NowTextView) view.findViewById(R.id.no_thanks_text);
        RelativeLayout noThanksBtn = view.findViewById(R.id.no_thanks_btn);
        TextView initialOfferBtnText = (NowTextView) view.findViewById(R.id.text_recurring_payment);
        RelativeLayout freemiumDialogBtn = view.findViewById(R.id.freemium_dialog_btn);

        ImageView freemiumDialogImage = view.findViewById(R.id.freemium_dialog_image);

        UserPreferences prefs = new UserPreferences(activity);

        // Nothing is filled in for cancelled subscribers or non-premium popups, so the layout's
        // own texts and image show then.
        if(BillingManager.isCancelledSubscriber()) {
        } else {
            if (premium) {
                AnalyticsTracker.getInstance().trackScreenName("Found Premium Feature Dialog");
                // Pending prompts take priority: first the skip prompt, then the scrobbling
                // prompt, then the popup's own title and subtitle.
                if (activity.isSkipPromptPending()) {
                    freemiumDialogTitle.setText("You have no skips left.");
                    long minutesLeft = 0;
                    if (prefs.getStartSessionTime() != null && !prefs.getStartSessionTime().equals("")) {
                        // Minutes left in a 60-minute window measured from the stored session
                        // start in milliseconds. A session started 25 minutes ago gives 60 - 25 =
                        // 35, shown as "35m". With no stored start the value stays 0.
                        minutesLeft = 60 - TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - Long.valueOf(prefs.getStartSessionTime()));
                    }
                    freemiumDialogSubtitle.setText("You'll get all of your skips back in" + " " + minutesLeft + "m, or you can upgrade to Melody Box and never run out of skips again");
                    noThanksBtnText.setText("NO THANKS, I'D RATHER WAIT");
                    RelativeLayout noThanksBtnTextLayout = view.findViewById(R.id.no_thanks_btn_text_layout);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) noThanksBtnTextLayout.getLayoutParams();
                    // 10 dp, converted to pixels for this display, applied on both sides of the
                    // no-thanks label.
                    int margin = (int) Utils.dpToPx(10, activity);
                    lp.setMarginEnd(margin);
                    lp.setMarginStart(margin);
                    noThanksBtnTextLayout.setLayoutParams(lp);
                    // Clearing the flag makes the skip prompt appear once, so the next premium
                    // dialog falls back to the other texts.
                    activity.setSkipPromptPending(false);
                } else if (activity.isScrobblingPromptPending()) {
                    // requireNonNull throws if the bundle has no title, so every premium popup
                    // given to createArguments needs one.
                    freemiumDialogTitle.setText(Objects.requireNonNull(getArguments().get("title")).toString());
                    freemiumDialogSubtitle.setText("You can unlock scrobbling by upgrading to Melody Box");
                    activity.setScrobblingPromptPending(false);
                } else {
                    freemiumDialogTitle.setText(Objects.requireNonNull(getArguments().get("title")).toString());
                    freemiumDialogSubtitle.setText(Objects.requireNonNull(getArguments().get("subtitle")).toString());
                }

                // Users who are not free get "start free trial" unless they are trial or annual
                // subscribers, who get "subscribe". Free users get "start free trial".
                if(BillingManager.isCancelledSubscriber() || !BillingManager.isFreeUser()) {
                    freemiumDialogBtnText.setTypeface(Typeface.DEFAULT_BOLD);
                    if (!BillingManager.isTrialSubscriber() && !BillingManager.isAnnualSubscriber()) {
                        freemiumDialogBtnText.setText(getResources().getString(R.string.start_free_trial));
                    } else {
                        freemiumDialogBtnText.setText(getResources().getString(R.string.subscribe));
                    }
                } else {
                    freemiumDialogBtnText.setText(getActivity().getResources().getString(R.string.start_free_trial));
                }
                // INVISIBLE hides the recurring-payment text but keeps its space in the layout.
                initialOfferBtnText.setVisibility(View.INVISIBLE);
                freemiumDialogImage.setImageResource(R.drawable.icon_chart_freemium);
            }
        }

        // Both buttons route to onClick, which tells them apart by view id.
        freemiumDialogBtn.setOnClickListener(this);
        noThanksBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the host activity's showing flag whenever the dialog goes away, whether by a
        // button or by back press.
        if(getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).freemiumDialogShowing = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window to the display's pixel width and height each time the fragment resumes,
        // overriding the match-parent layout from onCreateView.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Window window = getDialog().getWindow();
        // Without a window there is nothing to size.
        if (window == null) {
            return;
        }


        // set width and height according to the screen
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        wlp.height = height;
        window.setAttributes(wlp);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits with state loss and only logs an IllegalStateException, so showing after the
        // host saved its state does not throw out of show.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            NOWLog.logDebug("Dialog fragment show Freemium " + e.toString());
        }
    }
}
