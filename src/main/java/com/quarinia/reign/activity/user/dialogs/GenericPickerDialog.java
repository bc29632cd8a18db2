/*
 * A modal dialog with one wheel picker over a string array that the caller supplies. When the save
 * button is pressed, it reports the chosen index and that index's string, then closes. The public
 * constructor inflates the layout and wires the button. setPickerData must run before setSelected
 * or show, because the picker has no range or labels until then. The current index is written to
 * and read back from the dialog's saved state bundle.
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

public class GenericPickerDialog extends AlertDialog {

    private NumberPicker numberPicker;
    private Button pickerSet;
    private GenericPickerSetListener genericPickerSetListener;

    private Context context;

    /**
     * Bundle key for the picker's current value, which is also the array index.
     */
    private final String INDEX_KEY = "pickerIndex";

    private TextView genericTitle;

    /**
     * Only this constructor inflates the layout, binds the views and stores the context. The two
     * protected constructors below leave every view field and the context unset.
     */
    public GenericPickerDialog(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_generic_picker, null);
        initView(view);
        setCanceledOnTouchOutside(false);
        setView(view);
    }

    protected GenericPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected GenericPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Initialize child views
     * @param view parent view of dialog
     */
    private void initView(View view) {
        numberPicker = (NumberPicker) view.findViewById(R.id.generic_picker);
        pickerSet = (Button) view.findViewById(R.id.generic_save_button);
        genericTitle = (TextView) view.findViewById(R.id.generic_picker_title);
        pickerSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(genericPickerSetListener != null) {
                    // The picker value can serve as an array index because setPickerData fixes the
                    // minimum at 0. With data {"A","B","C"} and the wheel on the middle row, the
                    // listener receives 1 and "B".
                    genericPickerSetListener.onGenericPickerSet(numberPicker.getValue(),
                            numberPicker.getDisplayedValues()[numberPicker.getValue()]);
                }
                // Dismisses on every press, whether or not a listener is set.
                dismiss();
            }
        });
    }

    /**
     * Set picker data
     * @param pickerData Array of strings to populate the generic picker
     */
    public void setPickerData(String[] pickerData) {
        /* set min and max and data */
        numberPicker.setMinValue(0);
        // The range is 0 to length minus 1, so each picker value maps to one array slot. An empty
        // array gives a maximum of -1, which NumberPicker rejects with an
        // IllegalArgumentException.
        numberPicker.setMaxValue(pickerData.length-1);
        numberPicker.setDisplayedValues(pickerData);

        //make the picker's selection divider colored
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // Finds NumberPicker's private divider drawable by field name and replaces it with a
            // solid color from resources. If no field has that name, the divider keeps its default
            // look.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, new ColorDrawable(
                            this.context.getResources().getColor(R.color.jaybird_charge_green_light_background)));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    // A failure is only logged, and the picker still works with its default
                    // divider.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Set title for dialog
     * @param title title for dialog
     */
    public void setTitle(String title) {
        // The title view is made visible before its text is set, so the title shows whatever
        // visibility the layout gives it.
        genericTitle.setVisibility(View.VISIBLE);
        genericTitle.setText(title);
    }

    /**
     * Set generic picker set listener
     * @param genericPickerSetListener generic picker set listener
     */
    public void setGenericPickerSetListener(GenericPickerSetListener genericPickerSetListener) {
        this.genericPickerSetListener = genericPickerSetListener;
    }

    /**
     * Set picker selected index
     * @param index index to select
     */
    public void setSelected(int index) {
        // Expects a zero-based index into the array most recently passed to setPickerData.
        numberPicker.setValue(index);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt(INDEX_KEY, numberPicker.getValue());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which selects the first entry.
        int index = savedInstanceState.getInt(INDEX_KEY);
        setSelected(index);
    }

    /**
     * Listener interface for the generic picker
     */
    public interface GenericPickerSetListener {
        void onGenericPickerSet(int index, String value);
    }
}
