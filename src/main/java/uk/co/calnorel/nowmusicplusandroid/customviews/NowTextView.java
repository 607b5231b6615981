/*
 * Text view that reads a font choice and a spacing mode from the NowTextView styleable once, at
 * construction. The font index picks one of four bundled font files, which is applied with the
 * current typeface's style. Spacing mode 1 rewrites the XML-supplied text with a space after every
 * character; any other mode leaves the text as it is. Text set after construction is not affected.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.common.core.base.Styleable;

public class NowTextView extends AppCompatTextView {

    private int spacingMode = 0;
    private int style;

    public NowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleable.NowTextView, 0, 0);
        try {
            // When the attributes are absent the defaults are font 2, the regular file, and
            // spacing 0, which is off.
            style = attributes.getInteger(0, 2);
            spacingMode = attributes.getInteger(1, 0);
        } finally {
            attributes.recycle();
        }

        String ttfFontFile = "";
        switch (style) {
            case 0:
                ttfFontFile = "Gibson_Italic.ttf";
                break;
            case 1:
                ttfFontFile = "Gibson_Light.ttf";
                break;
            case 2:
                ttfFontFile = "Gibson_Regular.ttf";
                break;
            case 3:
                ttfFontFile = "Gibson_SemiBold.ttf";
                break;


        }

        if (getTypeface() != null) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), ttfFontFile);
            // Keeps the current style, such as bold, on the new font.
            setTypeface(typeface, getTypeface().getStyle());
        }

        // Only the value 1 turns spacing on.
        if (spacingMode != 0 && spacingMode == 1) {

            String usrText = getText().toString();

            if (usrText != null)

            {
                // insert a space after every character
                StringBuilder builder = new StringBuilder();
                for (char i : usrText.toCharArray()) {
                    builder.append(i).append(" ");
                }
                // The builder is passed as the text itself; for example "Hi" becomes "H i ".
                setText(builder);
            }
        }
    }
}
