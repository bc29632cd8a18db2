// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** The x labels and the data sets of one chart. */
public abstract class ChartData<T extends IDataSet> {

    protected List<String> mXVals;
    protected final List<T> mDataSets = new ArrayList<>();

    public ChartData(List<String> xVals) {
        mXVals = xVals == null ? new ArrayList<String>() : xVals;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public void addDataSet(T dataSet) {
        if (dataSet != null) {
            mDataSets.add(dataSet);
        }
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /** The largest x index of any entry, or -1 with no entries. */
    public int getMaxEntryXIndex() {
        int max = -1;
        for (T set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getXIndex());
            }
        }
        return max;
    }

    public float getYMin() {
        return getYMin(null);
    }

    public float getYMax() {
        return getYMax(null);
    }

    /** The smallest value of the sets drawn against the axis (all sets for null). */
    public float getYMin(YAxis.AxisDependency axis) {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() > 0 && (axis == null || set.getAxisDependency() == axis)) {
                min = Math.min(min, set.getYMin());
            }
        }
        return min;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() > 0 && (axis == null || set.getAxisDependency() == axis)) {
                max = Math.max(max, set.getYMax());
            }
        }
        return max;
    }
}
