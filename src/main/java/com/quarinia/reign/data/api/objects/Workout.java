/*
 * Workout serves only as a holder for the Type enum. Each constant bundles string resource ids for
 * its name and action label with three drawable ids for black, green and gray icons. byId maps the
 * integer ids 1 to 8 to constants, and random draws an id from Randomizer and passes it through
 * byId.
 */
package com.quarinia.reign.data.api.objects;

import com.quarinia.reign.R;
import com.quarinia.reign.helpers.Randomizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Workout {
    public enum Type {

        /**
         * Constructor arguments are, in order: name string, action string, black icon, green icon,
         * gray icon.
         */
        SEDENTARY       (R.string.workout_name_sedentary, R.string.workout_action_none, R.drawable.ic_black_sedentary,  R.drawable.ic_green_sedentary,  R.drawable.ic_grey_sedentary),
        SLEEP           (R.string.workout_name_sleep,     R.string.workout_action_none, R.drawable.ic_black_recovery,   R.drawable.ic_green_sleep,      R.drawable.ic_grey_sleep),
        GENERAL         (R.string.workout_name_general,   R.string.workout_action_steps,R.drawable.ic_black_general,    R.drawable.ic_green_general,    R.drawable.ic_grey_general),
        SPORTS          (R.string.workout_name_sport,     R.string.workout_action_steps,R.drawable.ic_black_sports,     R.drawable.ic_green_sports,     R.drawable.ic_grey_sports),
        WALKING         (R.string.workout_name_walking,   R.string.workout_action_steps,R.drawable.ic_black_walking,    R.drawable.ic_green_walking,    R.drawable.ic_grey_walking),
        RUNNING         (R.string.workout_name_running,   R.string.workout_action_steps,R.drawable.ic_black_running,    R.drawable.ic_green_running,    R.drawable.ic_grey_running),
        SWIMMING        (R.string.workout_name_swimming,  R.string.workout_action_strokes,R.drawable.ic_black_swimming, R.drawable.ic_green_swimming,  R.drawable.ic_grey_swimming),
        BIKING          (R.string.workout_name_biking,    R.string.workout_action_cranks,R.drawable.ic_black_biking,    R.drawable.ic_green_biking,     R.drawable.ic_grey_biking);

        /**
         * An unmodifiable list of the eight constants in declaration order; SIZE is therefore 8.
         */
        private static final List<Type> VALUES = Collections.unmodifiableList(Arrays.asList(values()));
        private static final int SIZE = VALUES.size();
        /**
         * Public and non-final, but assigned only in the constructor.
         */
        public int resWorkoutName;
        public int resActionName;
        public int resBlack;
        public int resGreen;
        public int resGray;

        Type(int resWorkoutName, int resActionName, int resBlack, int resGreen, int resGray) {
            this.resWorkoutName = resWorkoutName;
            this.resActionName = resActionName;
            this.resBlack = resBlack;
            this.resGreen = resGreen;
            this.resGray = resGray;
        }

        public static Type random()
        {
            return random(false);
        }
        /**
         * Passes 8 as the upper bound when withSleep is false and 9 when it is true. Whether id 8
         * (SLEEP) can be drawn in either case depends on whether Randomizer.rand includes its
         * upper bound.
         */
        public static Type random(boolean withSleep)
        {
            return byId(Randomizer.rand(1, withSleep ? 9 : 8));
        }
        /**
         * The id order differs from declaration order, so ids are not ordinal values. For example,
         * byId(3) is SWIMMING and byId(7) is SEDENTARY. Any id outside 1 to 8, such as 0, returns
         * null.
         */
        public static Type byId(int id)
        {
            Type activity = null;
            switch (id) {
                case 1:
                    activity = Type.WALKING;
                    break;
                case 2:
                    activity = Type.RUNNING;
                    break;
                case 3:
                    activity = Type.SWIMMING;
                    break;
                case 4:
                    activity = Type.BIKING;
                    break;
                case 5:
                    activity = Type.SPORTS;
                    break;
                case 6:
                    activity = Type.GENERAL;
                    break;
                case 7:
                    activity = Type.SEDENTARY;
                    break;
                case 8:
                    activity = Type.SLEEP;
                    break;
            }
            return activity;
        }
    }
}
