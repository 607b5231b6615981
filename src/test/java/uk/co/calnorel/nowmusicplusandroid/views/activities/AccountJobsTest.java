package uk.co.calnorel.nowmusicplusandroid.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SignUpFirstScreenFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SignUpSecondScreenFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SignUpThirdScreenFragment;

/** Sign up, log in again, forgot password: from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A new driver for every test, created in setUp and stopped in tearDown.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    static String get(AppDriver app, String path) throws Exception {
        // A GET with no body and no token; the result is the response read as text.
        return app.read("GET", path, null, null);
    }

    /** Runs the app, its clock moving on (the app's delayed steps and page scrolls), until the condition holds. */
    static boolean until(AppDriver app, BooleanSupplier condition) throws Exception {
        // Ten seconds is the wait limit for every until in these tests.
        return app.waitUntil(condition, 10000);
    }

    private static <T extends Fragment> T page(SignUpActivity signUp, Class<T> type) {
        // Returns the first fragment of the given type; a page ViewPager2 has not yet created is
        // reported as not shown.
        for (Fragment f : signUp.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private String text(Fragment page, int id) {
        // requireView fails if the page has no view yet.
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    /** Taps the field (the page turns its box white) and types: the typed words show on the box. */
    private static void type(EditText field, String words) {
        // The down and up events share one start time, and the up comes 50 ms later, so the field
        // sees a tap at (5, 5).
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        field.setText(words);
        // seen with 40 returns the text shown on the box; the typed words must come back
        // unchanged.
        assertEquals(words, StartJobsTest.seen(field, 40));
        StartJobsTest.readable(field);
    }

    private void pickBirthDate(Fragment second, int yearsAgo) throws Exception {
        // Tapping the birth-date field opens a DatePickerDialog, the latest dialog once the app
        // settles.
        second.requireView().findViewById(R.id.signUpBirthdateLayout).performClick();
        app.settle(200);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // Sets the first of the current month, yearsAgo years back, which is on or before today,
        // so the age is exactly yearsAgo. For example, 10 gives an age of 10.
        picker.updateDate(date.get(Calendar.YEAR) - yearsAgo, date.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(200);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpInThreeStepsThenLogInAgain() throws Exception {
        // Launches the app and waits for the login screen to open the sign-up screen.
        app.launch(500);
        app.waitFor(LoginActivity.class, 10000).findViewById(R.id.login_sign_up).performClick();
        SignUpActivity signUp = app.waitFor(SignUpActivity.class, 10000);
        app.settle(300);
        ViewPager2 pager = signUp.findViewById(R.id.signUpViewPager);

        SignUpFirstScreenFragment first = page(signUp, SignUpFirstScreenFragment.class);
        EditText email = first.requireView().findViewById(R.id.signUpEmailEditText);
        // The address has no dot in its domain, so the first step rejects it.
        type(email, "new.user@example");
        first.requireView().findViewById(R.id.signUpBtn).performClick();
        assertEquals("The email must be a valid email address", text(first, R.id.invalidation_email_text));
        StartJobsTest.readable(email);
        // The corrected address is used later for the new login.
        email.setText("new.user+music@example.london");
        first.requireView().findViewById(R.id.signUpBtn).performClick();
        // The first step's success is shown by the pager reaching page 1 with a second fragment
        // created.
        assertTrue(until(app, () -> pager.getCurrentItem() == 1 && signUp.getSupportFragmentManager().getFragments().size() > 1));

        SignUpSecondScreenFragment second = page(signUp, SignUpSecondScreenFragment.class);
        EditText name = second.requireView().findViewById(R.id.signUpNameEditText);
        // The name contains symbols, and no birth date is set yet, so this first press is
        // rejected.
        type(name, "Alex+!");
        second.requireView().findViewById(R.id.signup_gender_female).performClick();
        second.requireView().findViewById(R.id.signUpBtn).performClick();
        app.settle(200);
        StartJobsTest.readable(name);
        // The name is corrected before a birth date is set, so the next press fails only on age.
        name.setText("Alex");
        assertEquals("Please enter your date of birth", StartJobsTest.seen(second.requireView().findViewById(R.id.invalidation_birthday_text), 1));
        StartJobsTest.readable(second.requireView().findViewById(R.id.signUpBirthdateText));
        // Ten years is under the minimum age of thirteen.
        pickBirthDate(second, 10);
        second.requireView().findViewById(R.id.signUpBtn).performClick();
        assertEquals("You need to be at least 13 years old to sign up", text(second, R.id.invalidation_birthday_text));
        StartJobsTest.readable(second.requireView().findViewById(R.id.signUpBirthdateText));
        // Thirty years passes the age check, so the pager moves to page 2.
        pickBirthDate(second, 30);
        second.requireView().findViewById(R.id.signUpBtn).performClick();
        assertTrue(until(app, () -> pager.getCurrentItem() == 2 && signUp.getSupportFragmentManager().getFragments().size() > 2));

        SignUpThirdScreenFragment third = page(signUp, SignUpThirdScreenFragment.class);
        EditText password = third.requireView().findViewById(R.id.signUpPasswordEditText);
        // seen with 48 checks the checkbox's words and its size.
        assertEquals("I agree", StartJobsTest.seen(third.requireView().findViewById(R.id.signUpAgreementCheckbox), 48));
        assertEquals("Send me news and offers", StartJobsTest.seen(third.requireView().findViewById(R.id.signUpNewsletterCheckbox), 48));
        type(password, "short");
        third.requireView().findViewById(R.id.signUpBtn).performClick();
        app.settle(200);
        assertEquals("The password must be at least 8 characters", text(third, R.id.invalidation_password_text));
        StartJobsTest.readable(password);
        // A short password and unchecked terms produce both errors from one press.
        assertEquals("Please agree to the terms and privacy policy", StartJobsTest.seen(third.requireView().findViewById(R.id.invalidation_privacy_policy_text), 1));
        CheckBox agree = third.requireView().findViewById(R.id.signUpAgreementCheckbox);
        StartJobsTest.readable(agree);
        agree.setChecked(true);
        assertEquals("I agree", StartJobsTest.seen(agree, 48));
        StartJobsTest.readable(agree);
        // Eight characters meets the length rule.
        password.setText("password1");
        third.requireView().findViewById(R.id.signUpBtn).performClick();
        // A successful sign-up opens the main screen with the new user logged in.
        BaseActivity main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
        app.settle(1000);

        // Opens the screen that holds the logout button.
        main.openScreen(29);
        app.settle(500);
        main.findViewById(R.id.button_logout).performClick();
        app.settle(300);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Logs in again with the address and password just registered.
        StartJobsTest.logIn(app, app.waitFor(LoginActivity.class, 10000), "new.user+music@example.london", "password1");
        assertNotNull(app.waitFor(BaseActivity.class, 10000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forgotPasswordReachesCheckInboxAndTheServer() throws Exception {
        // The account exists on the backend before the app starts.
        StartJobsTest.register(app, "sam@example.com", "password1");
        app.launch(500);
        // with no connection the screen shows the offline view, its words readable; the connection's return shows the form
        ConnectivityManager network = (ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the connection can be restored later.
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network makes the app count as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        app.waitFor(LoginActivity.class, 10000).findViewById(R.id.login_forgot_password).performClick();
        ForgotPasswordActivity forgot = app.waitFor(ForgotPasswordActivity.class, 10000);
        app.settle(300);
        assertEquals("You are offline. Connect to the internet to go on.", StartJobsTest.seen(forgot.findViewById(R.id.text_please_connect), 1));
        // no settings icon and no Back (this screen gives them no listener; the phone's Back leaves)
        assertFalse(forgot.findViewById(R.id.settings_icon).isShown() || forgot.findViewById(R.id.backButton).isShown());
        // seen with 48 checks the saved-songs button's size; its label is its first child.
        StartJobsTest.seen(forgot.findViewById(R.id.view_saved_songs_btn), 48);
        StartJobsTest.readable((TextView) ((ViewGroup) forgot.findViewById(R.id.view_saved_songs_btn)).getChildAt(0));
        // Restores the network, then sends the connectivity broadcast the screen listens for, so
        // it swaps the offline view for the form.
        shadowOf(network).setActiveNetworkInfo(connected);
        forgot.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.settle(300);
        EditText email = forgot.findViewById(R.id.forgotPasswordEmailEditText);
        // The email field must show its text in plain view, not masked as a password.
        assertFalse(email.getTransformationMethod() instanceof PasswordTransformationMethod);
        email.setText("sam@example");
        forgot.findViewById(R.id.forgotPasswordGoBtn).performClick();
        app.settle(200);
        assertEquals("The email must be a valid email address.", StartJobsTest.seen(forgot.findViewById(R.id.invalidation_text), 1));
        email.setText("sam@example.com");
        forgot.findViewById(R.id.forgotPasswordGoBtn).performClick();
        assertNotNull(app.waitFor(CheckInboxActivity.class, 10000));
        // The backend's password-reset record for the address shows the request reached the
        // server.
        assertTrue(get(app, "/api/v1/users/password/resets?email=sam@example.com").contains("\"email\":\"sam@example.com\""));
    }
}
