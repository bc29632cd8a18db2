/*
 * Lists the line-chart series offered by the secondary history spinner, each with an index into a
 * localized string array.
 */
package com.quarinia.reign.activity.history;

import android.content.Context;

import com.quarinia.reign.R;
import com.quarinia.reign.enums.LocalizedEnum;

public enum HistorySecondarySpinnerType implements LocalizedEnum {

    TIME_SLEPT(0),
    GO_ZONE_SCORE(1),
    TOTAL_STEPS(2),
    TOTAL_DISTANCE(3),
    TOTAL_CALORIES(4),
    ACTIVITY_GOAL(5);

    private int value;

    HistorySecondarySpinnerType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString(Context context) {
        String[] strings = context.getResources().getStringArray(R.array.history_secondary_spinner_choices);
        // The stored value is the index, so the array needs six entries in declaration order.
        return strings[getValue()];
    }
}
