package uk.co.calnorel.nowmusicplusandroid.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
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
        return app.read("GET", path, null, null);
    }

    /** Runs the app, its clock moving on (the app's delayed steps and page scrolls), until the condition holds. */
    static boolean until(AppDriver app, BooleanSupplier condition) throws Exception {
        return app.waitUntil(condition, 10000);
    }

    private static <T extends Fragment> T page(SignUpActivity signUp, Class<T> type) {
        for (Fragment f : signUp.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private String text(Fragment page, int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    /** The words are not drawn in the colour of the shape behind them. */
    private static void readable(TextView view, View behind) {
        Drawable back = behind.getBackground();
        assertTrue(view + " on " + back, !(back instanceof GradientDrawable) || ((GradientDrawable) back).getColor().getDefaultColor() != view.getCurrentTextColor());
    }

    /** Taps the field (the page turns its box white) and types: the typed words show on the box. */
    private static void type(EditText field, String words) {
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        field.setText(words);
        assertEquals(words, StartJobsTest.seen(field, 40));
        readable(field, (View) field.getParent());
    }

    private void pickBirthDate(Fragment second, int yearsAgo) throws Exception {
        second.requireView().findViewById(R.id.signUpBirthdateLayout).performClick();
        app.settle(200);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        picker.updateDate(date.get(Calendar.YEAR) - yearsAgo, date.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(200);
    }

    @Test
    public void signUpInThreeStepsThenLogInAgain() throws Exception {
        app.launch(500);
        app.waitFor(LoginActivity.class, 10000).findViewById(R.id.login_sign_up).performClick();
        SignUpActivity signUp = app.waitFor(SignUpActivity.class, 10000);
        app.settle(300);
        ViewPager2 pager = signUp.findViewById(R.id.signUpViewPager);

        SignUpFirstScreenFragment first = page(signUp, SignUpFirstScreenFragment.class);
        EditText email = first.requireView().findViewById(R.id.signUpEmailEditText);
        type(email, "new.user@example");
        first.requireView().findViewById(R.id.signUpBtn).performClick();
        assertEquals("The email must be a valid email address", text(first, R.id.invalidation_email_text));
        email.setText("new.user@example.com");
        first.requireView().findViewById(R.id.signUpBtn).performClick();
        assertTrue(until(app, () -> pager.getCurrentItem() == 1 && signUp.getSupportFragmentManager().getFragments().size() > 1));

        SignUpSecondScreenFragment second = page(signUp, SignUpSecondScreenFragment.class);
        type(second.requireView().findViewById(R.id.signUpNameEditText), "Alex");
        second.requireView().findViewById(R.id.signup_gender_female).performClick();
        second.requireView().findViewById(R.id.signUpBtn).performClick();
        app.settle(200);
        assertEquals("Please enter your date of birth", StartJobsTest.seen(second.requireView().findViewById(R.id.invalidation_birthday_text), 1));
        pickBirthDate(second, 10);
        second.requireView().findViewById(R.id.signUpBtn).performClick();
        assertEquals("You need to be at least 13 years old to sign up", text(second, R.id.invalidation_birthday_text));
        pickBirthDate(second, 30);
        second.requireView().findViewById(R.id.signUpBtn).performClick();
        assertTrue(until(app, () -> pager.getCurrentItem() == 2 && signUp.getSupportFragmentManager().getFragments().size() > 2));

        SignUpThirdScreenFragment third = page(signUp, SignUpThirdScreenFragment.class);
        EditText password = third.requireView().findViewById(R.id.signUpPasswordEditText);
        assertEquals("I agree", StartJobsTest.seen(third.requireView().findViewById(R.id.signUpAgreementCheckbox), 48));
        assertEquals("Send me news and offers", StartJobsTest.seen(third.requireView().findViewById(R.id.signUpNewsletterCheckbox), 48));
        type(password, "short");
        third.requireView().findViewById(R.id.signUpBtn).performClick();
        app.settle(200);
        assertEquals("The password must be at least 8 characters", text(third, R.id.invalidation_password_text));
        assertEquals("Please agree to the terms and privacy policy", StartJobsTest.seen(third.requireView().findViewById(R.id.invalidation_privacy_policy_text), 1));
        CheckBox agree = third.requireView().findViewById(R.id.signUpAgreementCheckbox);
        agree.setChecked(true);
        assertEquals("I agree", StartJobsTest.seen(agree, 48));
        readable(agree, agree);
        password.setText("password1");
        third.requireView().findViewById(R.id.signUpBtn).performClick();
        BaseActivity main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
        app.settle(1000);

        main.openScreen(29);
        app.settle(500);
        main.findViewById(R.id.button_logout).performClick();
        app.settle(300);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        StartJobsTest.logIn(app, app.waitFor(LoginActivity.class, 10000), "new.user@example.com", "password1");
        assertNotNull(app.waitFor(BaseActivity.class, 10000));
    }

    @Test
    public void forgotPasswordReachesCheckInboxAndTheServer() throws Exception {
        StartJobsTest.register(app, "sam@example.com", "password1");
        app.launch(500);
        app.waitFor(LoginActivity.class, 10000).findViewById(R.id.login_forgot_password).performClick();
        ForgotPasswordActivity forgot = app.waitFor(ForgotPasswordActivity.class, 10000);
        EditText email = forgot.findViewById(R.id.forgotPasswordEmailEditText);
        assertFalse(email.getTransformationMethod() instanceof PasswordTransformationMethod);
        email.setText("sam@example");
        forgot.findViewById(R.id.forgotPasswordGoBtn).performClick();
        app.settle(200);
        assertEquals("The email must be a valid email address.", StartJobsTest.seen(forgot.findViewById(R.id.invalidation_text), 1));
        email.setText("sam@example.com");
        forgot.findViewById(R.id.forgotPasswordGoBtn).performClick();
        assertNotNull(app.waitFor(CheckInboxActivity.class, 10000));
        assertTrue(get(app, "/api/v1/users/password/resets?email=sam@example.com").contains("\"email\":\"sam@example.com\""));
    }
}
