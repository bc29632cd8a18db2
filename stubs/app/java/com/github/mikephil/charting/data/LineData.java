// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Line data sets with their x labels. */
public class LineData extends ChartData<ILineDataSet> {

    public LineData(List<String> xVals) {
        super(xVals);
    }

    public LineData(List<String> xVals, ILineDataSet dataSet) {
        super(xVals);
        addDataSet(dataSet);
    }
}
