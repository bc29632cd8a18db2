package com.quarinia.reign.activity.history;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Class to format a float to one decimal place for display on MPAndroidChart charts in History screen
 */
public class HistoryFormatterOneDecimal implements YAxisValueFormatter {

    DecimalFormat decimalFormat = new DecimalFormat();

    public HistoryFormatterOneDecimal(){}

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // Keeps at most one fraction digit and drops trailing zeros: 2.46 gives "2.5" and 3.0
        // gives "3". Grouping follows the default locale.
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(value);
    }

}
