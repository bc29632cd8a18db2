/*
 * Base screen for one page of activity history. It inflates a shared layout with a chart
 * container, two selection spinners, a center message and a six-cell summary grid, and offers
 * setters that subclasses call to fill them. Visibility changes reach it through
 * setUserVisibleHint and are passed to the abstract visible and not-visible hooks; spinner picks
 * are passed to the abstract selection hooks. Every view field is assigned in onCreateView, so the
 * setters depend on that having run first. setSummary turns a Summary into header and cell text
 * using the shared time and percent formatters.
 */
package com.quarinia.reign.activity.history;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.DistanceHelper;
import com.quarinia.reign.helpers.NetworkHelper;
import com.quarinia.reign.models.history.Summary;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public abstract class HistoryFragment extends Fragment {

    public static final String TAG = HistoryFragment.class.getSimpleName();
    public static final int CHART_MAX_ALPHA = 255;
    public static final int CHART_ANIMATION_TIME = 1000;

    /**
     * Application context taken in onCreateView and used for the spinner adapters, the network
     * check and string lookups, so it is not tied to the hosting activity's lifetime.
     */
    protected Context mContext;
    /**
     * Prints a Period as hours then minutes, each followed by its suffix; a duration of 5400
     * seconds becomes a 5,400,000 ms Period and prints as "1h 30m".
     */
    public static final PeriodFormatter SUMMARY_TIME_FORMATTER = new PeriodFormatterBuilder()
            .appendHours()
            .appendSuffix("h ")
            .appendMinutes()
            .appendSuffix("m").toFormatter();
    /**
     * Size of the summary grid; the cell indices passed to setCellHeader and setCellBody must stay
     * from 0 to 5.
     */
    private static final int NUMBER_OF_SUMMARY_CELLS = 6;
    /**
     * Shared percent formatter; onCreateView limits it to whole percents before any summary is
     * shown.
     */
    protected NumberFormat mSummaryPercentFormatter = NumberFormat.getPercentInstance();
    protected HistoryHelper mHistoryHelper = new HistoryHelper();
    /**
     * Last value passed to setUserVisibleHint; subclasses read it to decide whether to draw.
     */
    protected boolean mVisible = false;
    private View mView;
    private FrameLayout mChartContainer;
    private Spinner mSpinnerPrimary;
    private Spinner mSpinnerSecondary;
    private SpinnerAdapter mSpinnerPrimaryAdapter;
    private SpinnerAdapter mSpinnerSecondaryAdapter;
    private TextView mCenterText;
    private TextView mSecondaryAxisLabel;
    private TextView mSummaryHeader;
    /**
     * Index i holds the header view of summary cell i and the matching mCellBodies entry holds its
     * body; both are filled in onCreateView.
     */
    private TextView[] mCellHeaders = new TextView[NUMBER_OF_SUMMARY_CELLS];
    private TextView[] mCellBodies = new TextView[NUMBER_OF_SUMMARY_CELLS];
    private DistanceHelper mDistanceHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mContext = getActivity().getApplicationContext();

        // Inflated without attaching; the framework adds the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.fragment_history_view, container, false);

        mChartContainer = (FrameLayout) mView.findViewById(R.id.history_chart_container);

        mSpinnerPrimary = (Spinner) mView.findViewById(R.id.history_spinner_primary);
        mSpinnerSecondary = (Spinner) mView.findViewById(R.id.history_spinner_secondary);
        mCenterText = (TextView) mView.findViewById(R.id.history_center_text);
        mSecondaryAxisLabel = (TextView) mView.findViewById(R.id.history_axis_label_secondary);
        // Both spinners stay hidden until setPrimarySpinnerChoices or setSecondarySpinnerChoices
        // gives them items and makes them visible.
        mSpinnerPrimary.setVisibility(View.INVISIBLE);
        mSpinnerSecondary.setVisibility(View.INVISIBLE);

        mSummaryHeader = (TextView) mView.findViewById(R.id.history_summary_header);

        // The six cells are looked up by fixed ids, so the layout must define all twelve header
        // and body views.
        mCellHeaders[0] = (TextView) mView.findViewById(R.id.history_cell_0_header);
        mCellBodies[0] = (TextView) mView.findViewById(R.id.history_cell_0_body);
        mCellHeaders[1] = (TextView) mView.findViewById(R.id.history_cell_1_header);
        mCellBodies[1] = (TextView) mView.findViewById(R.id.history_cell_1_body);
        mCellHeaders[2] = (TextView) mView.findViewById(R.id.history_cell_2_header);
        mCellBodies[2] = (TextView) mView.findViewById(R.id.history_cell_2_body);
        mCellHeaders[3] = (TextView) mView.findViewById(R.id.history_cell_3_header);
        mCellBodies[3] = (TextView) mView.findViewById(R.id.history_cell_3_body);
        mCellHeaders[4] = (TextView) mView.findViewById(R.id.history_cell_4_header);
        mCellBodies[4] = (TextView) mView.findViewById(R.id.history_cell_4_body);
        mCellHeaders[5] = (TextView) mView.findViewById(R.id.history_cell_5_header);
        mCellBodies[5] = (TextView) mView.findViewById(R.id.history_cell_5_body);

        // Percent values print as whole numbers, so 0.254 formats as 25%.
        mSummaryPercentFormatter.setMaximumFractionDigits(0);

        mDistanceHelper = new DistanceHelper();

        return mView;
    }

    protected abstract void onFragmentVisible();

    protected abstract void onFragmentNotVisible();

    protected abstract void onPrimarySpinnerSelected(ActivityType activityType);

    protected abstract void onSecondarySpinnerSelected(HistorySecondarySpinnerType type);

    /**
     * The pager calls this when its page becomes current or stops being current. The flag is
     * stored before the hook runs, so the subclass sees the new value. This can arrive before
     * onCreateView, so the hooks must cope with views and data not yet set up.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        mVisible = isVisibleToUser;

        if (mVisible) {
            onFragmentVisible();
        } else {
            onFragmentNotVisible();
        }
    }

    /**
     * Takes the loading indicator out of the layout entirely; nothing in this class shows it
     * again.
     */
    public void hideLoadingDialog() {
        mView.findViewById(R.id.history_loading).setVisibility(View.GONE);
    }

    /**
     * Calls {@link HistoryFragment#setPrimarySpinnerChoices(List, boolean)} with {@code hideChartIcon} set to
     * {@code false}. The bar chart icon will be used.
     *
     * @param activityTypes the activity types to choose from
     */
    public void setPrimarySpinnerChoices(final List<ActivityType> activityTypes) {
        setPrimarySpinnerChoices(activityTypes, false);
    }

    /**
     * Given a list of activity types, sets the spinner choices. An icon can be displayed on the
     * bar chart view using {@code hideChartIcon}.
     *
     * @param activityTypes the activity types to choose from
     * @param hideChartIcon whether or not to hide the bar chart icon
     */
    public void setPrimarySpinnerChoices(final List<ActivityType> activityTypes, boolean hideChartIcon) {

        // Stays null when the icon is hidden, and that null is what the adapter receives as its
        // icon.
        Integer barIcon;
        if (hideChartIcon) {
            barIcon = null;
        } else {
            barIcon = R.drawable.jaybird_icon_bar_chart;
        }

        // A new adapter is built on each call, replacing any earlier choices.
        mSpinnerPrimaryAdapter = new HistorySpinnerAdapter<>(
                mContext, activityTypes, barIcon);
        mSpinnerPrimary.setAdapter(mSpinnerPrimaryAdapter);

        mSpinnerPrimary.setVisibility(View.VISIBLE);

        // The listener indexes the same list given to the adapter, so spinner position i maps to
        // activityTypes.get(i), and the list must not change afterwards. A Spinner reports its
        // initial selection once laid out, so the subclass gets a selection call soon after the
        // choices are set.
        mSpinnerPrimary.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onPrimarySpinnerSelected(activityTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void setSecondarySpinnerChoices() {

        // The choices follow the enum's declaration order, which lets the listener below turn a
        // position back into a value with values()[position].
        final List<HistorySecondarySpinnerType> choices = new ArrayList<>(
                Arrays.asList(HistorySecondarySpinnerType.values()));

        mSpinnerSecondaryAdapter = new HistorySpinnerAdapter<>(
                mContext, choices, R.drawable.jaybird_icon_line_chart);
        mSpinnerSecondary.setAdapter(mSpinnerSecondaryAdapter);

        mSpinnerSecondary.setVisibility(View.VISIBLE);

        mSpinnerSecondary.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onSecondarySpinnerSelected(HistorySecondarySpinnerType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * The network check takes precedence over the period: when offline, the network message shows
     * even for the yesterday period.
     */
    public void setNoDataText(boolean isYesterdayPeriod) {
        if (!NetworkHelper.isNetworkAvailable(mContext)) {
            mCenterText.setText(R.string.history_no_data_network);
        } else if (isYesterdayPeriod) {
            mCenterText.setText(R.string.history_no_data_yesterday_not_available_yet);
        } else {
            mCenterText.setText(R.string.history_no_data_for_period);
        }
    }

    public void clearNoDataText() {
        mCenterText.setText("");
    }

    /**
     * Adds the chart on top of whatever the container already holds, so callers clear it first
     * when redrawing. A chart that still has another parent makes addView throw, which is why
     * HistoryMonthFragment detaches it first. A null chart or container is ignored.
     */
    public void setChart(final Chart chart, boolean setBottomPadding) {
        if (mChartContainer != null && chart != null) {
            if (setBottomPadding) {
                // Shows the spacer under the chart; this class does not hide it again.
                View view = mView.findViewById(R.id.history_chart_padding);
                view.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "Adding chart: " + chart);
            mChartContainer.addView(chart);
        }
    }

    public void clearChart() {
        if (mChartContainer != null) {
            mChartContainer.removeAllViews();
        }
    }

    public void setSummaryHeader(final String headerText) {
        mSummaryHeader.setText(headerText);
    }

    /**
     * cellIndex must be from 0 to 5, or the array access throws; the same holds for setCellBody.
     */
    public void setCellHeader(int cellIndex, final String header) {
        mCellHeaders[cellIndex].setText(header);
    }

    public void setCellBody(int cellIndex, final String body) {
        mCellBodies[cellIndex].setText(body);
    }

    /**
     * Sets the summary data for the history fragment.
     *
     * @param summary summary data
     * @param type    the activity filter
     */
    protected void setSummary(Summary summary, ActivityType type, boolean isMonth) {
        // Month pages use the averages header array and other pages use the plain one. Both are
        // indexed by the activity type's value, so each array needs an entry for every type value.
        String[] summaryHeaders;
        if (isMonth) {
            summaryHeaders = getResources().getStringArray(R.array.history_summary_averages_headers);
        } else {
            summaryHeaders = getResources().getStringArray(R.array.history_summary_headers);
        }
        setSummaryHeader(summaryHeaders[type.getValue()].toUpperCase());

        // Any exception in this block, such as a missing activity entry for this type, is logged
        // and stops the filling. Cells set before the failure keep their new text, and the rest
        // keep whatever they showed before.
        try {
            // Cells 0 and 2 depend on the type: the total shows points against the goal and steps,
            // while any other type shows its points and duration.
            switch (type) {
                case TOTAL:
                    setCellHeader(0, getString(R.string.history_summary_points_achieved));
                    // Points are rounded before printing; for example, 1234.6 points with a goal
                    // of 1500 give "1235 / 1500".
                    setCellBody(0, String.valueOf(Math.round(summary.getActivities().get(type).getPoints()))
                            + " / " + summary.getActivityGoal());
                    setCellHeader(2, getString(R.string.history_summary_steps));
                    setCellBody(2, String.valueOf(Math.round(summary.getActivities().get(type).getSteps())));
                    break;
                default:
                    setCellHeader(0, getString(R.string.history_summary_points));
                    setCellBody(0, String.valueOf(Math.round(summary.getActivities().get(type).getPoints())));

                    // Duration is treated as seconds and Period takes milliseconds, hence the
                    // factor of 1000. This Period keeps only time fields, so a duration over a day
                    // shows as more than 24 hours.
                    Period period = new Period((long) (summary.getActivities().get(type).getDuration() * 1000));
                    setCellHeader(2, getString(R.string.history_summary_duration));
                    setCellBody(2, period.toString(SUMMARY_TIME_FORMATTER));
                    break;
            }

            // Cell 3 shows distance for the total and for runs, and for any other type shows that
            // type's share of total points.
            switch (type) {
                case TOTAL:
                case RUN:
                    // The unit comes from the current user on each call, so a changed preference
                    // shows on the next refresh.
                    boolean metric = JaybirdApplication.getCurrentUser().isMetric();
                    setCellHeader(3, getString(R.string.history_summary_distance));
                    String str = mDistanceHelper.getDistanceDisplayString(summary.getActivities().get(type).getDistance(), metric)
                            + " " + mContext.getString(DistanceHelper.getAbbreviatedUnitResId(metric));
                    setCellBody(3, str);
                    break;
                default:
                    // The zero-total guard makes an empty period show 0% instead of dividing by
                    // zero; 250 of 1000 total points gives 0.25, printed as 25%.
                    float percentOfTotal = summary.getActivities().get(ActivityType.TOTAL).getPoints() == 0 ? 0 :
                            summary.getActivities().get(type).getPoints() /
                            summary.getActivities().get(ActivityType.TOTAL).getPoints();
                    setCellHeader(3, getString(R.string.history_summary_percent_of_total));
                    setCellBody(3, mSummaryPercentFormatter.format(percentOfTotal));
                    break;
            }

            // Calories go in cell 1 for every type, rounded to a whole number.
            setCellHeader(1, getString(R.string.history_summary_calories));
            setCellBody(1, String.valueOf(Math.round(summary.getActivities().get(type).getCalories())));

            // sleep data is not specific to an activity type
            Period timeSlept;

            // Adds every sleep's duration, in seconds, into one Period. Without a sleep list, the
            // cell shows a zero-length Period.
            if (summary.getSleeps() != null) {

                float totalTimeSlept = 0;

                for (Sleep sleep : summary.getSleeps()) {
                    totalTimeSlept += sleep.getTotalSleepDuration();
                }

                timeSlept = new Period((long) (totalTimeSlept * 1000));
            } else {
                timeSlept = new Period(0);
            }

            // Cells 4 and 5 are filled the same way for every activity type.
            setCellHeader(4, getString(R.string.history_summary_time_slept));
            setCellBody(4, timeSlept.toString(SUMMARY_TIME_FORMATTER));

            setCellHeader(5, getString(R.string.history_summary_goscore));
            // A score of zero is treated as missing and shown with the na string instead of 0.
            setCellBody(5, summary.getGoZoneScore() != 0 ?
                    String.valueOf(summary.getGoZoneScore()) : mContext.getString(R.string.na));
        } catch (Exception e) {
            Log.w(TAG, "Missing summary data");
        }
    }

    public void showAxisLabels() {
        mView.findViewById(R.id.history_axis_labels).setVisibility(View.VISIBLE);
    }

    /**
     * Switches the secondary axis caption to match the selected line-chart series, and distance
     * follows the current user's unit. ACTIVITY_GOAL is the only enum value without a case, so it
     * falls to the points caption.
     */
    public void setSecondaryAxisLabel(final HistorySecondarySpinnerType type) {
        String labelText;
        switch (type) {
            case TIME_SLEPT:
                labelText = getString(R.string.history_axis_label_hours);
                break;
            case GO_ZONE_SCORE:
                labelText = getString(R.string.history_axis_label_go_zone);
                break;
            case TOTAL_STEPS:
                labelText = getString(R.string.history_axis_label_steps);
                break;
            case TOTAL_DISTANCE:
                if (JaybirdApplication.getCurrentUser().isMetric()) {
                    labelText = getString(R.string.history_axis_label_kilometers);
                } else {
                    labelText = getString(R.string.history_axis_label_miles);
                }
                break;
            case TOTAL_CALORIES:
                labelText = getString(R.string.history_axis_label_calories);
                break;
            default:
                labelText = getString(R.string.history_axis_label_points);
                break;
        }

        mSecondaryAxisLabel.setText(labelText);
    }
}
