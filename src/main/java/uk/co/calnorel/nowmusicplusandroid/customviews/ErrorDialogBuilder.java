/*
 * Presets a material dialog builder for errors: a fixed error title and a try-again positive
 * button, both in the dark blue text colour. The positive button's callback only dismisses the
 * dialog. Callers add the content and then build or show it like any other builder.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

public class ErrorDialogBuilder extends MaterialDialog.Builder {
    public ErrorDialogBuilder(Context context) {
        super(context);
        title(R.string.error_dialog_title);
        titleColor(Utils.resolveColor(context, R.color.dark_blue_text));
        positiveText(R.string.try_again);
        positiveColor(Utils.resolveColor(context, R.color.dark_blue_text));
        onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
    }
}
