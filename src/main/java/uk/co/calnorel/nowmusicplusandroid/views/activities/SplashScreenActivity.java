/*
 * Decides where the app goes on launch, then finishes itself. onCreate reads the stored email,
 * password and Facebook token from UserPreferences. With none stored it opens login; offline it
 * opens the main screen at once; otherwise it starts a NowMusicApi login with itself as listener.
 * onResponse and onFailure then choose login or main on the UI thread, and clear the stored
 * credentials when the server refuses them. openMain passes the launch intent's screen and
 * call-to-action extras, and its data, on to the main screen.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.prefs.UserPreferences;
import uk.co.calnorel.nowmusicplusandroid.R;

/**
 * The launcher. With stored credentials (email and password, or a Facebook sign-in's token) the
 * session is restored (access token and current user from the API) and the main screen opens;
 * otherwise the login screen opens.
 */
public class SplashScreenActivity extends AppCompatActivity implements RequestListener {

    /**
     * Extra keys that openMain copies from the launching intent to the main screen; both are
     * passed on as strings.
     */
    public static final String KEY_SCREEN = "key_screen";
    public static final String MP_CTA = "mp_cta";

    private UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferences = new UserPreferences(this);
        String email = preferences.getSavedEmail();
        String password = preferences.getPassword();
        String facebookToken = preferences.getFacebookAccessToken();
        // Password login needs both values non-empty. An email saved without a password falls
        // through to the Facebook token, and when both a password and a token are stored the
        // password wins.
        boolean hasPassword = email != null && !email.isEmpty() && password != null && !password.isEmpty();
        if (!hasPassword && (facebookToken == null || facebookToken.isEmpty())) {
            openLogin();
        } else if (!NowMusicApi.hasInternet(this)) {
            // Offline with a stored session: the main screen opens on its offline pages.
            openMain();
        } else {
            NowMusicApi api = new NowMusicApi(this);
            api.setResponseListener(this);
            if (hasPassword) {
                api.login(email, password);
            } else {
                api.facebookLogin(facebookToken);
            }
        }
    }

    @Override
    public void onResponse(RequestType requestType, String body, Object tag) {
        // The API may call back off the main thread, so the checks and the activity starts run
        // inside runOnUiThread.
        runOnUiThread(() -> {
            ApiResponse apiResponse = new ApiResponse(requestType, body);
            // A null status counts as success only when NowMusicApi also holds a static access
            // token. Any other outcome clears the stored credentials, so the next launch goes
            // straight to login.
            if (apiResponse.getStatus() == null && NowMusicApi.accessToken != null) {
                preferences.saveUserAccessToken(NowMusicApi.accessToken.getToken());
                AnalyticsTracker.getInstance().setUserId(NowMusicApi.getCurrentUser().getId());
                openMain();
            } else {
                preferences.resetCredentials();
                openLogin();
            }
        });
    }

    @Override
    public void onFailure(RequestType requestType, String body, Object tag) {
        runOnUiThread(() -> {
            ApiResponse apiResponse = new ApiResponse(requestType, body);
            // Refused credentials lead back to login; a failed connection keeps the stored session.
            if (apiResponse.getStatus() != null) {
                preferences.resetCredentials();
                openLogin();
            } else {
                openMain();
            }
        });
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // finish takes the launcher off the back stack, so Back from login does not come here
        // again.
        finish();
    }

    private void openMain() {
        // The main screen is started by name, so the launcher builds apart from it.
        Intent intent = new Intent().setClassName(this, LoginActivity.MAIN_SCREEN);
        Intent launch = getIntent();
        if (launch != null && launch.getExtras() != null) {
            if (launch.hasExtra(KEY_SCREEN)) {
                // get(...).toString() turns any extra type into its text; for example, an Integer
                // 5 arrives as "5".
                intent.putExtra(KEY_SCREEN, launch.getExtras().get(KEY_SCREEN).toString());
            }
            if (launch.hasExtra(MP_CTA)) {
                intent.putExtra(MP_CTA, launch.getExtras().get(MP_CTA).toString());
            }
        }
        if (launch != null && launch.getData() != null) {
            intent.setData(launch.getData());
        }
        startActivity(intent);
        finish();
    }
}
