/*
 * Models one row of the workout graph list: either a workout wrapping a Moment, or a time marker
 * with no Moment that carries an end time and a prior-sedentary flag. createItems walks the
 * moments in order and emits a workout item for each one. After a workout it adds a time marker
 * when the moment is the last one or when the next moment starts more than ten minutes after it
 * ends. animState is per-item state, starting CLOSED, kept for views to read and update.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph;

import android.text.format.DateUtils;

import com.quarinia.reign.data.models.Moment;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class WorkoutGraphAdapterItem {

    public enum AnimState {
        CLOSED, CLOSING, OPENING, OPEN
    }

    private Moment mMoment;
    private DateTime endTime;
    private boolean priorSedentary;
    private AnimState animState = AnimState.CLOSED;

    public static List<WorkoutGraphAdapterItem> createItems(final List<Moment> moments) {
        final int N = moments.size();
        // A capacity of 1.25 times N is an estimate; up to 2N items can be produced, and the list
        // grows past it as needed.
        final List<WorkoutGraphAdapterItem> items = new ArrayList<>((int) (N * 1.25f));
        for (int index = 0; index < N; index++) {
            final Moment moment = moments.get(index);
            final DateTime endTime = moment.getEnd();
            items.add(new WorkoutGraphAdapterItem(moment, endTime));

            // The last moment is always followed by a time marker for its end.
            if (index == N - 1) {
                items.add(new WorkoutGraphAdapterItem(endTime, true));
            } else {
                final Moment nextMoment = moments.get(index + 1);
                final DateTime nextStart = nextMoment.getStart();
                // Example: an end at 10:00 and a next start at 10:15 give a 15-minute gap, which
                // adds a marker; a gap of exactly 10 minutes, or a negative one, adds none.
                final long gap = nextStart.getMillis() - endTime.getMillis();
                if (gap > 10 * DateUtils.MINUTE_IN_MILLIS) {
                    items.add(new WorkoutGraphAdapterItem(endTime, true));
                }
            }
        }
        return items;
    }

    private WorkoutGraphAdapterItem() {
        // keep private - use static method
    }

    /**
     * Workout items are never flagged as prior-sedentary.
     */
    private WorkoutGraphAdapterItem(final Moment moment, final DateTime endTime) {
        this();
        setMoment(moment);
        setEndTime(endTime);
        setPriorSedentary(false);
    }

    private WorkoutGraphAdapterItem(final DateTime endTime, final boolean priorSedentary) {
        this();
        setMoment(null);
        setEndTime(endTime);
        setPriorSedentary(priorSedentary);
    }

    public boolean isWorkout() {
        return mMoment != null;
    }

    public boolean isTime() {
        return !isWorkout();
    }

    public Moment getMoment() {
        return mMoment;
    }

    public void setMoment(final Moment moment) {
        mMoment = moment;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(final DateTime endTime) {
        this.endTime = endTime;
    }

    public AnimState getAnimState() {
        return animState;
    }

    public void setAnimState(final AnimState animState) {
        this.animState = animState;
    }

    @Override
    public String toString() {
        // The identity hash tells instances apart in logs; time markers print null instead of an
        // activity type.
        return String.format("[0x%08x]: %s (%s)", System.identityHashCode(this), isWorkout() ? getMoment().getPrimaryActivityType() : null, getAnimState());
    }

    public boolean isPriorSedentary() {
        return priorSedentary;
    }

    public void setPriorSedentary(final boolean priorSedentary) {
        this.priorSedentary = priorSedentary;
    }
}
