/*
 * A Dialog drawn as a toast: it inflates either a simple layout or one with an undo area, colours
 * it by theme name, and shows a message at the bottom of the screen that closes itself after a
 * delay. Callers build it, may attach an UndoListener through the chaining setUndoListener, then
 * call showMessage. Tapping the undo area cancels the dialog before calling the listener. One
 * handler holds the pending auto-dismiss, and each showMessage clears it before scheduling a new
 * one.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

public class ToastDialog extends Dialog implements View.OnClickListener {

    /**
     * Checked with isFinishing before both show and the delayed dismiss.
     */
    private Activity activity;

    private TextView messageView;

    private View toastView;

    /**
     * May stay null; onClick checks it before calling it.
     */
    private UndoListener undoListener;

    /**
     * Set only for type 1, so showMessage only wires its click when the undo layout was used.
     */
    private LinearLayout undoContainer;

    /**
     * Holds the pending auto-dismiss runnable; showMessage clears it each time.
     */
    private WeakHandler handler = new WeakHandler();

    public ToastDialog(Activity activity, int type, int subType, String colorTheme) {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.activity = activity;

        //Separate views to handle different custom toasts (in the case of undo toast)
        switch (type) {
            case 0:
                toastView = inflater.inflate(R.layout.layout_toast, null);
                messageView = (TextView) toastView.findViewById(R.id.toast_text);
                ImageView toastImage = (ImageView) toastView.findViewById(R.id.toast_image);
                setContentView(toastView);
                break;
            case 1:
                toastView = inflater.inflate(R.layout.layout_complex_toast, null);
                messageView = (TextView) toastView.findViewById(R.id.toast_text);
                undoContainer = (LinearLayout) toastView.findViewById(R.id.undo_container);
                setContentView(toastView);
                break;
        }

        //Depending on subType, change the drawable used for undo button
        switch (subType) {
            case 2:
                undoContainer.findViewById(R.id.undo_image).setBackground(Utils.getDrawableCompat(R.drawable.cta_arrow_down, activity));
                undoContainer.findViewById(R.id.undo_tv).setVisibility(View.GONE);
                break;
            case 3:
                undoContainer.findViewById(R.id.undo_image).setBackground(Utils.getDrawableCompat(R.drawable.undo_toaster, activity));
                undoContainer.findViewById(R.id.undo_tv).setVisibility(View.VISIBLE);
                break;
        }

        //Set toast colour theme based on the colour name passed in to the constructor
        switch (colorTheme) {
            case "Purple":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.purple_toast, activity));
                break;
            case "Green":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.green_toast, activity));
                break;
            case "Blue":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.blue_toast, activity));
                break;
            case "Red":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.red_toast, activity));
                break;
        }

        if (getWindow() != null) {
            // Clearing the window background means the dialog window draws nothing around the
            // toast view.
            getWindow().setBackgroundDrawable(null);
        }
        // Touches outside do not close it; only the timer, the undo tap or a caller can.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Always uses the plain layout, so undoContainer stays null and the undo tap never applies.
     */
    public ToastDialog(Activity activity, String colorTheme) {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.activity = activity;

        toastView = inflater.inflate(R.layout.layout_toast, null);
        messageView = (TextView) toastView.findViewById(R.id.toast_text);
        ImageView toastImage = (ImageView) toastView.findViewById(R.id.toast_image);
        setContentView(toastView);

        //Set toast colour theme based on the colour name passed in to the constructor
        switch (colorTheme) {
            case "Purple":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.purple_toast, activity));
                break;
            case "Green":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.green_toast, activity));
                break;
            case "Blue":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.blue_toast, activity));
                break;
            case "Red":
                toastView.setBackground(Utils.getDrawableCompat(R.drawable.red_toast, activity));
                break;
        }

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(null);
        }
        setCanceledOnTouchOutside(false);
    }

    /**
     * Returns this so it can be chained between construction and showMessage.
     */
    public ToastDialog setUndoListener(UndoListener undoListener) {
        this.undoListener = undoListener;
        return this;
    }

    public void showMessage(String message, boolean longDuration) {
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
        messageView.setText(message);
        if (undoContainer != null) {
            undoContainer.setOnClickListener(this);
        }
        // Removing every pending callback restarts the timer on each call. For example, a short
        // message followed 1 second later by a long one is dismissed 5 seconds after the second
        // call, not 2 seconds after the first.
        handler.removeCallbacksAndMessages((Object) null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismisses only while the activity is alive and the dialog is still showing, so a
                // toast already closed by undo is left alone.
                if (activity != null && !activity.isFinishing() && isShowing()) {
                    dismiss();
                }
            }
        }, longDuration ? 5000 : 2000);
        // Shows only if not already showing, so a repeat call just swaps the text and restarts the
        // timer.
        if (activity != null && !activity.isFinishing() && !isShowing()) {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.undo_container:
                // The dialog is cancelled before the listener runs.
                cancel();
                if (undoListener != null) {
                    undoListener.onUndo();
                }
                break;
        }
    }

}
