/*
 * Edit text that always starts with the bundled regular font. When it is built from XML, the font
 * is then replaced by a file chosen from the style of the current typeface: semibold for bold,
 * italic for bold-italic, and regular otherwise. The code-only constructor passes null attributes
 * and keeps the first font.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class NowEditText extends AppCompatEditText {

    public NowEditText(Context context) {
        super(context);
        applyTypeface(null);
    }

    public NowEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
    }

    public NowEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(attrs);
    }

    private void applyTypeface(AttributeSet attrs) {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "Gibson_Regular.ttf");
        // Set first so that every constructor, including the one passing null attrs, ends up with
        // at least the regular font.
        setTypeface(typeface);
        if (attrs != null) {
            // The style is read from the typeface set just above; plain ITALIC has no case of its
            // own and falls through to the regular file.
            switch (getTypeface().getStyle()) {
                case Typeface.BOLD:
                    typeface = Typeface.createFromAsset(getContext().getAssets(),
                            "Gibson_SemiBold.ttf");
                    break;
                case Typeface.BOLD_ITALIC:
                    typeface = Typeface.createFromAsset(getContext().getAssets(),
                            "Gibson_Italic.ttf");
                    break;
                default:
                    typeface = Typeface.createFromAsset(getContext().getAssets(),
                            "Gibson_Regular.ttf");
                    break;
            }
            super.setTypeface(typeface);
        }
    }
}
