/*
 * Text view that chooses one of four bundled font files from an integer attribute. Because its
 * spacing mode is fixed at 1, it also spreads its XML-supplied text by adding a space after every
 * character. All of this runs once in the constructor, so text set later is not spaced.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.common.core.base.Styleable;

public class NOWSpacedTextView extends AppCompatTextView {
    /**
     * Never reassigned, so the spacing branch below always runs; NowTextView reads this value from
     * an attribute instead.
     */
    private int spacingMode = 1;

    public NOWSpacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleable.NowTextView, 0, 0);
        int type;
        try {
            // Index 0 of the NowTextView styleable picks the font; when it is absent the value is
            // 2, the regular file.
            type = attributes.getInteger(0, 2);
        } finally {
            attributes.recycle();
        }

        String ttfFontFile = "";
        switch (type) {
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
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),ttfFontFile);
            // The current typeface's style, such as bold, is passed on so that it carries over to
            // the new font.
            setTypeface(typeface, getTypeface().getStyle());
        }

        if (spacingMode != 0 && spacingMode == 1) {

            String usrText = getText().toString();
            if (usrText != null)

            {
                // insert a space after every character
                StringBuilder builder = new StringBuilder();
                // For example "AB" becomes "A B ", which ends with a space.
                for (char i : usrText.toCharArray()) {
                    builder.append(i).append(" ");
                }
                setText(builder.toString());
            }
        }
    }

}
