/*
 * Drives the account screens from the main screen and checks each change on the server, not only
 * on screen. setUp registers an account, sets the device id the app sends, and logs in through the
 * UI. It then logs in once more through the API to get the test's own bearer token, which me and
 * the direct reads use. open shows a sub-screen by its code and returns its view, and shown tells
 * whether such a screen is now visible. Waits poll through until; their lambdas wrap checked
 * exceptions in AssertionError, since a BooleanSupplier cannot throw them.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest.seen;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import app.prefs.UserPreferences;
import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.LoginActivity;

/** Account details, password, opt-ins, feedback, devices and help, from the main screen against the backend replacement
 *  (native graphics: the sizes checked are those the screen draws). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

    private AppDriver app;
    private BaseActivity main;
    /**
     * Bearer token from the test's own API login, separate from the app's session; me, the
     * feedback read and the device reads send it.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.start();
        call("POST", "/api/v1/register", "{\"name\":\"Sam\",\"email\":\"sam@example.com\",\"password\":\"password1\","
                + "\"birth_date\":\"1990-01-01\",\"gender\":\"U\"}", null);
        // the system's part: this phone's id, which the app sends with its log in
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
        app.launch(500);
        LoginActivity login = app.waitFor(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.login_email)).setText("sam@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("password1");
        login.findViewById(R.id.login_button).performClick();
        main = app.waitFor(BaseActivity.class, 10000);
        app.settle(1000);
        // This second login, through the API and after the UI login, gives the test its own token.
        token = logIn("password1", null).getAsJsonObject("data").getAsJsonObject("access_token").get("id").getAsString();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** One request to the backend replacement; the answer's JSON, or null when it refuses. */
    private JsonObject call(String method, String path, String body, String bearer) throws Exception {
        AppDriver.Reply reply = app.request(method, path, bearer, body);
        // A status of 300 or more yields null, so callers can test for a refusal.
        return reply.code >= 300 ? null : JsonParser.parseString(reply.body).getAsJsonObject();
    }

    private JsonObject logIn(String password, String deviceId) throws Exception {
        // With a device id, the login also registers that device under the friendly name Tablet;
        // without one, no device fields are sent.
        return call("POST", "/oauth/token", "{\"email\":\"sam@example.com\",\"password\":\"" + password + "\""
                + (deviceId != null ? ",\"device_id\":\"" + deviceId + "\",\"friendly_name\":\"Tablet\"" : "") + "}", null);
    }

    private JsonObject me() throws Exception {
        // A refused request makes call return null, so this line then throws NullPointerException.
        return call("GET", "/api/v1/users/me", null, token).getAsJsonObject("data");
    }

    /** Runs the app, its clock moving on, until the condition holds. */
    private boolean until(BooleanSupplier condition) throws Exception {
        // Every wait in this class shares the same 10000 limit.
        return app.waitUntil(condition, 10000);
    }

    private View open(int code) throws Exception {
        main.openScreen(code);
        app.settle(300);
        // Sub-screens are tagged screen plus their code; requireView throws if the screen has no
        // view.
        Fragment screen = main.getSupportFragmentManager().findFragmentByTag("screen" + code);
        assertTrue(screen != null && screen.isAdded());
        return screen.requireView();
    }

    @Test
    public void changedDetailsAndPasswordPersistOnTheServer() throws Exception {
        View details = open(15);
        ((EditText) details.findViewById(R.id.accountDetailsUserNameEditText)).setText("Samuel");
        ((EditText) details.findViewById(R.id.accountDetailsPhoneEditText)).setText("07123456789");
        details.findViewById(R.id.accountDetailsUpdateDetailsBtn).performClick();
        // Polls the server until the new name is stored; the phone number, sent in the same
        // update, is then read once.
        assertTrue(until(() -> {
            try {
                return me().get("name").getAsString().equals("Samuel");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals("07123456789", me().get("mobile_number").getAsString());

        ((EditText) details.findViewById(R.id.accountDetailsOldPasswordEditText)).setText("password1");
        ((EditText) details.findViewById(R.id.accountDetailsChangePasswordEditText)).setText("password2");
        ((EditText) details.findViewById(R.id.accountDetailsConfirmPasswordEditText)).setText("password2");
        details.findViewById(R.id.accountDetailsUpdatePasswordBtn).performClick();
        // The change is done when the server accepts the new password.
        assertTrue(until(() -> {
            try {
                return logIn("password2", null) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        app.settle(500);
        // A relaunch must still reach the main screen after the password change.
        app.launch(500);
        assertTrue(app.current instanceof BaseActivity);
    }

    @Test
    public void optInsPersistOnTheServer() throws Exception {
        View settings = open(31);
        assertEquals("Push notifications for new releases", seen(settings.findViewById(R.id.settings_push_notific_switch), 48));
        assertEquals("Email newsletter", seen(settings.findViewById(R.id.settings_email_newsletter_switch), 48));
        ((CompoundButton) settings.findViewById(R.id.settings_push_notific_switch)).setChecked(true);
        // The first switch is given time before the second one changes; the wait then needs both
        // flags true on the server.
        app.settle(500);
        ((CompoundButton) settings.findViewById(R.id.settings_email_newsletter_switch)).setChecked(true);
        assertTrue(until(() -> {
            try {
                JsonObject user = me();
                return user.get("optin_push_releases").getAsBoolean() && user.get("optin_newsletter").getAsBoolean();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        View feedback = open(18);
        ((EditText) feedback.findViewById(R.id.enter_feedback_edit_text)).setText("Too short");
        // "Too short" has 9 characters, under the 10 the message names, so the screen refuses it.
        feedback.findViewById(R.id.send_feedback_button).performClick();
        app.settle(200);
        assertEquals("Your feedback message should be longer than 10 characters", seen(feedback.findViewById(R.id.invalidation_text), 1));
        ((EditText) feedback.findViewById(R.id.enter_feedback_edit_text)).setText("The radio keeps playing my favourites.");
        // A message that is long enough must show up in the server's feedback list.
        feedback.findViewById(R.id.send_feedback_button).performClick();
        assertTrue(until(() -> {
            try {
                return call("GET", "/api/v1/feedback", null, token).toString().contains("The radio keeps playing my favourites.");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void aSecondDeviceIsListedAndCanBeRemoved() throws Exception {
        // Logs in as a second device, so the list must hold two entries: this phone and Tablet.
        logIn("password1", "second-device");
        View devices = open(16);
        ListView list = devices.findViewById(R.id.devicesListView);
        // On failure, the message shows the server's device list next to the adapter's count.
        assertTrue(call("GET", "/api/v1/users/me/devices", null, token) + " / " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getCount()),
                until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        app.settle(300);
        View row = null;
        // Rows are found by their shown name; the last row named Tablet wins, and if there is
        // none, row stays null and the next assertion throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString().equals("Tablet")) {
                row = list.getChildAt(i);
            }
        }
        assertEquals("Tablet", seen(row.findViewById(R.id.device_name), 1));
        View remove = row.findViewById(R.id.delete_device_icon);
        // Here the remove icon's width, not its height, must reach 48 dp.
        assertTrue(remove.isShown() && remove.getWidth() >= 48 * remove.getResources().getDisplayMetrics().density);
        row.findViewById(R.id.delete_device_icon).performClick();
        // Done when the server's list no longer has the second device; the screen's list must then
        // be down to one.
        assertTrue(until(() -> {
            try {
                return !call("GET", "/api/v1/users/me/devices", null, token).toString().contains("second-device");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void settingsAndHelpRowsOpenTheirPagesAndBackReturnsToHelp() throws Exception {
        View settings = open(29);
        // Rows, labels and the codes they open are matched by index.
        int[] rows = {R.id.my_details_container, R.id.my_devices_container, R.id.settings_container, R.id.help_container};
        String[] labels = {"My details", "My devices", "Settings", "Help"};
        int[] codes = {15, 16, 31, 30};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(labels[i], seen(settings.findViewById(rows[i]), 48));
            settings.findViewById(rows[i]).performClick();
            app.settle(300);
            assertTrue(labels[i], shown(codes[i]));
            // Back from each row's screen returns to 29; Help (30) is left open for the page
            // checks that follow.
            if (codes[i] != 30) {
                main.onBackPressed();
                app.settle(300);
                assertTrue(!shown(codes[i]) && shown(29));
            }
        }
        View help = main.getSupportFragmentManager().findFragmentByTag("screen30").requireView();
        // Each pair holds a help row and the code of the page that row opens.
        int[][] pages = {{R.id.support_page, 20}, {R.id.legal, 23}, {R.id.feedback, 18}, {R.id.privacy_policy, 22}};
        String[] names = {"FAQs", "Legal", "Feedback", "Privacy policy"};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(names[i], seen(help.findViewById(pages[i][0]), 48));
            help.findViewById(pages[i][0]).performClick();
            app.settle(300);
            assertTrue(names[i], shown(pages[i][1]));
            View page = main.getSupportFragmentManager().findFragmentByTag("screen" + pages[i][1]).requireView();
            // The feedback page's back control has a different id from the other pages'.
            page.findViewById(pages[i][1] == 18 ? R.id.backButton : R.id.backBtn).performClick();
            app.settle(300);
            // Back must leave help shown again.
            assertTrue(names[i], !shown(pages[i][1]) && shown(30) && help.isShown());
        }
        assertEquals("Rate us", seen(help.findViewById(R.id.rate_us), 48));
        help.findViewById(R.id.rate_us).performClick();
        // Rate us must start an activity whose data is the store entry for this package.
        Intent store = shadowOf(main).peekNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    private boolean shown(int code) {
        // A missing tag gives false; a screen counts as shown only when it is added and its view
        // is on screen.
        Fragment screen = main.getSupportFragmentManager().findFragmentByTag("screen" + code);
        return screen != null && screen.isAdded() && screen.requireView().isShown();
    }

    @Test
    public void changingTheEmailAsksForTheCurrentPassword() throws Exception {
        View details = open(15);
        ((EditText) details.findViewById(R.id.accountDetailsEmailEditText)).setText("samuel@example.com");
        ((EditText) details.findViewById(R.id.accountDetailsPhoneEditText)).setText("07123456789");
        details.findViewById(R.id.accountDetailsUpdateDetailsBtn).performClick();
        app.settle(300);
        EditText current = details.findViewById(R.id.current_password_edit_text);
        assertTrue(current.isShown() && current.getHeight() > 0);
        current.setText("wrongpass1");
        details.findViewById(R.id.current_password_update_details_btn).performClick();
        app.settle(200);
        assertEquals(main.getString(R.string.incorrect_password), seen(details.findViewById(R.id.invalidation_text), 1));
        current.setText("password1");
        details.findViewById(R.id.current_password_update_details_btn).performClick();
        assertTrue(until(() -> {
            try {
                return me().get("email").getAsString().equals("samuel@example.com");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void rateUsPromptAsksAndItsHappyChoiceOpensTheStore() throws Exception {
        // The launch count is written before the launch, so that start shows the rating prompt.
        new UserPreferences(main).setApplicationLaunches(11); // the app's eleventh start
        app.launch(1000);
        // The prompt is a framework DialogFragment tagged rate_dialog on the current activity.
        Dialog prompt = ((DialogFragment) app.current.getFragmentManager().findFragmentByTag("rate_dialog")).getDialog();
        assertTrue(prompt != null && prompt.isShowing());
        ViewGroup faces = prompt.findViewById(R.id.emoticons_container);
        // The title is the first child of the faces container's parent.
        assertEquals("How do you like NOW Music?", seen(((ViewGroup) faces.getParent()).getChildAt(0), 1));
        String[] words = {"Not much", "It's OK", "Love it"};
        for (int i = 0; i < 3; i++) {
            ViewGroup choice = (ViewGroup) faces.getChildAt(i);
            // Each choice is a group: first its face, at least 48 dp high, then its label.
            assertTrue(choice.getChildAt(0).isShown() && choice.getChildAt(0).getHeight() >= 48 * choice.getResources().getDisplayMetrics().density);
            assertEquals(words[i], seen(choice.getChildAt(1), 1));
        }
        // The happy face must send the user to the store entry for this package.
        prompt.findViewById(R.id.emoticon_happy).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(app.current).peekNextStartedActivity().getDataString());
        app.settle(300);
        // Afterwards the prompt is closed, and the preferences record that the app was rated or
        // ignored.
        assertTrue(!prompt.isShowing() && new UserPreferences(main).isAppRatedOrIgnored());
    }
}
