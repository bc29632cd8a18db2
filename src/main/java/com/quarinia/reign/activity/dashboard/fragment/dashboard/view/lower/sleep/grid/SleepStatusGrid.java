/*
 * Builds a single-row status grid of three items: time slept, the bed-to-wake period and an edit
 * button, using the base grid's layout and color hooks. createGridItems creates the items, wires
 * the button to an optional EditSleepDialog and places them with setRowOne. update then fills the
 * items from a Sleep, or resets them when the Sleep is null. When the device is not in 24-hour
 * mode, the hours and minutes labels of the time-slept item get a lighter text color.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.sleep.grid;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.dialogs.EditSleepDialog;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.BaseStatusGridView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.BaseGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.EditSleepButton;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.PeriodGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.TimeGridItemView;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.GAHelper;

import org.joda.time.DateTime;

/**
 * The one-row sleep status grid showing time slept, sleep period and an edit button.
 */
public class SleepStatusGrid extends BaseStatusGridView {

    /**
     * Tag for logging purposes
     */
    public static String TAG = SleepStatusGrid.class.getSimpleName();

    /**
     * Optional, and it may be set after the grid items exist, because the click handler reads it
     * at the moment of the click.
     */
    private EditSleepDialog editSleepDialog;

    private EditSleepButton editSleep;
    private TimeGridItemView timeSlept;
    private PeriodGridItemView period;

    public SleepStatusGrid(Context context) {
        super(context);
    }

    public SleepStatusGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SleepStatusGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(Context context) {
        super.start(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_grid_status_one_row;
    }

    @Override
    protected BaseGridItemView.Color getColor() {
        return BaseGridItemView.Color.BLUE;
    }

    public void setEditSleepDialog(EditSleepDialog editSleepDialog) {
        this.editSleepDialog = editSleepDialog;
    }

    @Override
    protected void createGridItems(Context context) {
        editSleep = new EditSleepButton(context);
        timeSlept = new TimeGridItemView(context, R.string.view_lower_dashboard_sleep_grid_time_slept);
        period = new PeriodGridItemView(context, R.string.view_lower_dashboard_sleep_grid_period);

        editSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a dialog the click does nothing, and no analytics event is sent either.
                if (editSleepDialog != null) {
                    GAHelper.sendEventHit(context.getApplicationContext(), "ui_action", "button_press", "Edit Sleep");
                    editSleepDialog.show();
                }
            }
        });

        setRowOne(timeSlept, period, editSleep);

        // Deal with am/pm
        if(!DateFormat.is24HourFormat(getContext())) {
            ((TextView) timeSlept.findViewById(R.id.label_hrs)).setTextColor(getResources().getColor(R.color.text_very_light_gray));
            ((TextView) timeSlept.findViewById(R.id.label_min)).setTextColor(getResources().getColor(R.color.text_very_light_gray));
        }
    }

    /**
     * Updates the data in the grid
     *
     * @param sleep a {@link Sleep} object holding sleep data
     */
    public void update(Sleep sleep) {
        //Sanity log
        Log.d(TAG, "UPDATING SLEEP DATA IN GRID");

        // Wipe out sleep related grid data
        if (sleep == null) {
            // A null Sleep still leaves the period item visible, with both times cleared and time
            // slept set to zero.
            Log.d(TAG, "Setting blank sleep summary");
            period.setVisibility(View.VISIBLE);
            period.setBedTime(null);
            period.setWakeTime(null);
            timeSlept.setValue(0.f);
            return;
        }

        // Fill grid with sleep data
        timeSlept.setValue(sleep.getTotalSleepDuration());
        // Bed and wake times are the Sleep's start and end, passed on unchanged; the period item
        // is made visible here just as in the null branch.
        DateTime bedTime = sleep.getStart();
        DateTime wakeTime = sleep.getEnd();
        period.setVisibility(View.VISIBLE);
        period.setBedTime(bedTime);
        period.setWakeTime(wakeTime);
    }
}
