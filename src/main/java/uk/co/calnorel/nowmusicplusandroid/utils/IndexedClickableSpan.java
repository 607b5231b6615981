/*
 * Stores a character range and decides which link was tapped from the text under that range at tap
 * time, not from how the span was created. updateDrawState restyles the range each time it is
 * drawn.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A tappable part (start to end) of a text, drawn underlined in the given typeface. A tap on the
 * part that holds the words "Terms" reaches onTermsAndConditionsClick, any other part
 * onPrivacyPolicyClick.
 */
public class IndexedClickableSpan extends ClickableSpan {

    private final Typeface typeface;
    private final int start;
    private final int end;
    private final IndexOnClickInterface listener;

    public IndexedClickableSpan(Typeface typeface, int start, int end, IndexOnClickInterface listener) {
        this.typeface = typeface;
        this.start = start;
        this.end = end;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // The widget must be a TextView; any other view throws ClassCastException.
        CharSequence text = ((TextView) widget).getText();
        // end is clamped to the text length in case the text is now shorter than when the span was
        // made.
        String part = text.subSequence(start, Math.min(end, text.length())).toString();
        // The match is case-sensitive: 'terms' in lower case goes to the privacy link.
        if (part.contains("Terms")) {
            listener.onTermsAndConditionsClick();
        } else {
            listener.onPrivacyPolicyClick();
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // super applies the link colour and underline first; the typeface then replaces the
        // paint's.
        super.updateDrawState(paint);
        paint.setTypeface(typeface);
        paint.setUnderlineText(true);
    }
}
