package com.quarinia.reign.activity.history;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * Class to format a float to rounded whole number for display on MPAndroidChart charts in History screen
 */
public class HistoryFormatterRound implements YAxisValueFormatter {

    public HistoryFormatterRound(){}

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // Math.round on a float rounds halves up and yields an int: 2.5 gives "3", -2.5 gives
        // "-2".
        return String.valueOf(Math.round(value));
    }

}
