/*
 * Shows a clock time in a footer row of the workout graph, with a green or gray border and text.
 * start looks up the text view and displays the current time until an adapter item is bound.
 * Binding then shows the item's end time and colors the row green unless the item is flagged as
 * prior-sedentary.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.helpers.DateHelpers;

import io.explod.android.app.view.group.EasyRelativeLayout;

import org.joda.time.DateTime;

public class ActivityGraphFooterView extends EasyRelativeLayout {

    private TextView textView;

    public ActivityGraphFooterView(final Context context) {
        super(context);
    }

    public ActivityGraphFooterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityGraphFooterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);
        // The text view is looked up here, so setGreen and setDate work only after start has run.
        textView = (TextView) findViewById(R.id.text);
        // Shows the current time until a real item is bound.
        setDate(new DateTime());
    }

    @Override
    public void setFonts(Context context) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.view_activity_graph_footer;
    }

    public void setWorkoutGraphAdapterItem(final WorkoutGraphAdapterItem item) {
        // Green means not prior-sedentary; time items built by WorkoutGraphAdapterItem.createItems
        // always pass true, so those rows render gray.
        setGreen(!item.isPriorSedentary());
        setDate(item.getEndTime());
    }

    private void setGreen(final boolean green) {
        // Background and text color are switched together so the border and the label always
        // match.
        textView.setBackgroundResource(green ? R.drawable.graph_border_top_green : R.drawable.graph_border_top);
        textView.setTextColor(green ? 0xFF68B723 : 0xFF5B5B5B);
    }

    private void setDate(final DateTime date) {
        textView.setText(DateHelpers.formatTime12or24(date, getContext()));
    }
}
