/*
 * Lets a user who is not logged in choose between signing up and logging in.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.calnorel.nowmusicplusandroid.R;

/** What the app offers, for a user not logged in (OfflineView's saved-songs button); leads to sign up or log in. */
public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        findViewById(R.id.onboardingSignUpBtn).setOnClickListener(v -> open(SignUpActivity.class));
        findViewById(R.id.onboardingLoginBtn).setOnClickListener(v -> open(LoginActivity.class));
    }

    private void open(Class<?> screen) {
        // This screen finishes after starting the next one, so going back from sign up or log in
        // does not return to it.
        startActivity(new Intent(this, screen));
        finish();
    }
}
