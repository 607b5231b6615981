/*
 * Adapts a two-argument function into a touch listener whose return value comes from that
 * function.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.functions.Function2;

final class TouchListenerAdapter implements View.OnTouchListener {
    private final Function2 function;

    TouchListenerAdapter(Function2 function) {
        this.function = function;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Object result = this.function.invoke(view, motionEvent);
        // The function must return a non-null Boolean, or the cast or unboxing throws.
        return ((Boolean) result).booleanValue();
    }
}
