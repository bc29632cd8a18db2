/*
 * A dialog that picks a duration as hours and minutes. Both wheels show labels from string array
 * resources. The constructor sets up everything, including default positions, so only the listener
 * and an optional title need to be set afterwards. On save, the labels under the two wheels are
 * parsed to integers and passed to the listener. The save-state methods and setTime use wheel
 * indexes rather than parsed values.
 */
package com.quarinia.reign.activity.user.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quarinia.reign.R;

import java.lang.reflect.Field;

public class TimeDurationPickerDialog extends AlertDialog {

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    private TextView hourLabel;
    private TextView minuteLabel;

    private Button setTimeDuration;

    /**
     * Bundle keys for the two wheel indexes.
     */
    private final String HOURS = "hours";
    private final String MINUTES = "minutes";

    private TimeDurationSetListener timeDurationSetListener;

    private TextView timeDurationTitle;

    /**
     * Used to load the label arrays and the divider color, and set only by the public constructor.
     */
    private Context context;

    /**
     * Only this constructor inflates and initializes the views. The protected ones leave every
     * field unset.
     */
    public TimeDurationPickerDialog(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_time_duration_picker, null);
        initView(view);
        setCanceledOnTouchOutside(false);
        setView(view);
    }

    protected TimeDurationPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected TimeDurationPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Initialize child views
     * @param view parent view of dialog
     */
    private void initView(View view) {
        timeDurationTitle = (TextView) view.findViewById(R.id.time_duration_title);
        hourPicker = (NumberPicker) view.findViewById(R.id.time_duration_hours_picker);
        minutePicker = (NumberPicker) view.findViewById(R.id.time_duration_min_picker);

        // These are final so that the click handler can capture them. Every entry must parse as an
        // integer, or the save press throws NumberFormatException.
        final String[] hours = context.getResources().getStringArray(R.array.hours_24);
        final String[] minutes = context.getResources().getStringArray(R.array.minutes);

        hourLabel = (TextView) view.findViewById(R.id.time_duration_hours_label);
        minuteLabel = (TextView) view.findViewById(R.id.time_duration_min_label);
        setTimeDuration = (Button) view.findViewById(R.id.time_duration_save_button);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hours.length-1);
        // The default positions set next are indexes: hours[7] and minutes[6], whatever those
        // resource entries hold.
        hourPicker.setDisplayedValues(hours);
        //set default position on create
        hourPicker.setValue(7);

        minutePicker.setMinValue(0);
        // The range is 0 to length minus 1, so each wheel value is an index into its label array.
        minutePicker.setMaxValue(minutes.length-1);
        minutePicker.setDisplayedValues(minutes);
        //set default position on create
        minutePicker.setValue(6);

        setTimeDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timeDurationSetListener!=null) {
                    // The listener receives parsed label text, not indexes. If hours[7] held "7",
                    // the listener would get 7.
                    timeDurationSetListener.onTimeDurationSet(
                            Integer.parseInt(hours[hourPicker.getValue()]),
                            Integer.parseInt(minutes[minutePicker.getValue()])
                    );
                }
                //close dialog
                dismiss();
            }
        });

        //make the picker's selection divider colored
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        // Recolours both wheels' selection dividers through the private field that is looked up by
        // name.
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(hourPicker,
                            new ColorDrawable(
                                    this.context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                    pf.set(minutePicker,
                            new ColorDrawable(
                                    this.context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    // Only logged; the wheels keep their default dividers.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Set the listener to get the time duration when the save button is pressed
     * @param timeDurationSetListener listener after set is clicked
     */
    public void setTimeDurationListener(TimeDurationSetListener timeDurationSetListener) {
        this.timeDurationSetListener = timeDurationSetListener;
    }

    /**
     * Set the current time duration
     * @param hour hour picker index
     * @param min minute picker index
     */
    public void setTime(int hour, int min) {
        // Takes indexes into the hour and minute arrays. Passing the hours and minutes the
        // listener received gives the same result only where each label equals its own index.
        hourPicker.setValue(hour);
        minutePicker.setValue(min);
    }

    /**
     * Set title
     * @param title Title for the dialog
     */
    public void setTitle(String title) {
        // Visibility is forced before the text is set, so a supplied title always appears.
        timeDurationTitle.setVisibility(View.VISIBLE);
        timeDurationTitle.setText(title);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle currentState = super.onSaveInstanceState();
        // Stores wheel indexes, not parsed hours and minutes.
        currentState.putInt(HOURS, hourPicker.getValue());
        currentState.putInt(MINUTES, minutePicker.getValue());
        return currentState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt gives 0 for a missing key, which selects the first entry of each array.
        int hourLoaded = savedInstanceState.getInt(HOURS);
        int minuteLoaded = savedInstanceState.getInt(MINUTES);
        // The saved values are indexes, which matches what setTime expects.
        setTime(hourLoaded, minuteLoaded);
    }

    /**
     * Interface for timeDuration listener when "set time duration" is pressed
     */
    public interface TimeDurationSetListener {
        void onTimeDurationSet(int hours, int min);
    }
}
