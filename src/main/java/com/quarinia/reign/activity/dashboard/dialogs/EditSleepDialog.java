/*
 * Shows a dialog for changing or deleting one sleep record's start and end times, using hour and
 * minute pickers that follow the device's 12- or 24-hour setting. The caller must set a listener
 * and a Sleep before show, which throws otherwise, and show copies the sleep's times into the
 * pickers. Save turns the picked clock times into the latest matching start and end up to the
 * current moment. It keeps the end after the start and no later than now, then hands both to the
 * listener. Delete passes the sleep to the listener; save and delete dismiss after calling it, and
 * cancel only dismisses.
 */
package com.quarinia.reign.activity.dashboard.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.quarinia.reign.R;
import com.quarinia.reign.data.models.Sleep;

import java.lang.reflect.Field;

import org.joda.time.DateTime;

public class EditSleepDialog extends AlertDialog {
    /**
     * Hour value the 12-hour picker shows for both midnight and noon; it is also the offset
     * between the AM and PM halves of the day, which is why HOURS_TO_ADD_FOR_PM reuses it.
     */
    public static final int MIDNIGHT = 12;

    public static final int HOURS_TO_ADD_FOR_PM = MIDNIGHT;

    public interface EditSleepTimeSetListener {
        void onTimesSelected(Sleep sleep, DateTime start, DateTime end);
        void onSleepDeleted(Sleep sleep);
    }

    /**
     * Range of the 12-hour hour pickers, 1 to 12; the 24-hour range below is 0 to 23, and initView
     * chooses one pair from is24Hour.
     */
    private int hoursStart = 1;
    private int hoursEnd = 12;
    private int hoursStart24 = 0;
    private int hoursEnd24 = 23;
    /**
     * Read once in the constructor; initView, loadInitialTimes and the save handler all use this
     * stored value, so a change to the device setting while the dialog exists is not seen.
     */
    private boolean is24Hour;

    /**
     * Index 0 is AM and index 1 is PM; the AM/PM pickers hold these indexes, and both loading and
     * saving treat 1 as PM.
     */
    private final String amPm[] = { "AM", "PM" };

    /**
     * Filled by generateMinutesArray with zero-padded labels "00" to "59", so index i is the label
     * for minute value i.
     */
    private String minutes[] = new String[60];

    private Button saveEditSleep;
    private Button deleteSleep;
    private Button cancelSleep;
    private NumberPicker hoursStartPicker;
    private NumberPicker minStartPicker;
    private NumberPicker hoursEndPicker;
    private NumberPicker minEndPicker;
    private NumberPicker amPmStartPicker;
    private NumberPicker amPmEndPicker;
    private EditSleepTimeSetListener editSleepTimeSetListener;
    private Sleep sleep;
    /**
     * Kept for the color lookup that tints the picker dividers in initView.
     */
    private Context context;
    /**
     * Set from the sleep on each show by loadInitialTimes.
     */
    private DateTime initialSleepStart;
    private DateTime initialSleepEnd;

