/*
 * Frameless dialog with a transparent background that shows an animated spinner and is tied to the
 * activity it was built with. showSafely posts the show to the UI thread, then starts the
 * spinner's frame animation once the layout exists. dismissSafely stops that animation and
 * dismisses the dialog, but does neither when the activity behind the context is finishing or
 * destroyed. showLoading and hideLoading just forward to these two.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import uk.co.calnorel.nowmusicplusandroid.R;

public class NowProgressDialog extends Dialog {

    private ImageView spinner = null;
    private AnimationDrawable spinnerAnimation;
    private Activity activity;

    public NowProgressDialog(Activity activity){
        super(activity);
        this.activity = activity;
        // Passing false means neither back nor an outside tap cancels the dialog, so it closes
        // only from code.
        configure(false);
    }

    private void configure(boolean dismissable){
        if(this.getWindow() != null){
            // requestFeature has to come before setContentView below, because the platform throws
            // once content has been added.
            this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = View.inflate(NowProgressDialog.this.getContext(), R.layout.layout_now_progress_dialog, null);
        // A transparent window background shows only the inflated layout, without the default
        // dialog frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.setContentView(view);
        this.setCancelable(dismissable);
        this.setCanceledOnTouchOutside(dismissable);
    }

    public void dismissSafely(){
        // Does nothing when the dialog is not showing, so a second call has no effect.
        if(this.isShowing()){
            // The dialog's context wraps another context; this unwraps it one level to check the
            // activity's lifecycle.
            Context context = ((ContextWrapper) NowProgressDialog.this.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    // Returns early, leaving both the dialog and the animation untouched.
                    return;
                } else {
                    if (spinnerAnimation != null) {
                        spinnerAnimation.stop();
                    }
                }
            } else {
                if (spinnerAnimation != null) {
                    spinnerAnimation.stop();
                }
            }
            dismiss();
        }
    }

    public void showSafely(){
       // The activity is checked here and again inside the Runnable, because it may start
       // finishing between posting and running.
       if(activity != null && !activity.isFinishing() && !this.isShowing()) {
           activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   if(activity != null && !activity.isFinishing()){
                       NowProgressDialog.this.show();
                       // The spinner exists only after show has installed the content, so it is
                       // looked up here; its background must be an AnimationDrawable for the cast
                       // to succeed.
                       spinner = (ImageView) NowProgressDialog.this.findViewById(R.id.now_progress_dialog_spinner);
                       spinnerAnimation = (AnimationDrawable) spinner.getBackground();
                       spinnerAnimation.start();
                   }
               }
           });
       }
    }

    /** The names AccountDetailsFragment calls. */
    public void showLoading() {
        showSafely();
    }

    public void hideLoading() {
        dismissSafely();
    }
}
