package uk.co.calnorel.nowmusicplusandroid.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/**
 * Entry point for links; forwards the link's URI path to BaseActivity as deep-link params (path
 * /screen/first/second: "key_screen", "key_first_optional_param", "key_second_optional_param") and
 * closes itself.
 */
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

        // Without a link path the app opens with no target screen.
        if (getDeepLinkPath() == null) {
            Intent intent = new Intent(this, BaseActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, BaseActivity.class);
            Bundle args = new Bundle();
            List<String> segments = getIntent().getData().getPathSegments();
            String[] keys = {"key_screen", "key_first_optional_param", "key_second_optional_param"};
            for (int i = 0; i < keys.length && i < segments.size(); i++) {
                args.putString(keys[i], segments.get(i));
            }
            intent.putExtras(args);
            startActivity(intent);
            finish();
        }
        finish();
    }
}
