/*
 * A dialog that picks a body height and always reports it in centimetres. In metric mode it shows
 * one wheel of centimetre labels; in imperial mode it shows a feet wheel and an inches wheel. The
 * constructor builds the views and the centimetre labels, but the wheels get their ranges only
 * when setMetric calls setUnits. Call setMetric before setHeight or show. The isMetric flag, set
 * by setMetric, decides how setHeight reads its input and how the save button converts the
 * selection.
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
import com.quarinia.reign.helpers.Conversions;

import java.lang.reflect.Field;

public class HeightPickerDialog extends AlertDialog {
    private TextView majorUnitLabel;
    private TextView minorUnitLabel;
    private NumberPicker majorUnitPicker;
    private NumberPicker minorUnitPicker;
    private Button setHeight;

    /**
     * Centimetre labels built by initData, where slot i holds the text of i + 122.
     */
    private String heightCM[];

    private Context context;

    /**
     * Starts false, and is changed only by setMetric. Both setHeight and the save handler read it.
     */
    private boolean isMetric;

    private HeightSetListener heightSetListener;

    private final String MAJOR_UNIT = "major_unit";
    private final String MINOR_UNIT = "minor_unit";

    /**
     * Multiplier applied to a height in fractional feet to get centimetres.
     */
    private final float FOOT_TO_CENTIMETER = 30.48F;

    /**
     * Inclusive bounds of the centimetre wheel.
     */
    private final int MIN_CM = 122;
    private final int MAX_CM = 243;

    public HeightPickerDialog(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_height_picker, null);
        initView(view);
        initData();
        setCanceledOnTouchOutside(false);
        setView(view);
    }

    protected HeightPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected HeightPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Create metric height values
     */
    private void initData() {
        // 243 - 122 + 1 gives 122 slots, covering 122 to 243 cm.
        heightCM = new String[MAX_CM - MIN_CM + 1];
        for(int i = 0; i < heightCM.length; i++) {
            heightCM[i] = String.valueOf(i + MIN_CM);
        }
    }

    /**
     * Initialize child views
     * @param view parent view of dialog
     */
    private void initView(View view) {
        majorUnitPicker = (NumberPicker) view.findViewById(R.id.height_major_unit);
        minorUnitPicker = (NumberPicker) view.findViewById(R.id.height_minor_unit);
        majorUnitLabel = (TextView) view.findViewById(R.id.height_major_unit_label);
        minorUnitLabel = (TextView) view.findViewById(R.id.height_minor_unit_label);
        setHeight = (Button) view.findViewById(R.id.set_height);
        setHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(heightSetListener != null) {
                    if(isMetric) {
                        // Parsing the label gives the picker value plus 122, so index 48 reports
                        // 170.
                        heightSetListener.onHeightSet(Integer.parseInt(heightCM[majorUnitPicker.getValue()]));
                    } else {
                        int majorUnit = majorUnitPicker.getValue();
                        int minorUnit = minorUnitPicker.getValue();
                        // Dividing by 12.0f keeps the inches as a fraction instead of dropping
                        // them through integer division. For example, 5 ft 6 in gives (5 + 0.5) ×
                        // 30.48 = 167.64.
                        float height = (majorUnit + (minorUnit / 12.0f)) * FOOT_TO_CENTIMETER;
                        heightSetListener.onHeightSet(height);
                    }
                }
                //close dialog
                dismiss();
            }
        });
        //make the picker's selection divider colored
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // Same divider recolouring as in the other pickers, done once by field lookup and
            // applied to both wheels.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(majorUnitPicker,
                            new ColorDrawable(
                                    this.context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                    pf.set(minorUnitPicker,
                            new ColorDrawable(
                                    this.context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    // Only logged; both wheels keep working with their default dividers.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Set the listener to get the selected height
     * @param heightSetListener listener after set is clicked
     */
    public void setHeightSetListener(HeightSetListener heightSetListener) {
        this.heightSetListener = heightSetListener;
    }

    /**
     * Set the current height
     * @param height height in cm
     */
    public void setHeight(float height) {
        // The input is always in centimetres. In imperial mode, element 0 of the Conversions
        // result goes to the feet wheel and element 1 to the inches wheel.
        int index;
        if(!isMetric) {
            int[] imperial = Conversions.metricToImperial(height);
            majorUnitPicker.setValue(imperial[0]);
            minorUnitPicker.setValue(imperial[1]);
        } else {
            // The cast drops the fraction, so 170.9 becomes 170 and index 48.
            index = ((int) height) - MIN_CM;
            // Heights above 243 cm fall back to index 0, which shows 122 cm. For example, 250
            // gives 128, which becomes 0.
            if(index >= heightCM.length) {
                index = 0;
            }
            majorUnitPicker.setValue(index);
        }
    }

    /**
     * Set height picker to metric or imperial
     * @param isMetric True for metric, false for imperial
     */
    public void setMetric(boolean isMetric) {
        // The flag is stored first so that later setHeight calls and the save button use the same
        // mode the wheels now show.
        this.isMetric = isMetric;
        setUnits(isMetric);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle currentState = super.onSaveInstanceState();
        // Both values are stored in either mode, though in metric mode the inches wheel is hidden
        // and only the first value matters.
        currentState.putInt(MAJOR_UNIT, majorUnitPicker.getValue());
        currentState.putInt(MINOR_UNIT, minorUnitPicker.getValue());
        return currentState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int majorUnit = savedInstanceState.getInt(MAJOR_UNIT);
        int minorUnit = savedInstanceState.getInt(MINOR_UNIT);
    }

    /**
     * Initialize height pickers
     */
    public void setUnits(boolean isMetric) {
        // Changes only labels, visibility and ranges. The isMetric field that other methods read
        // is not updated here.
        if(isMetric) {
            majorUnitLabel.setText(context.getString(R.string.centimeters));

            // In metric mode, the single centimetre wheel carries the whole height.
            minorUnitPicker.setVisibility(View.GONE);
            minorUnitLabel.setVisibility(View.GONE);

            majorUnitPicker.setMinValue(0);
            // The range is 0 to 121, one value for each slot of heightCM.
            majorUnitPicker.setMaxValue(heightCM.length-1);
            majorUnitPicker.setDisplayedValues(heightCM);
        } else {
            majorUnitLabel.setText(context.getString(R.string.feet));
            minorUnitLabel.setText(context.getString(R.string.inches));
            minorUnitLabel.setVisibility(View.VISIBLE);
            minorUnitPicker.setVisibility(View.VISIBLE);
            //min/max initialized for feet
            majorUnitPicker.setDisplayedValues(null);
            majorUnitPicker.setMinValue(1);
            majorUnitPicker.setMaxValue(7);
            //min/max initialized for inches
            minorUnitPicker.setMinValue(0);
            // Inches run from 0 to 11, so a full 12 inches is expressed through the feet wheel.
            minorUnitPicker.setMaxValue(11);
        }
    }

    /**
     * Interface for height listener when "set height" is pressed
     */
    public interface HeightSetListener {
        void onHeightSet(float height);
    }
}
