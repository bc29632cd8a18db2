// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.data;

import java.util.List;

/** Bar data sets with their x labels. */
public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals);
        addDataSet(dataSet);
    }
}
