/*
 * Nests a builder subclass so callers can write new Dialogs.DialogBuilder(context); construction
 * and every build step are MaterialDialog.Builder's own.
 */
package lib.ui.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Material Dialogs under the names its callers here use.
 */
public final class Dialogs {

    /** MaterialDialog.Builder. */
    public static class DialogBuilder extends MaterialDialog.Builder {

        public DialogBuilder(Context context) {
            super(context);
        }
    }
}
