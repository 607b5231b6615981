/*
 * Drives a Facebook sign-up from the app's start: the login screen leads to sign-up, and the
 * Facebook button is tapped. The Facebook activity the app then asks for is never run; its result
 * is built from the SDK's own classes and handed back to the sign-up screen. The test then checks
 * three things: home opens, the server now knows the token, and a second launch goes straight to
 * the main screen. Each test gets a fresh driver in setUp, which tearDown stops.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;

/** Sign up with Facebook from the app's start; Facebook's sign-in screen is answered by the host's stand-in below. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignUpJobTest {

    private AppDriver app;

    @Before
    public void setUp() {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Stand-in for Facebook's sign-in (FacebookActivity is not run): the host answers the request the app started it with
     * as Facebook does when the person signs in, a token result built by the Facebook SDK's own classes.
     */
    private static void answerFacebookSignIn(Activity caller, String token) throws Exception {
        // Takes the activity the app started for a result; if the app started none, started is
        // null and the next lines fail.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).getNextStartedActivity(); // the host starts nothing else for it
        // Only a request aimed at FacebookActivity is answered; any other target component fails
        // here.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The SDK's login request travels inside a bundle extra; it is read back so the result
        // answers that same request.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token carries the app's configured Facebook application id and grants only the email
        // permission; the nulls leave the optional fields unset.
        AccessToken signedIn = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user-1", List.of("email"), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
        // The result factory is not public, so it is found by reflection using the request's
        // runtime class; if the SDK's signature differs, the lookup throws and the test errors.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The result goes back under the extra key the SDK reads when its login activity returns.
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, signedIn));
        // Delivers RESULT_OK to the caller against the very intent it started, as if the person
        // had signed in.
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void facebookSignUpOpensHomeAndTheNextStartToo() throws Exception {
        app.launch(500);
        app.waitFor(LoginActivity.class, 10000).findViewById(R.id.login_sign_up).performClick();
        SignUpActivity signUp = app.waitFor(SignUpActivity.class, 10000);
        app.settle(300);
        View button = signUp.findViewById(R.id.signUpFacebookBtn);
        TextView label = signUp.findViewById(R.id.signUpWithFacebookText);
        // The 40 dp minimum is turned into pixels by density, so at density 2 the button must be
        // at least 80 px tall.
        assertTrue(button.isShown() && button.getHeight() >= 40 * signUp.getResources().getDisplayMetrics().density);
        assertEquals("Signupwithfacebook", label.getText().toString().replace(" ", "")); // drawn letter-spaced
        button.performClick();
        answerFacebookSignIn(signUp, "fb-token-of-sam");
        // Home opens only after the app has exchanged the token with the server.
        assertNotNull(app.waitFor(BaseActivity.class, 10000));
        // the server made the user for that token: signing in with it again finds it (200, not 201 Created)
        assertEquals(200, app.request("POST", "/api/v1/fblogin", null, "{\"access_token\":\"fb-token-of-sam\"}").code);

        // A second launch, with the session now stored, must land directly on the main screen and
        // not on login.
        app.launch(500);
        assertTrue(app.current instanceof BaseActivity);
    }
}
