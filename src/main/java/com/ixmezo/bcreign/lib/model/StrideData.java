/*
 * Holds one era's four per-activity counts as public mutable int fields. The Builder gathers them
 * by name and passes them to the four-argument constructor, and toString prints them in walking,
 * running, swimming, cycling order.
 */
package com.ixmezo.bcreign.lib.model;

/**
 * Stride counts of an era for each kind of activity.
 */
public class StrideData {
    public int walkingSteps;
    public int runningStrides;
    public int swimmingStrokes;
    public int cyclingRevs;

    /**
     * All four counts start at zero.
     */
    public StrideData() {
        this(0, 0, 0, 0);
    }

    /**
     * Arguments are assigned by position regardless of their names: the third sets swimmingStrokes
     * and the fourth sets cyclingRevs.
     */
    public StrideData(int steps, int strides, int revs, int cycles) {
        walkingSteps = steps;
        runningStrides = strides;
        swimmingStrokes = revs;
        cyclingRevs = cycles;
    }

    @Override
    public String toString() {
        return String.format("[w:%d, r: %d, s: %d, c: %d]", walkingSteps, runningStrides, swimmingStrokes, cyclingRevs);
    }

    public static class Builder {
        private int walkingSteps;
        private int runningStrides;
        private int swimmingStrokes;
        private int cyclingRevs;

        public Builder setWalkingSteps(int walkingSteps) {
            this.walkingSteps = walkingSteps;
            return this;
        }

        public Builder setRunningStrides(int runningStrides) {
            this.runningStrides = runningStrides;
            return this;
        }

        public Builder setSwimmingStrokes(int swimmingStrokes) {
            this.swimmingStrokes = swimmingStrokes;
            return this;
        }

        public Builder setCyclingRevs(int cyclingRevs) {
            this.cyclingRevs = cyclingRevs;
            return this;
        }

        /**
         * Any count whose setter was never called stays at zero.
         */
        public StrideData createStrideData() {
            return new StrideData(walkingSteps, runningStrides, swimmingStrokes, cyclingRevs);
        }
    }
}
