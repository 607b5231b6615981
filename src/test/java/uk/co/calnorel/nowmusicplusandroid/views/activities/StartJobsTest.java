/*
 * Covers the path from the launcher to home: registering an account through the server API,
 * logging in on the login screen with its error messages, logging out, a relaunch with stored
 * credentials, and that every main page and screen code opens something. seen asserts that a view
 * is on screen and big enough to tap, and returns its words. readable draws the whole window to a
 * bitmap and applies the WCAG contrast test to a text view, with luminance doing the colour
 * arithmetic. Tests that call readable run in native graphics mode so that the pixels are really
 * drawn.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.HomeFragment;

/** App start, log in and log out, from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Registers a user on the backend replacement, as the sign-up screen would have. */
    public static void register(AppDriver app, String email, String password) throws Exception {
        // 201 is the only accepted status; a 200 or a refusal fails here alike.
        assertEquals(201, app.request("POST", "/api/v1/register", null, "{\"name\":\"Sam\",\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"birth_date\":\"1990-01-01\",\"gender\":\"U\"}").code);
    }

    /**
     * Fills both fields and taps login without waiting; the caller awaits the outcome, and the
     * same screen is returned so it can be tried again.
     */
    public static LoginActivity logIn(AppDriver app, LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** What the user reads on a view: it is on screen, at least minDp high (48 for what a finger taps), and has these
     *  words (a row's are its first label's). */
    public static String seen(View view, int minDp) {
        // minDp is turned into pixels by density: at density 3, a minDp of 48 needs 144 px.
        float dp = view.getResources().getDisplayMetrics().density;
        assertTrue(view + " " + view.getWidth() + "x" + view.getHeight(),
                view.isShown() && view.getWidth() > 0 && view.getHeight() >= minDp * dp);
        // A group must have a TextView as its first child, or the cast throws ClassCastException.
        return ((TextView) (view instanceof TextView ? view : ((ViewGroup) view).getChildAt(0))).getText().toString();
    }

    /** The view's words are readable where the screen draws them (native graphics): their colour against the colour
     *  drawn most in the box they are drawn in (its background) has a WCAG contrast ratio of at least 4.5. */
    public static void readable(TextView view) {
        View root = view.getRootView();
        // The whole root is drawn, so anything laid over the view counts as well.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Map<Integer, Integer> drawn = new HashMap<>();
        // Only pixels inside the compound paddings are counted: the box the text is laid out in,
        // past the padding and any compound drawables.
        for (int x = at[0] + view.getCompoundPaddingLeft(); x < at[0] + view.getWidth() - view.getCompoundPaddingRight(); x++) {
            for (int y = at[1] + view.getCompoundPaddingTop(); y < at[1] + view.getHeight() - view.getCompoundPaddingBottom(); y++) {
                drawn.merge(screen.getPixel(x, y), 1, Integer::sum);
            }
        }
        // The most frequent colour is taken as the background, on the premise that glyph pixels
        // are fewer than the gaps around them.
        int behind = Collections.max(drawn.entrySet(), Map.Entry.comparingByValue()).getKey();
        // The text colour may be translucent, so it is blended over the background; the background
        // is in turn blended over opaque black in case it is translucent too.
        double text = luminance(view.getCurrentTextColor(), behind), back = luminance(behind, 0xFF000000);
        // White over black gives (1 + 0.05) / (0 + 0.05) = 21, equal colours give 1, and 4.5 is
        // the pass mark.
        double ratio = (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05);
        assertTrue(String.format("%s %08X on %08X: %.2f", view, view.getCurrentTextColor(), behind, ratio), ratio >= 4.5);
    }

    /** WCAG relative luminance of a colour laid over an opaque one. */
    private static double luminance(int color, int under) {
        double a = Color.alpha(color) / 255.0, l = 0;
        int[] parts = {Color.red(color), Color.green(color), Color.blue(color)};
        int[] below = {Color.red(under), Color.green(under), Color.blue(under)};
        double[] weight = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            // Each channel is alpha-blended over the colour under it, scaled to 0..1 and
            // linearised; an opaque grey of 128 gives c ≈ 0.502, linearised ≈ 0.216, so its
            // luminance is about 0.216.
            double c = (a * parts[i] + (1 - a) * below[i]) / 255;
            l += weight[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    @Test
    public void startShowsLoginAndItsMessages() throws Exception {
        register(app, "sam@example.com", "password1");
        app.launch(500);
        LoginActivity login = app.waitFor(LoginActivity.class, 10000);
        assertNotNull(login);
        TextView error = login.findViewById(R.id.login_error);

        logIn(app, login, "", "password1");
        // The empty-email message appears at once, with no server round trip.
        assertEquals(login.getString(R.string.start_login_error_empty_email), error.getText().toString());

        logIn(app, login, "sam@example.com", "wrong-password");
        // The wrong password needs the server's answer, so the test polls until the message is
        // visible with the server's words.
        assertTrue(app.waitUntil(() -> error.getVisibility() == View.VISIBLE
                && error.getText().toString().equals("The password is incorrect."), 10000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logInOpensHomeAndLogOutReturnsToLogin() throws Exception {
        register(app, "sam@example.com", "password1");
        app.launch(500);
        logIn(app, app.waitFor(LoginActivity.class, 10000), "sam@example.com", "password1");
        BaseActivity main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
        app.settle(1000);
        // After login the pager's current page must be the home fragment.
        assertTrue(main.pageAdapter.getItem(main.navigationViewPager.getCurrentItem()) instanceof HomeFragment);

        // Screen 29 holds the log-out button and the subscription details.
        main.openScreen(29);
        app.settle(500);
        assertEquals("Log out", seen(main.findViewById(R.id.button_logout), 48));
        // a free user's settings name their access and offer the trial
        assertEquals("Free Access", seen(main.findViewById(R.id.subscription_provenience_text), 1));
        assertEquals("START 30 DAY TRIAL", seen(main.findViewById(R.id.btn_subscribe), 48));
        main.findViewById(R.id.button_logout).performClick();
        app.settle(300);
        // The log-out confirmation is the latest dialog, a MaterialDialog; its text and both its
        // buttons must be readable and finger-sized.
        MaterialDialog logOut = (MaterialDialog) ShadowDialog.getLatestDialog();
        readable(logOut.getContentView());
        for (DialogAction action : new DialogAction[] {DialogAction.NEGATIVE, DialogAction.POSITIVE}) {
            seen(logOut.getActionButton(action), 48);
            readable(logOut.getActionButton(action));
        }
        // Confirming log-out must bring back the login screen.
        logOut.getActionButton(DialogAction.POSITIVE).performClick();
        assertNotNull(app.waitFor(LoginActivity.class, 10000));
    }

    @Test
    public void everyPageAndScreenCodeShowsItsScreen() throws Exception {
        register(app, "sam@example.com", "password1");
        app.launch(500);
        logIn(app, app.waitFor(LoginActivity.class, 10000), "sam@example.com", "password1");
        BaseActivity main = app.waitFor(BaseActivity.class, 10000);
        // Each of pages 0 to 7 of the main pager must have an added fragment with a view.
        for (int page = 0; page < 8; page++) {
            main.navigationViewPager.setCurrentItem(page);
            app.settle(200);
            Fragment shown = main.pageAdapter.getFragmentAt(page);
            assertTrue("page " + page, shown.isAdded() && shown.getView() != null);
        }
        // Each code opens a screen tagged screen plus the code, which hideSubScreen closes before
        // the next code.
        for (int code : new int[] {15, 16, 18, 20, 21, 22, 23, 26, 29, 30, 31}) {
            main.openScreen(code);
            app.settle(200);
            if (code == 21) { // subscribe hands over to the paywall screen
                assertTrue(app.current instanceof PayWallActivity);
                continue;
            }
            Fragment screen = main.getSupportFragmentManager().findFragmentByTag("screen" + code);
            assertTrue("screen " + code, screen != null && screen.isAdded() && screen.getView() != null);
            main.hideSubScreen();
        }
    }

    @Test
    public void secondStartWithStoredCredentialsOpensTheMainScreen() throws Exception {
        register(app, "sam@example.com", "password1");
        app.launch(500);
        logIn(app, app.waitFor(LoginActivity.class, 10000), "sam@example.com", "password1");
        assertNotNull(app.waitFor(BaseActivity.class, 10000));

        // The second launch must skip login, because the first one stored the credentials.
        app.launch(500);
        assertTrue(app.current instanceof BaseActivity);
    }
}
