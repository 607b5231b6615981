/*
 * Hosts the sign-up steps and is the shared backend they call. Pages read and write the
 * StatusViewModel from getModel, call checkEmail and onSignUpBtnClicked, and get results back
 * through the adapter's featured and playlists fragments. Every request uses a fresh NowMusicApi
 * with this activity as listener, and onResponse handles the email check apart from registration
 * and Facebook sign-in. A registration or Facebook reply without a session is passed on to
 * onFailure, so refusals and network errors share one display path.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import app.analytics.NowMusicApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.prefs.UserPreferences;
import app.search.adapters.SearchPagerAdapter;
import app.viewmodel.StatusViewModel;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowProgressDialog;
import uk.co.calnorel.nowmusicplusandroid.objects.User;

/**
 * Sign up in three steps (email, profile, password), the pages of SearchPagerAdapter. The pages
 * keep what is entered in the model: title = email, isVisible = email checked, label = birth date
 * (yyyy-MM-dd), imageUrl = gender, errorMessage = name. The last step registers the user
 * (POST_CREATE_NEW_USER); the new user is then logged in as LoginActivity does and the main screen
 * opens. Facebook sign-in (POST_FACEBOOK_LOGIN_REGISTER) ends the same way.
 */
public class SignUpActivity extends AppCompatActivity implements RequestListener {

    /** The main screen, started by name so this screen builds apart from it (as LoginActivity does). */
    private static final String MAIN_SCREEN = "uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity";

    /**
     * Scoped to this activity by ViewModelProvider, so every step that gets it through getModel
     * shares one instance.
     */
    private StatusViewModel model;
    private ViewPager2 viewPager;
    private SearchPagerAdapter pagerAdapter;
    private View dropShadow;
    /**
     * Null until initFacebookButton runs, which is why onActivityResult checks it.
     */
    private CallbackManager callbackManager;
    private NowProgressDialog progressDialog;
    /**
     * Kept from onSignUpBtnClicked until the register reply, when it is saved together with the
     * email as credentials.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        model = new ViewModelProvider(this).get(StatusViewModel.class);
        progressDialog = new NowProgressDialog(this);
        dropShadow = findViewById(R.id.signUpDropShadow);
        viewPager = findViewById(R.id.signUpViewPager);
        pagerAdapter = new SearchPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // the steps advance only through their buttons
        viewPager.setUserInputEnabled(false);
        findViewById(R.id.signUpBackBtn).setOnClickListener(v -> onBackPressed());
    }

    public StatusViewModel getModel() {
        return model;
    }

    /**
     * The user the app already knows (a sign-in left incomplete), whose details prefill the steps.
     * Not getUser(): Context has a getUser() of its own.
     */
    public User getSignUpUser() {
        return NowMusicApi.getCurrentUser();
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Facebook sign-in: its result comes back through onActivityResult to this callback. */
    public void initFacebookButton(LoginButton button) {
        callbackManager = CallbackManager.Factory.create();
        // Requests the email, gender and birthday permissions for the Facebook account.
        button.setPermissions("email", "user_gender", "user_birthday");
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The dialog stays up until onResponse or onFailure dismisses it, and the Facebook
                // token is sent to the server to get this app's session.
                progressDialog.showSafely();
                api().facebookLogin(result.getAccessToken().getToken());
            }

            // A cancelled Facebook sign-in leaves the screen as it was.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                pagerAdapter.getFeaturedFragment().showValidationError(error.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before the Facebook button is set up are ignored.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void updateDropShadow(int scrollY) {
        // The shadow shows only while the page is scrolled down; for example, scrollY 0 hides it
        // and 12 shows it.
        dropShadow.setVisibility(scrollY > 0 ? View.VISIBLE : View.GONE);
    }

    public void setCurrentItem2(int item) {
        // Step changes go through here with animation, since swiping between pages is disabled.
        viewPager.setCurrentItem(item, true);
    }

    /** Asks the server whether the email is free (GET_EMAIL_IS_VALID); the first step shows the answer. */
    public void checkEmail(String email) {
        // When offline, the featured fragment is told of a network error, a dialog is shown, and
        // no request is sent.
        if (!NowMusicApi.hasInternet(this)) {
            pagerAdapter.getFeaturedFragment().onNetworkError();
            NowMusicApi.showNoConnectionDialog(this);
            return;
        }
        api().checkEmail(email);
    }

