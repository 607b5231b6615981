/*
 * Takes this phone off the account from another device and fills the account's device slots again.
 * It then checks that both the player's next stream request and a rebuilt home screen bring up the
 * fragment tagged device_limit. logInElsewhere logs in through the backend with a chosen device
 * id. assertDeviceLimitShown waits for that screen and inspects its button and text.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Collection;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest;

/**
 * This phone is removed from the account on another device, and the account fills up again: the next song it plays
 * (the player's stream request) and home's next request (the screen rebuilt, as on turning the phone) show the
 * device-limit screen.
 */
public class DeviceLimitJobTest extends PlayerTestBase {

    private String logInElsewhere(String deviceId) throws Exception {
        String body = app.read("POST", "/oauth/token", null, "{\"email\":\"sam@example.com\",\"password\":\"password1\",\"device_id\":\"" + deviceId + "\"}");
        // The token id sits at data.access_token.id in the token response; it is passed with the
        // DELETE below.
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("access_token").get("id").getAsString();
    }

    private void assertDeviceLimitShown(BaseActivity main) throws Exception {
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("device_limit") != null, 10000));
        // Lets the fragment lay out, so that isShown and the button's text reflect the drawn
        // screen.
        app.settle(300);
        View screen = main.getSupportFragmentManager().findFragmentByTag("device_limit").requireView();
        View manage = screen.findViewById(R.id.manage_my_devices_btn);
        assertTrue(screen.isShown());
        assertEquals("Manage my devices", StartJobsTest.seen(manage, 40));
        assertTrue(((TextView) screen.findViewById(R.id.device_limit_text)).getText().toString().startsWith("Your account has reached its limit of devices."));
    }

    @Test
    public void removedDeviceSeesTheDeviceLimitScreen() throws Exception {
        // Fixing ANDROID_ID gives this phone the id that the DELETE below removes.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
        BaseActivity main = logIn(true);
        RecyclerView rows = playFirstSong(main);
        String tablet = logInElsewhere("tablet");
        app.read("DELETE", "/api/v1/users/me/devices/this-phone", tablet, null);
        // Two more devices log in after the removal and take the slot back, so the account is at
        // its limit again.
        logInElsewhere("laptop");
        logInElsewhere("tv");

        // Tapping another row makes the player ask for a new stream, the first request to meet the
        // removal.
        tapRow(rows, 2);
        assertDeviceLimitShown(main);
        main.getSupportFragmentManager().findFragmentByTag("device_limit").requireView().findViewById(R.id.close_btn).performClick();
        app.settle(300);

        // recreate builds a new activity instance, which has to be found among the resumed
        // activities.
        main.recreate();
        BaseActivity[] rebuilt = new BaseActivity[1];
        assertTrue(app.waitUntil(() -> {
            Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
            // Keeps the resumed BaseActivity that is not main, since main itself may still be
            // listed.
            resumed.forEach(a -> rebuilt[0] = a instanceof BaseActivity && a != main ? (BaseActivity) a : rebuilt[0]);
            return rebuilt[0] != null;
        }, 10000));
        assertDeviceLimitShown(rebuilt[0]);
    }
}
