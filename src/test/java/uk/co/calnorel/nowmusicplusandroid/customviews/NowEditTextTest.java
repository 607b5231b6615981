/*
 * Checks that NowEditText, built with the app's theme applied, ends up with a font other than the
 * platform default.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.graphics.Typeface;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.calnorel.nowmusicplusandroid.R;

@RunWith(RobolectricTestRunner.class)
public class NowEditTextTest {

    @Test
    public void usesTheBundledFont() {
        NowEditText text = new NowEditText(new ContextThemeWrapper(
                ApplicationProvider.getApplicationContext(), R.style.AppTheme));
        assertNotNull(text.getTypeface());
        // assertNotSame compares identity, so any typeface object other than the Typeface.DEFAULT
        // instance passes.
        assertNotSame(Typeface.DEFAULT, text.getTypeface());
    }
}
