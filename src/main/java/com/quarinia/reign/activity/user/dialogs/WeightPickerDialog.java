/*
 * A dialog that picks a body weight on one wheel, showing kilograms or pounds. The value it
 * exchanges with callers is in kilograms. initData builds both label arrays, and setMetric loads
 * one of them into the wheel and records the mode. setWeight converts a kilogram value to a wheel
 * index for the current mode. The save button converts the selected label back to kilograms for
 * the listener. setMetric must run before setWeight or show, because the wheel has no range or
 * labels until it does.
 */
package com.quarinia.reign.activity.user.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.helpers.Conversions;

import java.lang.reflect.Field;

public class WeightPickerDialog extends AlertDialog {

    private TextView majorUnitLabel;
    private NumberPicker majorUnitPicker;
    private Button setWeight;

    /**
     * Kilogram labels from 23 to 182 (160 entries); slot i holds i + 23.
     */
    private String weightKilo[];
    /**
     * Pound labels from 50 to 400 (351 entries); slot i holds i + 50.
     */
    private String weightLb[];
    private Context context;

    /**
     * Defaults to metric, but the wheel's range and labels are set only inside setMetric.
     */
    private boolean isMetric = true;

    private WeightSetListener weightSetListener;

    /**
     * Bundle key for the wheel index.
     */
    private final String MAJOR_UNIT = "major_unit";


    private static final int MIN_KILO = 23;
    private static final int MAX_KILO = 182;
    private static final int MIN_POUND = 50;
    private static final int MAX_POUND = 400;

    /**
     * Builds the views, then both label arrays. Only this constructor does this work.
     */
    public WeightPickerDialog(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_weight_picker, null);
        initView(view);
        setCanceledOnTouchOutside(false);
        initData();
        setView(view);
    }

    protected WeightPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected WeightPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Create weight metric/imperial values
     */
    private void initData() {
        // The inclusive bounds give 182 - 23 + 1 = 160 and 400 - 50 + 1 = 351 slots.
        weightKilo = new String[MAX_KILO - MIN_KILO + 1];
        weightLb = new String[MAX_POUND - MIN_POUND + 1];
        for(int i = 0; i < weightKilo.length; i++) {
            weightKilo[i] = String.valueOf(i + MIN_KILO);
        }
        for(int i = 0; i < weightLb.length; i++) {
            weightLb[i] = String.valueOf(i + MIN_POUND);
        }
    }

    /**
     * Initialize child views
     * @param view parent view of dialog
     */
    private void initView(View view) {
        majorUnitPicker = (NumberPicker) view.findViewById(R.id.weight_major_unit);
        majorUnitLabel = (TextView) view.findViewById(R.id.weight_major_unit_label);
        setWeight = (Button) view.findViewById(R.id.set_weight);
        setWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(weightSetListener != null) {
                    // In metric mode the label parses to the index plus 23, so index 47 reports
                    // 70. In pound mode the parsed pounds go through Conversions before reaching
                    // the listener.
                    if(isMetric) {
                        //weight in kg
                        weightSetListener.onWeightSet(Integer.parseInt(weightKilo[majorUnitPicker.getValue()]));
                    } else {
                        // weight in lbs, converted to kg
                        weightSetListener.onWeightSet(
                                Conversions.poundsToKilos(Integer.parseInt(weightLb[majorUnitPicker.getValue()]))
                        );
                    }
                }
                //close dialog
                dismiss();
            }
        });
        //make the picker's selection divider colored
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        // Recolours the wheel's selection divider through the private field that is looked up by
        // name.
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(majorUnitPicker,
                            new ColorDrawable(
                                    this.context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    // Only logged; the wheel keeps its default divider.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Set the listener to get the selected weight when "set weight" is clicked
     * @param weightSetListener listener after set is clicked
     */
    public void setWeightListener(WeightSetListener weightSetListener) {
        this.weightSetListener = weightSetListener;
    }

    /**
     * Set the current weight
     * @param weight weight in kg
     */
    public void setWeight(float weight) {
        // The input is in kilograms in both modes. It is rounded to a whole number of the
        // displayed unit and then offset by that unit's lower bound. For example, 70.4 kg rounds
        // to 70 and becomes index 47.
        int index;
        int selectedWeight;
        if(isMetric) {
            //weight in kg
            selectedWeight = Math.round(weight);
            index = selectedWeight - MIN_KILO;
            // Debug log of the raw input, the rounded value and the computed index.
            Log.d("Set Weight Debug", "weight: " + weight + " selectedWeight: " + selectedWeight + " index: " + index);
            majorUnitPicker.setValue(index);
        } else {
            //weight in lbs, weight parameter is always in kg
            selectedWeight = Math.round(Conversions.kilosToPounds(weight));
            // The value converted to pounds is rounded before the offset of 50 is subtracted, so
            // 154 lb becomes index 104.
            index = selectedWeight - MIN_POUND;
            Log.d("Set Weight Debug", "weight: " + weight + " selectedWeight: " + selectedWeight + " index: " + index);
            majorUnitPicker.setValue(index);
        }
    }

    /**
     * Set weight picker to metric or imperial
     * @param isMetric True for metric, false for imperial
     */
    public void setMetric(boolean isMetric) {
        // The flag is stored before the wheel is reloaded, so the save button and setWeight follow
        // the newly shown unit.
        this.isMetric = isMetric;
        if(isMetric) {
            majorUnitPicker.setMinValue(0);
            majorUnitPicker.setMaxValue(weightKilo.length - 1);
            // Labels are set after the range so that the range covers exactly the array's length.
            majorUnitPicker.setDisplayedValues(weightKilo);
            majorUnitLabel.setText(context.getString(R.string.weight_picker_kg));
        } else {
            majorUnitLabel.setText(context.getString(R.string.weigh_picker_lbs));
            majorUnitPicker.setMinValue(0);
            // Pound mode uses the range 0 to 350, one value for each pound label.
            majorUnitPicker.setMaxValue(weightLb.length - 1);
            majorUnitPicker.setDisplayedValues(weightLb);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle currentState = super.onSaveInstanceState();
        // The saved index has meaning only against the array shown when it was saved.
        currentState.putInt(MAJOR_UNIT, majorUnitPicker.getValue());
        return currentState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //the saved value is the picker index
        int majorUnit = savedInstanceState.getInt(MAJOR_UNIT);
        // The index is applied to whichever array the wheel holds now, so the mode should match
        // the one active when the state was saved.
        majorUnitPicker.setValue(majorUnit);
    }

    /**
     * Listener for when weight picker is set
     */
    public interface WeightSetListener {
        /**
         * Receives kilograms in both modes: directly from the label in metric mode, or through the
         * pound conversion otherwise.
         */
        void onWeightSet(float weight);
    }
}
