/*
 * Forwards every launch to SplashScreenActivity, passing the path of the incoming URI under
 * key_screen when there is one, then closes itself.
 */
package uk.co.calnorel.nowmusicplusandroid.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uk.co.calnorel.nowmusicplusandroid.views.activities.SplashScreenActivity;

public class ParseDeepLinkActivity extends Activity {

    private String getDeepLinkPath() {
        Intent intent = getIntent();

        String path = null;

        if (intent != null && intent.getData() != null) {
            path = intent.getData().getPath();
        }

        return path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no path, the splash screen starts with no extras.
        if (getDeepLinkPath() == null) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            Bundle args = new Bundle();
            args.putString("key_screen", getDeepLinkPath());
            intent.putExtras(args);
            startActivity(intent);
            finish();
        }
        finish();
    }
}
