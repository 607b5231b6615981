/*
 * Builds its DatePickerDialog in onCreateDialog from the date stored in the fragment's arguments,
 * so the shown date comes from the arguments and not from fields. The listener is a plain field
 * that is read each time a date is set, so it may be set after the dialog is shown. Dates after
 * the moment the dialog was built can't be picked.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import uk.co.calnorel.nowmusicplusandroid.R;

/**
 * A birth date picker. newInstance takes the shown date (month 1-12); with no date it opens on
 * today. The chosen date goes to the listener set with setDateSetListener or setOnDateSetListener
 * (one listener under both names).
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * These keys are shared by newInstance and onCreateDialog.
     */
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, month);
        args.putInt(DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * This is an alias: both names set the same field.
     */
    public void setDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        setOnDateSetListener(listener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        Bundle args = getArguments();
        // Without arguments (a fragment made with the no-argument constructor) the dialog opens on
        // today's year, month and day.
        int year = args != null ? args.getInt(YEAR) : today.get(Calendar.YEAR);
        // The arguments hold months 1-12 and the dialog takes 0-11, so newInstance(y, 3, d) opens
        // at month index 2 (March).
        int month = args != null ? args.getInt(MONTH) - 1 : today.get(Calendar.MONTH);
        int day = args != null ? args.getInt(DAY) : today.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), R.style.MyDatePickerStyle,
                (view, y, m, d) -> {
                    // The listener is read at tap time, so with none set the choice is dropped.
                    // The month passed on is 0-based, as DatePicker reports it.
                    if (listener != null) {
                        listener.onDateSet(view, y, m, d);
                    }
                }, year, month, day);
        // The maximum is the moment the dialog was built, so no future date can be chosen.
        dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
        return dialog;
    }
}