    public void onSignUpBtnClicked(String password, boolean newsletter) {
        if (!NowMusicApi.hasInternet(this)) {
            NowMusicApi.showNoConnectionDialog(this);
            return;
        }
        this.password = password;
        progressDialog.showSafely();
        // Every earlier step must already have stored its value in the model, because the request
        // is built only from the model, the password, a null sixth argument and the newsletter
        // choice.
        api().register(model.getErrorMessage(), model.getTitle(), password, model.getLabel(), model.getImageUrl(), null, newsletter);
    }

    private NowMusicApi api() {
        NowMusicApi api = new NowMusicApi(this);
        api.setResponseListener(this);
        return api;
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous step; only on the first step does it leave the screen.
        if (viewPager.getCurrentItem() > 0) {
            setCurrentItem2(viewPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResponse(RequestType requestType, String body, Object tag) {
        ApiResponse apiResponse = new ApiResponse(requestType, body);
        // The email check shows no progress dialog and creates no session, so it returns before
        // the dismissal and the success test.
        if (requestType == RequestType.GET_EMAIL_IS_VALID) {
            // An email already in use is refused on the featured fragment; otherwise that fragment
            // moves on through onEmailValid.
            if (apiResponse.isUsed()) {
                pagerAdapter.getFeaturedFragment().onEmailInvalid();
            } else {
                pagerAdapter.getFeaturedFragment().onEmailValid(this);
            }
            return;
        }
        progressDialog.dismissSafely();
        // As in LoginActivity, success means no status in the reply and a token now held by
        // NowMusicApi.
        if (apiResponse.getStatus() == null && NowMusicApi.accessToken != null) {
            UserPreferences preferences = new UserPreferences(this);
            if (requestType == RequestType.POST_CREATE_NEW_USER) {
                // The email (the model's title) and the password typed in the last step are saved
                // as credentials.
                preferences.saveCredentials(model.getTitle(), password);
            } else if (requestType == RequestType.POST_FACEBOOK_LOGIN_REGISTER) {
                // the next start restores the session with it (SplashScreenActivity)
                preferences.saveFacebookAccessToken(AccessToken.getCurrentAccessToken().getToken());
            }
            preferences.saveUserAccessToken(NowMusicApi.accessToken.getToken());
            startActivity(new Intent().setClassName(this, MAIN_SCREEN));
            // finishAffinity closes this screen and those below it in the task, so going back from
            // the main screen returns to neither sign up nor log in.
            finishAffinity();
        } else {
            onFailure(requestType, body, tag);
        }
    }

    @Override
    public void onFailure(RequestType requestType, String body, Object tag) {
        progressDialog.dismissSafely();
        // A timeout shows its own dialog and still falls through to the message below, so both
        // appear.
        if ("TIMEOUT_EXCEPTION".equals(body)) {
            NowMusicApi.showTimeoutError(this);
        }
        ApiResponse apiResponse = new ApiResponse(requestType, body);
        // A failed email check with a server reason shows that reason; without one it is reported
        // as a network error.
        if (requestType == RequestType.GET_EMAIL_IS_VALID) {
            String message = apiResponse.getEmailFromData();
            if (message != null) {
                pagerAdapter.getFeaturedFragment().showEmailInvalidation(message);
            } else {
                pagerAdapter.getFeaturedFragment().onNetworkError();
            }
            return;
        }
        // the server's own words: the first refused field, then its message
        String message = apiResponse.getEmailFromData();
        if (message == null) {
            message = apiResponse.getBirthDate();
        }
        if (message == null) {
            message = apiResponse.getPassword();
        }
        if (message == null) {
            message = apiResponse.getMessage();
        }
        if (message == null) {
            message = getString(R.string.account_sign_up_error);
        }
        // Facebook errors show on the featured fragment and registration errors on the playlists
        // fragment.
        if (requestType == RequestType.POST_FACEBOOK_LOGIN_REGISTER) {
            pagerAdapter.getFeaturedFragment().showValidationError(message);
        } else {
            pagerAdapter.getPlaylistsFragment().showValidationError(message);
        }
    }
}
