package com.quarinia.reign.activity.history;

import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.models.history.Summary;

import java.util.List;

public class HistoryHelper {

    /**
     * Returns whether or not to include an activity type based on its duration. For swims, a
     * time minimum is set. Also filters out short activities in general and excludes sleep,
     * sedentary, and total activity types.
     *
     * @param type     the activity type
     * @param duration the duration of the activity
     * @return if the activity should be included
     */
    public boolean isValidPrimarySpinnerItem(ActivityType type, float duration) {

        // Durations are in seconds. Swims under 600 s (10 min) and any activity under 180 s (3
        // min) are excluded.
        boolean tooShortSwim = type == ActivityType.SWIM && duration < 10 * 60;
        boolean otherExcludedTypes = type == ActivityType.SEDENTARY
                || type == ActivityType.SLEEP
                || type == ActivityType.TOTAL;

        return !(duration < 3 * 60 || tooShortSwim || otherExcludedTypes);
    }

    /**
     * True as soon as one summary has activities. An empty list gives false.
     */
    public boolean containsData(final List<Summary> summaries) {
        boolean result = false;
        for (Summary summary : summaries) {
            if (summary.getActivities() != null) {
                result = true;
                break;
            }
        }

        return result;
    }
}
