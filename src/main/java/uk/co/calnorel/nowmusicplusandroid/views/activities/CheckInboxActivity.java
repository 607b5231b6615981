/*
 * Confirms that a password-reset email was requested and sends the user to log in; the button and
 * the back key take the same path.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.calnorel.nowmusicplusandroid.R;

/** Shown once a password-reset email has been requested (ForgotPasswordActivity); leads back to log in. */
public class CheckInboxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_inbox);
        findViewById(R.id.checkInboxLoginBtn).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // Log in is started afresh and this screen is finished, so going back from log in does not
        // return here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
