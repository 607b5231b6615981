/*
 * Checks that the web view activity, started on its own, loads the FAQ address held in its string
 * resource.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.calnorel.nowmusicplusandroid.R;

/** Help (J10): the FAQ page a user who is not logged in reaches from the offline screen. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void opensTheFaqPage() {
        // setupActivity creates, starts and resumes the activity in one call, with no intent
        // extras.
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        // The WebView must be the first child of the content frame, or the cast throws.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.start_url_faq), shadowOf(webView).getLastLoadedUrl());
    }
}
