package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;

import c.a.a.b_2;
import c.a.a.f_2;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

/**
 * Dialog builder preset with the error title, a try-again button that just dismisses, and dark
 * blue text for both.
 */
public class ErrorDialogBuilder extends f_2.d_2 {
    public ErrorDialogBuilder(Context context) {
        super(context);
        g(R.string.error_dialog_title);
        h(Utils.resolveColor(context, R.color.dark_blue_text));
        f(R.string.try_again);
        e(Utils.resolveColor(context, R.color.dark_blue_text));
        c(new f_2.n() {
            @Override
            public void a(f_2 dialog, b_2 which) {
                dialog.dismiss();
            }
        });
    }
}
