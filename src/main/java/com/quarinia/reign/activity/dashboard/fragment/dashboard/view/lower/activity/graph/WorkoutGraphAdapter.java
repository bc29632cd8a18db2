/*
 * Feeds moments to a list as workout rows and time-marker rows. The constructor filters the
 * moments, where every moment currently passes, and expands them into items through
 * WorkoutGraphAdapterItem.createItems. It also reads the unit preference once. createView builds
 * an ActivityGraphItemView for each workout row and remembers it, so that closeOthers can signal
 * every other workout view. For time rows it builds a footer view. updateView binds each recycled
 * view to its item according to view type.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.data.models.Moment;

import io.explod.android.app.view.adapter.ViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class WorkoutGraphAdapter extends ViewAdapter<View, WorkoutGraphAdapterItem> {

    public static final int VIEW_TYPE_DATE = 0;
    public static final int VIEW_TYPE_WORKOUT = 1;

    private boolean isMetric;
    /**
     * Every workout view that createView has built; the list only grows and is walked by
     * closeOthers.
     */
    private List<ActivityGraphItemView> graphItems;

    private static List<Moment> cleanWorkouts(final List<Moment> moments) {
        // Capacity is set to the input size, the largest the filtered list can be.
        final List<Moment> clean = new ArrayList<>(moments.size());

        for (final Moment moment : moments) {
            final boolean showThisWorkout = shouldShowWorkoutOnGraph(moment);
            if (showThisWorkout) {
                clean.add(moment);
            }
        }

        return clean;
    }

    private static boolean shouldShowWorkoutOnGraph(final Moment moment) {
        // Returns true for every moment, so no moment is filtered out.
        return true;
    }

    private static List<WorkoutGraphAdapterItem> toGraphItems(final List<Moment> moments) {
        final List<Moment> clean = cleanWorkouts(moments);
        return WorkoutGraphAdapterItem.createItems(clean);
    }

    @Override
    public int getItemViewType(final int position) {
        final WorkoutGraphAdapterItem item = getItem(position);
        // An item without a moment is a time marker and uses the footer view type.
        return (item.isWorkout()) ? VIEW_TYPE_WORKOUT : VIEW_TYPE_DATE;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of type constants so the list recycles workout and footer views
        // separately.
        return 2;
    }

    public WorkoutGraphAdapter(final Context context, final List<Moment> moments) {
        // The items must be computed inside the super call, which is why toGraphItems and its
        // helpers are static.
        super(context, toGraphItems(moments));
        this.graphItems = new ArrayList<>(moments.size());
        // The unit preference is read once, so later changes do not reach views this adapter has
        // already been built with.
        isMetric = JaybirdApplication.getCurrentUser().isMetric();
    }

    @Override
    public View createView(final Context context, final ViewGroup parent, final int viewType) {
        final View view;
        if (viewType == VIEW_TYPE_WORKOUT) {
            final ActivityGraphItemView graphItem = new ActivityGraphItemView(context);
            graphItem.setMetric(isMetric);
            graphItems.add(graphItem);
            view = graphItem;
        } else {
            view = new ActivityGraphFooterView(context);
            view.setClickable(false);
        }
        return view;
    }

    @Override
    public void updateView(final View view, final WorkoutGraphAdapterItem data, final int viewType) {
        if (viewType == VIEW_TYPE_WORKOUT) {
            // The cast is valid because createView made an ActivityGraphItemView for this view
            // type.
            final ActivityGraphItemView graphItem = (ActivityGraphItemView) view;
            graphItem.setWorkoutAdapterItem(data);
            graphItem.updateVisualAnimState();
        } else {
            final ActivityGraphFooterView footerItem = (ActivityGraphFooterView) view;
            footerItem.setWorkoutGraphAdapterItem(data);
        }
    }

    /**
     * Matching is by identity, so the passed view is skipped and every other recorded workout view
     * gets the same call.
     */
    public void closeOthers(final ActivityGraphItemView graphItem) {
        for (final ActivityGraphItemView item : graphItems) {
            if (item != graphItem) {
                // close action
                item.startAnimation(12513263);
            }
        }
    }
}
