/*
 * Refers to the same int array as R.styleable.NowTextView; no copy is made.
 */
package app.common.core.base;

import uk.co.calnorel.nowmusicplusandroid.R;

/** Styleable attribute arrays the custom views read: the app's R.styleable values. */
public final class Styleable {
    public static final int[] NowTextView = R.styleable.NowTextView;
}
