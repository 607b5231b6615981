/*
 * Shows a feedback form whose text is checked for length and, when it passes and the device is
 * online, sent through ApiClient with this fragment as the request listener. onCreateView inflates
 * the layout, wires keyboard-hiding touch handlers across the view tree and then binds the form
 * views, so rootView must be set before bindViews runs. A tap on send calls player.showSafely().
 * The player is dismissed again right away when the text fails validation, and otherwise by
 * onResponse or onFailure on the UI thread. Touching or focusing the text field hides any inline
 * error.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;
import app.lib.common.core.analytics.ApiClient;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.ToastDialog;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

/**
 * One instance acts as click, focus, touch, request and retry listener, and each callback branches
 * on the view id or on the request outcome.
 */
public class FeedbackFragment extends BaseFragment implements View.OnClickListener, RequestListener
        , View.OnFocusChangeListener, View.OnTouchListener, RetryCallback {

    /**
     * Inflated root, assigned in onCreateView and read by bindViews.
     */
    private View rootView;
    private EditText feedbackEditText;
    /**
     * Inline error block, shown by onClick and hidden again by onFocusChange and onTouch once the
     * user goes back to the field.
     */
    private RelativeLayout invalidationLayout;
    private TextView invalidationText;

    /**
     * Classify the feedback message entered by the user
     * @param feedback String - Feedback message entered by User
     * @return 0 when the message is longer than 10 characters,
     * 1 when the user didn't enter any message,
     * 2 otherwise
     */
    private int validateFeedback(String feedback) {
        // The length check comes first: "hello world" (11 chars) returns 0, and "hello" returns 2.
        // An empty string fails this test and reaches the empty check, returning 1.
        if (feedback.length() > 10) {
            return 0;
        }
        if (feedback.isEmpty()) {
            return 1;
        }
        return 2;
    }

    /**
     * Force hide device keyboard
     */
    private void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager= (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        // The window token is taken from the focused view, so with nothing focused the hide call
        // is skipped.
        if(view != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Listen for tap action outside the keyboard view and hide it if user taps outside
     */
    private void setupTouchToHideKeyboard(View view) {
        // EditText views are skipped so tapping the field still opens the keyboard, while every
        // other view hides it on touch.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hideKeyboard(getActivity());
                    // Returning false leaves the event unconsumed, so buttons under the touch
                    // still receive their clicks.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recurses depth-first, so every descendant of the starting container gets the same
            // listener, replacing any touch listener it had.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupTouchToHideKeyboard(innerView);
            }
        }
    }

    /**
     * Must run after rootView is inflated. It wires the back and send buttons to onClick and the
     * text field to onFocusChange and onTouch.
     */
    private void bindViews() {
        RelativeLayout backButton = rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        feedbackEditText = rootView.findViewById(R.id.enter_feedback_edit_text);
        feedbackEditText.setOnFocusChangeListener(this);
        feedbackEditText.setOnTouchListener(this);


        RelativeLayout sendFeedbackButton = rootView.findViewById(R.id.send_feedback_button);
        sendFeedbackButton.setOnClickListener(this);
        invalidationLayout = rootView.findViewById(R.id.invalidation_feedback_message);
        // The error text view is looked up inside the error layout, not in the root.
        invalidationText = invalidationLayout.findViewById(R.id.invalidation_text);
    }

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onResponse(RequestType requestType, String body, Object tag) {
        // Skips the update when the fragment is detached. The work touches views, so it is posted
        // with runOnUiThread.
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.dismissSafely();
                ToastDialog toast = new ToastDialog(activity, "Blue");
                toast.showMessage(activity.getResources().getString(R.string.your_feedback_has_been_sent), true);
                feedbackEditText.setText("");
                AnalyticsTracker.getInstance().trackFeedbackSent();
            }
        });
    }

    @Override
    public void onRetry() {
        // Retry leaves the screen rather than resending the feedback.
        activity.onBackPressed();
        AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "Feedback", "Tap");
    }

    @Override
    public void onFailure(RequestType requestType, final String errorMessage, Object tag) {
        // Wraps the raw error message so its error kind can be switched on inside the runnable.
        final ApiResponse response = new ApiResponse(requestType, errorMessage);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != player) {
                    player.dismissSafely();
                }
                // A timeout is matched on the raw message text before the error kind is looked at,
                // and it only shows the no-connection dialog.
                if(errorMessage.equals("TIMEOUT_EXCEPTION")) {
                    ApiClient.showNoConnectionDialog(activity);
                } else {
                    switch (response.getError()) {
                        // Too many devices ends the session in this order: sign out, clear the
                        // session, then open the login screen.
                        case ERROR_TOO_MANY_DEVICES:
                            activity.signOut();
                            activity.clearSession();
                            activity.openLoginScreen();
                            break;
                        case CANNOT_CONNECT_TO_HOST:
                            updateActivity();
                            break;
                        // Other errors only dismiss the player shown by onClick, with no message.
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "Feedback", "Tap");
                activity.onBackPressed();
                break;
            case R.id.send_feedback_button:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_submit_feedback", "Feedback", "Tap");
                // Offline taps show a toast and never reach validateFeedback or the API.
                if (ApiClient.hasInternet((Activity) activity) != true) {
                    ToastDialog toast = new ToastDialog(activity, "Blue");
                    toast.showMessage("The Internet connection appears to be offline.", false);
                } else {
                    // Shown before validation, so each invalid case below must dismiss it again.
                    player.showSafely();
                    String feedback = feedbackEditText.getText().toString();
                    int validationCode = validateFeedback(feedback);
                    // The codes come from validateFeedback: 0 sends the text, while 1 and 2 show
                    // an inline error.
                    switch (validationCode) {
                        case 2:
                            // Message of at most 10 characters
                            player.dismissSafely();
                            invalidationLayout.setVisibility(View.VISIBLE);
                            invalidationText.setText(R.string.your_feedback_message_should_not_be_longer_than_10_characters);
                            break;
                        case 1:
                            // User didn't enter any message for his feedback
                            player.dismissSafely();
                            invalidationLayout.setVisibility(View.VISIBLE);
                            invalidationText.setText(R.string.please_enter_your_feedback_message);
                            break;
                        case 0:
                            // Message longer than 10 characters is sent
                            ApiClient api = new ApiClient(activity);
                            // The result arrives in onResponse or onFailure of this fragment.
                            api.setResponseListener(this);
                            api.submitFeedback(feedback);
                            // The toast and the cleared field come from onResponse, once the
                            // server has accepted the message.
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Pan mode shifts the window so the focused field stays visible above the keyboard,
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Runs before bindViews. The feedback field is an EditText, so the touch listener
        // bindViews gives it is not replaced here.
        setupTouchToHideKeyboard(rootView.findViewById(R.id.parent_feedback_layout));
        AnalyticsTracker.getInstance().trackScreenName("Feedback");
        bindViews();
        return rootView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus on the feedback field counts, and losing focus is ignored.
        if (view.getId() == R.id.enter_feedback_edit_text && hasFocus == true) {
            AnalyticsTracker.getInstance().trackUiInteraction("field_feedback_message", "Feedback", "Tap");
            if (invalidationLayout != null && invalidationLayout.getVisibility() == View.VISIBLE)
                invalidationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Hide the invalidation message when user begins to touch on the message field
        if (view.getId() == R.id.enter_feedback_edit_text) {
            if (invalidationLayout != null && invalidationLayout.getVisibility() == View.VISIBLE)
                invalidationLayout.setVisibility(View.GONE);
        }
        // False lets the EditText handle the touch as usual, placing the cursor and showing the
        // keyboard.
        return false;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Reports the screen to Firebase Analytics only when the fragment becomes visible.
        if (visible) {
            activity.getFirebaseAnalytics().setCurrentScreen(activity, FeedbackFragment.class.getSimpleName(), FeedbackFragment.class.getSimpleName());
        }
    }
}