    /**
     * The 12/24-hour setting is read before initView because initView uses it to choose picker
     * ranges and to hide or show the AM/PM pickers; the Sleep and listener are not known yet and
     * come through the setters before show.
     */
    public EditSleepDialog(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_edit_sleep, null);
        is24Hour = android.text.format.DateFormat.is24HourFormat(getContext());
        initView(view);
        setView(view);
    }

    private void initView(View view) {
        saveEditSleep = (Button) view.findViewById(R.id.edit_sleep_save_button);
        deleteSleep = (Button) view.findViewById(R.id.edit_sleep_delete);
        cancelSleep = (Button) view.findViewById(R.id.edit_sleep_cancel);
        hoursStartPicker = (NumberPicker) view.findViewById(R.id.edit_sleep_start_hours);
        minStartPicker = (NumberPicker) view.findViewById(R.id.edit_sleep_start_minutes);
        hoursEndPicker = (NumberPicker) view.findViewById(R.id.edit_sleep_end_hours);
        minEndPicker = (NumberPicker) view.findViewById(R.id.edit_sleep_end_minutes);
        amPmStartPicker = (NumberPicker) view.findViewById(R.id.edit_sleep_start_am_pm);
        amPmEndPicker = (NumberPicker) view.findViewById(R.id.edit_sleep_end_am_pm);

        saveEditSleep.setOnClickListener(editSleepClickListener);
        deleteSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click does nothing, not even dismiss.
                if (editSleepTimeSetListener != null) {
                    editSleepTimeSetListener.onSleepDeleted(sleep);
                    dismiss();
                }
            }
        });
        cancelSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Must run before setDisplayedValues below, which takes these labels; the 0 to 59 range
        // set next matches the array's 60 entries.
        generateMinutesArray();

        minStartPicker.setMinValue(0);
        minStartPicker.setMaxValue(59);
        minEndPicker.setMinValue(0);
        minEndPicker.setMaxValue(59);
        minStartPicker.setDisplayedValues(minutes);
        minEndPicker.setDisplayedValues(minutes);

        // In 24-hour mode the AM/PM pickers are hidden and the hour pickers run 0 to 23; otherwise
        // they run 1 to 12 beside a two-value AM/PM picker.
        if (is24Hour) {
            amPmStartPicker.setVisibility(View.GONE);
            amPmEndPicker.setVisibility(View.GONE);
            hoursStartPicker.setMinValue(hoursStart24);
            hoursStartPicker.setMaxValue(hoursEnd24);
            hoursEndPicker.setMinValue(hoursStart24);
            hoursEndPicker.setMaxValue(hoursEnd24);
        } else {
            amPmStartPicker.setVisibility(View.VISIBLE);
            amPmEndPicker.setVisibility(View.VISIBLE);
            amPmStartPicker.setMinValue(0);
            amPmStartPicker.setMaxValue(1);
            amPmEndPicker.setMinValue(0);
            amPmEndPicker.setMaxValue(1);
            amPmStartPicker.setDisplayedValues(amPm);
            amPmEndPicker.setDisplayedValues(amPm);
            hoursStartPicker.setMinValue(hoursStart);
            hoursStartPicker.setMaxValue(hoursEnd);
            hoursEndPicker.setMinValue(hoursStart);
            hoursEndPicker.setMaxValue(hoursEnd);
        }

        // Tint the private selection divider of each picker via reflection
        for (Field f : NumberPicker.class.getDeclaredFields()) {
            // Only the first field with this name is used before the loop breaks; if none matches,
            // the pickers keep their default divider, and failures while setting are printed and
            // ignored so the dialog still opens.
            if (f.getName().equals("mSelectionDivider")) {
                f.setAccessible(true);
                try {
                    f.set(hoursStartPicker, new ColorDrawable(context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                    f.set(minStartPicker, new ColorDrawable(context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                    f.set(hoursEndPicker, new ColorDrawable(context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                    f.set(minEndPicker, new ColorDrawable(context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                    f.set(amPmStartPicker, new ColorDrawable(context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                    f.set(amPmEndPicker, new ColorDrawable(context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Save handler: each time starts from today's date taken from currentTime, so seconds and
     * milliseconds come from the current moment, then shifts by hours and days as traced below
     * before calling the listener.
     */
    View.OnClickListener editSleepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editSleepTimeSetListener != null) {
                DateTime currentTime = DateTime.now();
                DateTime newStartTime = currentTime.withHourOfDay(hoursStartPicker.getValue())
                        .withMinuteOfHour(minStartPicker.getValue());
                DateTime newEndTime = currentTime.withHourOfDay(hoursEndPicker.getValue())
                        .withMinuteOfHour(minEndPicker.getValue());

                // 12 o'clock is hour 0 before the PM offset below: 12 AM gives 00:xx, 12 PM 12:xx.
                if (!is24Hour) {
                    if(hoursStartPicker.getValue() == MIDNIGHT){
                        newStartTime = newStartTime.minusHours(HOURS_TO_ADD_FOR_PM);
                    }
                    if(hoursEndPicker.getValue() == MIDNIGHT){
                        newEndTime = newEndTime.minusHours(HOURS_TO_ADD_FOR_PM);
                    }
                }

                // In 24-hour mode hour 0 is first moved to tomorrow; the loop below steps it back,
                // so it still lands on today's 00:xx when that is before now.
                if(is24Hour && hoursStartPicker.getValue() == 0) {
                    newStartTime = newStartTime.plusDays(1);
                }
                if(is24Hour && hoursEndPicker.getValue() == 0) {
                    newEndTime = newEndTime.plusDays(1);
                }

                // PM adds 12 hours after the 12 o'clock step above, so 3 PM becomes 15:xx.
                if(!is24Hour) {
                    if (amPmStartPicker.getValue() == 1) {
                        newStartTime = newStartTime.plusHours(HOURS_TO_ADD_FOR_PM);
                    }
                    if (amPmEndPicker.getValue() == 1) {
                        newEndTime = newEndTime.plusHours(HOURS_TO_ADD_FOR_PM);
                    }
                }

                // The loop moves the start forward until it is not before now, then one day is
                // taken back, giving the latest occurrence of that clock time up to currentTime.
                // Example at 07:30: 11 PM is 23:00 today, not before now, so the loop is skipped
                // and the step back gives yesterday 23:00; 7 AM is 07:00 today, the loop makes it
                // tomorrow and the step back returns today 07:00.
                while (newStartTime.isBefore(currentTime)){
                    newStartTime = newStartTime.plusDays(1);
                }
                newStartTime = newStartTime.minusDays(1);

                // The end gets the same treatment, independently of the start.
                while (newEndTime.isBefore(currentTime)) {
                    newEndTime = newEndTime.plusDays(1);
                }
                newEndTime = newEndTime.minusDays(1);

                // If the end falls before the start, as with start 08:00 and end 07:00 picked at
                // 09:00 (today 08:00 and today 07:00), the end moves a day ahead to tomorrow
                // 07:00, and the cap below then cuts it to now.
                if (newEndTime.isBefore(newStartTime)) {
                    newEndTime = newEndTime.plusDays(1);
                }

                // Caps the end at the present; the clock is read again here, so the cap can be
                // slightly later than currentTime.
                if (newEndTime.isAfter(DateTime.now())) {
                    newEndTime = DateTime.now();
                }

                // The listener gets the same Sleep object given to setSleep plus the new times;
                // the Sleep itself is not changed here.
                editSleepTimeSetListener.onTimesSelected(sleep, newStartTime, newEndTime);
                dismiss();
            }
        }
    };

    /**
     * Pads single-digit numbers with one leading zero: 5 becomes "05", 42 stays "42".
     */
    private void generateMinutesArray(){
        for (int i=0; i<60; i++){
            String min = Integer.toString(i);

            if (min.length()<2){
                min = "0"+min;
            }
            minutes[i] = min;
        }
    }

    public void setEditSleepTimeSetListener(EditSleepTimeSetListener editSleepTimeSetListener) {
        this.editSleepTimeSetListener = editSleepTimeSetListener;
    }

    /**
     * Must be called before show, which throws otherwise; loadInitialTimes reads the start and end
     * from it.
     */
    public void setSleep(Sleep sleep) {
        this.sleep = sleep;
    }

    /**
     * Copies the sleep's times into the pickers and requires sleep to be non-null. In 12-hour form
     * an hour of 12 or above becomes PM with 12 subtracted, so 22 shows as 10 PM. Any other hour is
     * shown as AM unchanged; the wrapping hour picker shows 0 as 12.
     */
    private void loadInitialTimes() {
        initialSleepStart = sleep.getStart();
        initialSleepEnd = sleep.getEnd();

        if (is24Hour) {
            hoursStartPicker.setValue(initialSleepStart.getHourOfDay());
            hoursEndPicker.setValue(initialSleepEnd.getHourOfDay());
        } else {
            int hours;

            if (initialSleepStart.getHourOfDay() >= MIDNIGHT) {
                hours = initialSleepStart.getHourOfDay() - HOURS_TO_ADD_FOR_PM;
                hoursStartPicker.setValue(hours);
                amPmStartPicker.setValue(1);
            } else {
                hours = initialSleepStart.getHourOfDay();
                hoursStartPicker.setValue(hours);
                amPmStartPicker.setValue(0);
            }

            if (initialSleepEnd.getHourOfDay() >= MIDNIGHT) {
                hours = initialSleepEnd.getHourOfDay() - HOURS_TO_ADD_FOR_PM;
                hoursEndPicker.setValue(hours);
                amPmEndPicker.setValue(1);
            } else {
                hours = initialSleepEnd.getHourOfDay();
                hoursEndPicker.setValue(hours);
                amPmEndPicker.setValue(0);
            }
        }

        // Minutes map directly, since the minute pickers use values 0 to 59 with the padded
        // labels.
        minStartPicker.setValue(initialSleepStart.getMinuteOfHour());
        minEndPicker.setValue(initialSleepEnd.getMinuteOfHour());
    }

    /**
     * Checks that both setters were called, then refills the pickers from the sleep on every show
     * before the dialog appears, so unsaved edits from an earlier showing are replaced.
     */
    @Override
    public void show() {
        if (editSleepTimeSetListener == null) {
            throw new IllegalStateException("setEditSleepTimeSetListener must be called before show");
        }
        if (sleep == null) {
            throw new IllegalStateException("setSleep must be called before show");
        }

        loadInitialTimes();
        super.show();
    }
}
