/*
 * Lays out a sleep graph: a header and a footer with the sleep start and end times, the category
 * bars drawn by SleepGraphBarsView2, and a column of hour labels lined up with those bars.
 * createGraph fills in the text and hands the category array to the bars view, with this class as
 * the height listener. When the bars report a new positive height, onGraphHeightMeasured rebuilds
 * the labels through addHourLabels, which maps minutes since bedtime linearly onto that height.
 * The view stays hidden from start until createGraph is called.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.sleep.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.DateHelpers;

import io.explod.android.app.view.group.EasyRelativeLayout;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Draws a sleep graph with hour labels alongside the sleep category bars.
 */
public class SleepGraphView extends EasyRelativeLayout implements SleepGraphBarsView2.GraphHeightListener {

    /**
     * If the time is within this many minutes of the bed time or wake time, don't add a
     * label for it.
     */
    private static final int SKIP_TIME_MINUTES = 29;

    private TextView header, footer;
    private ViewGroup times;
    private SleepGraphBarsView2 bars;
    private Sleep mSleep;
    /**
     * Height the current labels were built for; 0 forces a rebuild on the next reported height.
     */
    private int mGraphHeight;

    public SleepGraphView(Context context) {
        super(context);
    }

    public SleepGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SleepGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_sleep_graph;
    }

    @Override
    public void setFonts(Context context) {
        // no fonts
    }

    @Override
    public void start(Context context) {
        super.start(context);
        header = (TextView) findViewById(R.id.text_header);
        footer = (TextView) findViewById(R.id.text_footer);
        times = (ViewGroup) findViewById(R.id.vg_times);
        bars = (SleepGraphBarsView2) findViewById(R.id.graph_bars);
        // Keeps the graph hidden until createGraph has data to show.
        setVisibility(View.GONE);
    }

    public void hideGraph() {
        setVisibility(View.GONE);
    }

    public void createGraph(Sleep sleep, int[] sleepCategories) {
        // mSleep must be set before bars.setData, because the height callback reads it to place
        // the labels.
        this.mSleep = sleep;
        // Clearing the stored height makes the next measured height rebuild the labels even when
        // it equals the previous graph's height.
        this.mGraphHeight = 0;
        times.removeAllViews();
        setVisibility(View.VISIBLE);
        header.setText(DateHelpers.formatTime12or24(sleep.getStart(), getContext()));
        footer.setText(DateHelpers.formatTime12or24(sleep.getEnd(), getContext()));
        // Without categories the bars get no new data and are hidden.
        if (sleepCategories != null && sleepCategories.length != 0) {
            bars.setVisibility(View.VISIBLE);
            bars.setData(sleepCategories, this);
        } else {
            bars.setVisibility(View.INVISIBLE);
        }
    }

    public void addHourLabels(Sleep sleep, int height) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DateTime start = sleep.getStart();
        DateTime end = sleep.getEnd();
        // Pixels for one hour of sleep. For 23:20 to 07:20 (480 minutes) at 480 px this is 60 *
        // 480 / 480 = 60.
        final float pixelsPerMinute = 60.f * height / Minutes.minutesBetween(start, end).getMinutes();
        // Minutes up to the next top of the hour. 23:20 gives 40, so the first label is 00:00 and
        // top = 40 * 60 / 60 = 40 px.
        int minsTillNextHour = Minutes.minutesBetween(start, start.plusHours(1).withMinuteOfHour(0)).getMinutes();
        float top = minsTillNextHour * pixelsPerMinute / 60.f;
        boolean set = false;
        // Add a label for each full hour between `start` and `end`
        for (DateTime dt = new DateTime(start).plusMinutes(minsTillNextHour); dt.isBefore(end); dt = dt.plusHours(1)) {

            TextView label = (TextView) inflater.inflate(R.layout.view_sleep_graph_time, this, false);
            label.setText(DateHelpers.formatTime12or24(dt, getContext()));
            if (!set) {
                // Adjust the offset so that we can center the label
                top += label.getPaint().getFontMetrics().top / 2;
                set = true;
            }
            // Don't put the label if it's close to bedtime or waketime
            if (Minutes.minutesBetween(start, dt).getMinutes() > SKIP_TIME_MINUTES && Minutes.minutesBetween(dt, end).getMinutes() > SKIP_TIME_MINUTES) {
                label.setY(top);
                times.addView(label);
            }
            // Each full hour moves the next label down by one hour's worth of pixels.
            top += pixelsPerMinute;
        }
    }

    @Override
    public void onGraphHeightMeasured(int graphHeight) {
        // The bars call this on every measure pass, so the labels are cleared and rebuilt only
        // when a new positive height arrives.
        if (graphHeight > 0 && graphHeight != mGraphHeight) {
            mGraphHeight = graphHeight;
            times.removeAllViews();
            addHourLabels(mSleep, graphHeight);
        }
    }
}
