/*
 * Gives each activity kind a fixed integer code and turns codes back into kinds through
 * getTypeFromValue. getType maps a kind to a Workout.Type. toString looks up a display name in the
 * workout_names string array, using the code as the index.
 */
package com.quarinia.reign.enums;

import android.content.Context;

import com.quarinia.reign.R;
import com.quarinia.reign.data.api.objects.Workout;

//
// Represents types of activity, each with a raw value.
//
public enum ActivityType implements LocalizedEnum {
    UNKNOWN(0),
    WALK(1),
    RUN(2),
    SWIM(3),
    CYCLE(4),
    GENERAL_SPORT(5),     // Non-walk/run/swim/cycle sport
    GENERAL_ACTIVITY(6),  // Non-walk/run/swim/cycle activity
    SEDENTARY(7),
    SLEEP(8),
    /**
     * TOTAL uses 16, so codes 9 to 15 belong to no constant.
     */
    TOTAL(16);

    private int value;

    ActivityType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public Workout.Type getType() {
        Workout.Type type = null;
        switch (this) {
            case WALK:
                type = Workout.Type.WALKING;
                break;
            case RUN:
                type = Workout.Type.RUNNING;
                break;
            case SWIM:
                type = Workout.Type.SWIMMING;
                break;
            case CYCLE:
                type = Workout.Type.BIKING;
                break;
            case GENERAL_SPORT:
                type = Workout.Type.SPORTS;
                break;
            case GENERAL_ACTIVITY:
                type = Workout.Type.GENERAL;
                break;
            case SEDENTARY:
                type = Workout.Type.SEDENTARY;
                break;
            case SLEEP:
                type = Workout.Type.SLEEP;
                break;
        }
        // Returns null for UNKNOWN and TOTAL, since the switch has no case for them.
        return type;
    }

    //
    // Static Methods
    //
    public static ActivityType getTypeFromValue(int value) {
        // Linear search over every constant; a code with no match, such as 9, returns UNKNOWN.
        for (ActivityType type : ActivityType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override public String toString(Context context) {
        // The raw value is the array index, so workout_names entries must follow the codes; for
        // example RUN reads index 2 and SLEEP reads index 8.
        final String[] names = context.getResources().getStringArray(R.array.workout_names);
        return names[getValue()];
    }
}
