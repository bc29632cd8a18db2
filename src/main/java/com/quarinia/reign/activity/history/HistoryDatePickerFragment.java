/*
 * Shows a date picker dialog that opens on a given DateTime and hands the chosen day back to the
 * fragment that set it as target. createInstance stores the date in the fragment arguments and
 * onCreateDialog reads it from there. Pressing OK builds a start-of-day DateTime and passes it to
 * the target's onActivityResult with request code RESULT and the date under the extra DATE.
 */
package com.quarinia.reign.activity.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.quarinia.reign.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class HistoryDatePickerFragment extends DialogFragment {

    public static final String TAG = "HistoryDatePickerFragment";
    public static final String DATE = "date";
    public static final int RESULT  = 1;

    private DateTime dateTime;

    public HistoryDatePickerFragment() {
    }


    /**
     * Uses the arguments Bundle rather than a constructor parameter, so the date is available
     * again whenever the dialog is rebuilt in onCreateDialog.
     */
    public static HistoryDatePickerFragment createInstance(DateTime dateTime) {
        HistoryDatePickerFragment fragment = new HistoryDatePickerFragment();
        Bundle b = new Bundle();
        b.putSerializable(DATE, dateTime);

        fragment.setArguments(b);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dateTime = (DateTime) getArguments().getSerializable(DATE);

        // DatePicker months run from 0, while Joda months run from 1, hence the -1. No date-set
        // listener is passed here, because the positive button below reports the result.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), null,
                dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());

        datePickerDialog.setTitle(R.string.history_day_picker_dialog_title);

        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = datePickerDialog.getDatePicker();
                // The +1 converts back, and the time is set to the start of the day in the default time zone.
                dateTime = new LocalDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()).toDateTimeAtStartOfDay();
                Intent i = new Intent();
                i.putExtra(DATE, dateTime);
                // Needs setTargetFragment to have been called by the code that shows this dialog.
                getTargetFragment().onActivityResult(RESULT, Activity.RESULT_OK, i);
            }
        });

        return datePickerDialog;
    }
}
