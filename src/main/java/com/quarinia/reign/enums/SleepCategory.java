/*
 * Three sleep states, each with an integer code; fromValue turns a code back into a state.
 */
package com.quarinia.reign.enums;

public enum SleepCategory {
    AWAKE(1),      // Not sleep
    RESTLESS(2),   // Not completely asleep
    SLEEP(3);      // Asleep

    private int value;

    SleepCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SleepCategory fromValue(int value) {
        // AWAKE is the default, so any code other than 2 or 3, such as 0 or 1, yields AWAKE.
        SleepCategory sleepCategory = AWAKE;
        switch (value) {
            case 2:
                sleepCategory = RESTLESS;
                break;
            case 3:
                sleepCategory = SLEEP;
                break;
        }
        return sleepCategory;
    }

}
