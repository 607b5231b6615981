/*
 * Asks for the user's current password before submitting profile changes. onCreateView reads the
 * pending profile fields and the update_user flag from the arguments and picks a phone or tablet
 * layout. The update button validates the typed password against the saved one and, when
 * update_user is set and there is internet, sends updateUser with this fragment as listener.
 * onResponse stores the returned user and credentials, records analytics, closes the fragment and
 * shows a toast; onFailure shows the server message and handles device-limit and connection
 * errors. The fragment registers as the activity's retry callback, and onRetry removes it and
 * repeats the last action.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.prefs.UserPreferences;
import app.analytics.AnalyticsTracker;
import lib.app.core.main.managers.ApiManager;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.ToastDialog;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

public class CurrentPasswordFragment extends BaseFragment implements View.OnClickListener, RequestListener, View.OnFocusChangeListener, RetryCallback {

    private View rootView;
    private EditText currentPasswordField;
    private RelativeLayout closeButton, closeButtonTablet, invalidationLayout;
    private TextView invalidationText;
    /**
     * Filled from the arguments in onCreateView, each defaulting to an empty string when its key
     * is missing.
     */
    private String gender, email, mobileNumber, birthday, changedPassword, userName;
    /**
     * From "update_user"; when false the button only validates and never sends a request, and a
     * response is tracked as a password reset.
     */
    private boolean updateUser = false;
    private BaseActivity currentActivity;

    // 0 valid, 1 empty, 2 too short, 3 does not match the saved password
    private int validatePassword(String password) {
        // The saved password is read from UserPreferences on every call, so it reflects the latest
        // saveCredentials.
        String savedPass = new UserPreferences(currentActivity).getPassword();
        // The mismatch check needs length 8 or more, so with saved "abcdefgh": "abcdefgh" gives 0,
        // "abcdefgx" gives 3, "abc" gives 2 and "" gives 1.
        if (!password.isEmpty() && !password.equals(savedPass) && password.length() >= 8) {
            return 3;
        } else if (password != null && password.length() >= 8) {
            return 0;
        } else if (password.isEmpty()) {
            return 1;
        } else
            return 2;
    }

    /**
     * Must run after rootView is inflated; the focus listener hides the error box whenever the
     * field gains or loses focus.
     */
    private void bindViews() {
        currentPasswordField = rootView.findViewById(R.id.current_password_edit_text);
        currentPasswordField.setOnFocusChangeListener(this);
        RelativeLayout updateDetailsButton = rootView.findViewById(R.id.current_password_update_details_btn);
        updateDetailsButton.setOnClickListener(this);
        invalidationLayout = rootView.findViewById(R.id.invalidation_current_password);
        invalidationText = invalidationLayout.findViewById(R.id.invalidation_text);
    }

    public static CurrentPasswordFragment newInstance() {
        return new CurrentPasswordFragment();
    }

    @Override
    public void onResponse(final RequestType requestType, String responseString, Object tag) {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> {
                // progressDialog comes from BaseFragment and is dismissed before any handling so
                // the spinner never stays up.
                progressDialog.dismissSafely();

                final ApiResponse response = new ApiResponse(requestType, responseString);
                User currentUser = ApiManager.getCurrentUser();
                // After an update the user in the response becomes the global current user;
                // otherwise a missing current user is restored from preferences.
                if (requestType == RequestType.POST_UPDATE_USER && updateUser) {
                    ApiManager.currentUser = response.getUser();
                    currentUser = ApiManager.currentUser;
                } else if (currentUser == null) {
                    ApiManager.currentUser = new UserPreferences(getActivity()).getFullSavedUser();
                    currentUser = ApiManager.getCurrentUser();
                }
                if (currentUser != null) {
                    if (currentActivity != null) {
                        // Stores changedPassword when one was passed in, else the password just
                        // typed, so later validatePassword calls compare against it.
                        UserPreferences userPreferences = new UserPreferences(currentActivity);
                        // save also changed password
                        if (!changedPassword.isEmpty())
                            userPreferences.saveCredentials(currentUser.getEmail(), changedPassword);
                        else
                            userPreferences.saveCredentials(currentUser.getEmail(), currentPasswordField.getText().toString());

                        // The response's user is saved in both branches, not only after an update.
                        userPreferences.saveFullUser(response.getUser());
                    }
                }

                if (updateUser) {
                    AnalyticsTracker.getInstance().trackUpdateDetails();
                } else {
                    AnalyticsTracker.getInstance().trackPasswordReset();
                }

                // Closing is done by clicking the inflated close button, so it goes through
                // onClick's removal path and its close analytics event.
                if (Utils.isTablet(getActivity())) {
                    if (closeButtonTablet != null) {
                        closeButtonTablet.performClick();
                    }

                } else {
                    if (closeButton != null) {
                        closeButton.performClick();
                    }
                }

                // isAdded guards getString, which needs the fragment attached to a context.
                if (currentActivity != null && isAdded())
                    new ToastDialog(currentActivity, "Blue")
                            .showMessage(getString(R.string.your_details_have_been_updated), true);
            });
        }
    }

    /**
     * Removes this fragment first, then asks the activity to repeat whatever action it last
     * recorded.
     */
    @Override
    public void onRetry() {
        FragmentTransaction fragmentTransaction = currentActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
        currentActivity.retryLastAction();
    }

    @Override
    public void onFailure(final RequestType requestType, String responseData, Object tag) {
        ApiResponse response = new ApiResponse(requestType, responseData);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (progressDialog != null) {
                    progressDialog.dismissSafely();
                }
                // A raw "TIMEOUT_EXCEPTION" body shows the timeout dialog and skips the inline
                // error and error-code handling.
                if (responseData.equals("TIMEOUT_EXCEPTION")) {
                    ApiManager.showTimeoutError(currentActivity);
                    return;
                }
                // An email-specific message from the data takes precedence over the general
                // message; with neither, the error box stays hidden.
                if (response.getEmailFromData() != null) {
                    invalidationLayout.setVisibility(View.VISIBLE);
                    invalidationText.setText(response.getEmailFromData());
                } else {
                    if (response.getMessage() != null) {
                        invalidationLayout.setVisibility(View.VISIBLE);
                        invalidationText.setText(response.getMessage());
                    }
                }
                // Only too-many-devices (stop playback, clear user data, show login) and
                // connection failures are acted on; other errors just show the message above.
                switch (response.getError()) {
                    case ERROR_TOO_MANY_DEVICES:
                        currentActivity.stopPlayback();
                        currentActivity.clearUserData();
                        currentActivity.showLoginScreen();
                        break;
                    case CANNOT_CONNECT_TO_HOST:
                        showConnectionError();
                        break;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Both close buttons share this path, since only one of them exists for the inflated
        // layout.
        switch (v.getId()) {
            case R.id.close_btn:
            case R.id.close_btn_tablet:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_close", "Reset Password", "Tap");
                FragmentTransaction fragmentTransaction = currentActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(this);
                fragmentTransaction.commit();
                break;
            case R.id.current_password_update_details_btn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_reset_password", "Reset Password", "Tap");
                String password = currentPasswordField.getText().toString();
                int errorCode = validatePassword(password);
                // Maps the validatePassword codes to messages in the same error box.
                if (errorCode != 0) {
                    switch (errorCode) {
                        case 1:
                            invalidationLayout.setVisibility(View.VISIBLE);
                            invalidationText.setText(getResources().getString(R.string.entre_current_password));
                            break;
                        case 2:
                            invalidationLayout.setVisibility(View.VISIBLE);
                            invalidationText.setText(getResources().getString(R.string.password_must_have_n_characters));
                            break;
                        case 3:
                            invalidationLayout.setVisibility(View.VISIBLE);
                            invalidationText.setText(getResources().getString(R.string.incorrect_password));
                            break;
                    }
                }
                // Validation runs again here; the request is sent only for a valid password with
                // updateUser set, and nothing happens when there is no internet.
                if (validatePassword(password) == 0 && updateUser) {
                    if (ApiManager.hasInternet((Activity) currentActivity)) {
                        if (progressDialog != null)
                            progressDialog.showSafely();
                        ApiManager apiManager = new ApiManager(currentActivity);
                        apiManager.setResponseListener(this);
                        UserPreferences userPreferences = new UserPreferences(currentActivity);
                        // The password sent is the saved one, which equals the typed one after
                        // validation.
                        apiManager.updateUser(userName, gender, email, userPreferences.getPassword(), birthday, mobileNumber);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentActivity stays null if the host is not a BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            currentActivity = (BaseActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Utils.isTablet(getActivity())) {
            rootView = inflater.inflate(R.layout.tablet_fragment_current_password, container, false);
            closeButtonTablet = rootView.findViewById(R.id.close_btn_tablet);
            closeButtonTablet.setOnClickListener(this);
        } else {
            rootView = inflater.inflate(R.layout.fragment_current_password, container, false);
            closeButton = rootView.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(this);
        }

        // Pan mode moves the window rather than resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (getArguments() != null) {
            email = getArguments().getString("email", "");
            gender = getArguments().getString("gender", "");
            changedPassword = getArguments().getString("changedPassword", "");
            birthday = getArguments().getString("birthday", "");
            mobileNumber = getArguments().getString("mobileNumber", "");
            userName = getArguments().getString("userName", "");
            updateUser = getArguments().getBoolean("update_user");
        }

        AnalyticsTracker.getInstance().trackScreenName("Reset Password");
        currentActivity.getFirebaseAnalytics().setCurrentScreen(currentActivity,
                CurrentPasswordFragment.class.getSimpleName(),
                CurrentPasswordFragment.class.getSimpleName());

        bindViews();
        // Registers this fragment so the activity's retry action calls onRetry.
        currentActivity.setRetryCallback(this);
        return rootView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Any focus change on the password field logs a tap and hides the previous error.
        int viewId = view.getId();
        if (viewId == R.id.current_password_edit_text) {
            AnalyticsTracker.getInstance().trackUiInteraction("field_current_password", "Reset Password", "Tap");
            invalidationLayout.setVisibility(View.GONE);
        }
    }

}
