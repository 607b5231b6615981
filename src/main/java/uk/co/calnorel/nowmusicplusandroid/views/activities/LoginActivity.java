/*
 * Drives email log in. onClick validates the fields and calls NowMusicApi.login, and the API
 * answers through onResponse or onFailure. Each callback hides the progress dialog, then either
 * saves the session and moves on or shows the server's refusal in errorText. The email and
 * password read in logIn are kept in fields because the success callback saves them, so a reply
 * only makes sense after logIn has run. Sign up and forgot password are opened by class name, and
 * a generic error shows if that screen cannot be found.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.prefs.UserPreferences;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowProgressDialog;
import uk.co.calnorel.nowmusicplusandroid.gcm.GCMRegistrationIntentService;

/**
 * Email and password log in (POST_CREATE_ACCESS_TOKEN). On success ApiResponse.getStatus stores the
 * token and user, the credentials are saved, the push token is registered (GCMRegistrationIntentService) and the main
 * screen opens.
 */
public class LoginActivity extends AppCompatActivity implements RequestListener, View.OnClickListener {

    /**
     * The screens this one leads to are started by name, so it builds apart from them (the main
     * screen needs every page of the app).
     */
    static final String MAIN_SCREEN = "uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity";
    private static final String SIGN_UP_SCREEN = "uk.co.calnorel.nowmusicplusandroid.views.activities.SignUpActivity";
    private static final String FORGOT_PASSWORD_SCREEN = "uk.co.calnorel.nowmusicplusandroid.views.activities.ForgotPasswordActivity";

    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView errorText;
    private NowProgressDialog progressDialog;
    /**
     * Set by logIn and read in onResponse when credentials are saved; the email is trimmed but the
     * password is kept exactly as typed.
     */
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailEditText = findViewById(R.id.login_email);
        passwordEditText = findViewById(R.id.login_password);
        errorText = findViewById(R.id.login_error);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.login_sign_up).setOnClickListener(this);
        findViewById(R.id.login_forgot_password).setOnClickListener(this);
        progressDialog = new NowProgressDialog(this);
        // A previously saved email fills the field; with none saved the field stays empty.
        String savedEmail = new UserPreferences(this).getSavedEmail();
        if (savedEmail != null) {
            emailEditText.setText(savedEmail);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            logIn();
        } else if (id == R.id.login_sign_up) {
            open(SIGN_UP_SCREEN);
        } else if (id == R.id.login_forgot_password) {
            open(FORGOT_PASSWORD_SCREEN);
        }
    }

    private void open(String screen) {
        try {
            // An Intent built from a class name only fails when it is started, if no such screen
            // exists; that case lands in the catch below.
            startActivity(new Intent().setClassName(this, screen));
        } catch (ActivityNotFoundException e) {
            showError(getString(R.string.start_login_error_generic));
        }
    }

    private void logIn() {
        email = emailEditText.getText().toString().trim();
        password = passwordEditText.getText().toString();
        // Checks run in order: empty email, empty password, no connection. The first that fails
        // shows its message and nothing is sent; for example, a blank email with any password
        // shows only the empty-email message.
        if (email.isEmpty()) {
            showError(getString(R.string.start_login_error_empty_email));
            return;
        }
        if (password.isEmpty()) {
            showError(getString(R.string.start_login_error_empty_password));
            return;
        }
        if (!NowMusicApi.hasInternet(this)) {
            showError(getString(R.string.start_login_error_no_connection));
            return;
        }
        // An error left from an earlier try is hidden before the request, and the dialog stays up
        // until one of the callbacks dismisses it.
        errorText.setVisibility(View.GONE);
        progressDialog.showSafely();
        NowMusicApi api = new NowMusicApi(this);
        api.setResponseListener(this);
        api.login(email, password);
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(RequestType requestType, String body, Object tag) {
        // The work is posted to the UI thread because it changes the dialog and the error text and
        // starts screens.
        runOnUiThread(() -> {
            progressDialog.dismissSafely();
            ApiResponse apiResponse = new ApiResponse(requestType, body);
            // Success needs both conditions: no status in the body and an access token now held by
            // NowMusicApi. Anything else is shown as a refusal.
            if (apiResponse.getStatus() == null && NowMusicApi.accessToken != null) {
                UserPreferences preferences = new UserPreferences(this);
                preferences.saveCredentials(email, password);
                preferences.saveUserAccessToken(NowMusicApi.accessToken.getToken());
                AnalyticsTracker.getInstance().setUserId(NowMusicApi.getCurrentUser().getId());
                AnalyticsTracker.getInstance().trackLogin("email");
                startService(new Intent(this, GCMRegistrationIntentService.class));
                startActivity(new Intent().setClassName(this, MAIN_SCREEN));
                finish();
            } else {
                showRefusal(apiResponse);
            }
        });
    }

    @Override
    public void onFailure(RequestType requestType, String body, Object tag) {
        runOnUiThread(() -> {
            progressDialog.dismissSafely();
            ApiResponse apiResponse = new ApiResponse(requestType, body);
            // A failure whose body carries a status is a refusal with the server's reasons. With
            // no status, the no-connection message is shown instead.
            if (apiResponse.getStatus() != null) {
                showRefusal(apiResponse);
            } else {
                showError(getString(R.string.start_login_error_no_connection));
            }
        });
    }

    /** The server's own words for a refused log in: the field error first, then its message. */
    private void showRefusal(ApiResponse apiResponse) {
        // The password error wins over the email error, which wins over the general message. If
        // all three are null the generic string is shown, while the tracker still receives null.
        String message = apiResponse.getPassword();
        if (message == null) {
            message = apiResponse.getEmailFromData();
        }
        if (message == null) {
            message = apiResponse.getMessage();
        }
        AnalyticsTracker.getInstance().trackLoginFailed("email", message);
        showError(message != null ? message : getString(R.string.start_login_error_generic));
    }
}
