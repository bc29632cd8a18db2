/*
 * Shows the day's activity score against a goal and, on touch, switches to one of three other
 * panels: a recommendation with up to two suggested workouts, a well-done message or a
 * goal-achieved message. start must run first because it looks up the child views the other
 * methods use. setActivityData computes the goal, the points left and the percentage, fills the
 * texts and suggestions, and marks the data as loaded. After that, each touch calls toggleView,
 * which picks a panel from the points left and the share of the day remaining; showView keeps one
 * panel visible and records it in currentView.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.activity.data;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.views.ActivitySuggestionView;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySuggestion;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import io.explod.android.app.view.group.EasyRelativeLayout;

import java.util.List;

public class ActivityDashboardDailyDataView extends EasyRelativeLayout {

    private static String TAG = ActivityDashboardDailyDataView.class.getSimpleName();

    /**
     * A single span object, reused for the gray part of every score string.
     */
    private static final ForegroundColorSpan SPAN_LIGHT_GRAY = new ForegroundColorSpan(0xffc3c2c2);

    /**
     * Rounded goal minus score, which is zero or below once the goal is met; for example, 1000
     * minus 1020 gives -20.
     */
    private int remainingPoints;
    private float percentDayRemaining;

    private Context context;

    private TextView midPercent;
    private TextView bottomActivityScore;
    /**
     * Stays false until the first setActivityData call, so touches before then change nothing.
     */
    private boolean dataLoaded = false;

    private View mGoalAchievedView;
    private View mRecommendationView;
    private View mOverallPercentageView;
    private View mWellDoneView;

    /**
     * Daily goal; while it is zero or below, toggling does nothing and the percentage stays 0.
     */
    private float goal;

    private enum ViewState {
        MAIN_VIEW, RECOMMENDATION_VIEW, WELL_DONE_VIEW, GOAL_ACHIEVED_VIEW
    }

    /**
     * Panel now showing; it is changed only through showView.
     */
    private ViewState currentView;

    public ActivityDashboardDailyDataView(Context context) {
        super(context);
    }

    public ActivityDashboardDailyDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityDashboardDailyDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        this.context = context;
        mGoalAchievedView = findViewById(R.id.goalAchievedView);
        mRecommendationView = findViewById(R.id.recommendationView);
        mOverallPercentageView = findViewById(R.id.overallPercentageView);
        mWellDoneView = findViewById(R.id.wellDoneView);
        midPercent = (TextView) findViewById(R.id.stv_percentage_value);
        bottomActivityScore = (TextView) findViewById(R.id.tv_score_value);
        // Set without calling showView, so panel visibility stays as the layout defines it until
        // the first showView.
        currentView = ViewState.MAIN_VIEW;
        // The listener does not check the touch action and returns false, so the touch is not
        // consumed and toggleView runs for every motion event passed to it, not only for a tap.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                toggleView();
                return false;
            }
        });
    }

    /**
     * From the main view, the panel depends on the points left. One or fewer shows goal achieved.
     * Fewer than 750 times the remaining-day value shows well done; with 0.5 left, 374 points
     * qualifies and 375 does not. Anything else shows the recommendation. Any other panel goes
     * back to the main one.
     */
    private void toggleView() {
        if (dataLoaded && goal > 0) {
            switch (currentView) {
                case MAIN_VIEW:
                    if(remainingPoints <= 1){
                        showView(ViewState.GOAL_ACHIEVED_VIEW);
                    }else if ( remainingPoints < percentDayRemaining * 750){
                        showView(ViewState.WELL_DONE_VIEW);
                    }else{
                        showView(ViewState.RECOMMENDATION_VIEW);
                    }
                    break;
                case RECOMMENDATION_VIEW:
                case WELL_DONE_VIEW:
                case GOAL_ACHIEVED_VIEW:
                    showView(ViewState.MAIN_VIEW);
                    break;
            }
        }
    }

    /**
     * Hides all four panels before showing one, so only the requested panel is visible whatever
     * was shown before.
     */
    private void showView(ViewState viewState) {
        mOverallPercentageView.setVisibility(GONE);
        mRecommendationView.setVisibility(GONE);
        mGoalAchievedView.setVisibility(GONE);
        mWellDoneView.setVisibility(GONE);
        switch (viewState) {
            case MAIN_VIEW:
                mOverallPercentageView.setVisibility(VISIBLE);
                break;
            case RECOMMENDATION_VIEW:
                mRecommendationView.setVisibility(VISIBLE);
                break;
            case WELL_DONE_VIEW:
                mWellDoneView.setVisibility(VISIBLE);
                break;
            case GOAL_ACHIEVED_VIEW:
                mGoalAchievedView.setVisibility(VISIBLE);
                break;
        }
        currentView = viewState;
    }

    /**
     * Fills only as many of the two suggestion slots as there are entries; with fewer than two, an
     * unfilled slot keeps whatever it showed before.
     */
    public void setActivitySuggestions(List<ActivitySuggestion> suggestions) {
        ActivitySuggestionView firstActivity = ((ActivitySuggestionView) this.findViewById(R.id.activity_dial_suggestion_one));
        ActivitySuggestionView secondActivity = ((ActivitySuggestionView) this.findViewById(R.id.activity_dial_suggestion_two));

        if (suggestions.size() > 0) {
            ActivitySuggestion suggestionOne = suggestions.get(0);
            firstActivity.setWorkoutType(suggestionOne.getActivity().getType());
            firstActivity.setTime(suggestionOne.getMinutesSuggested());
        }

        if (suggestions.size() > 1) {
            ActivitySuggestion suggestionTwo = suggestions.get(1);
            secondActivity.setWorkoutType(suggestionTwo.getActivity().getType());
            secondActivity.setTime(suggestionTwo.getMinutesSuggested());
        }
    }

    @Override
    public void setFonts(Context context) {
        // get the fonts to set
        Typeface fontBold = JaybirdFonts.getFontBold(context);
        Typeface fontThin = JaybirdFonts.getFontThin(context);
        Typeface fontNormal = JaybirdFonts.getFontNormal(context);

        // set the fonts
        ((TextView) this.findViewById(R.id.text_percentage)).setTypeface(fontBold);
        this.bottomActivityScore.setTypeface(fontNormal);
        ((TextView) this.findViewById(R.id.goal_today)).setTypeface(fontBold);
        ((TextView) this.findViewById(R.id.wellDoneHeader)).setTypeface(fontBold);
        ((TextView) this.findViewById(R.id.wellDoneBody)).setTypeface(fontBold);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_activity_dashboard_daily_data;
    }

    public void setActivityData(ActivitySummary activitySummary, ActivityGoalRecommendation activityGoalRecommendation, List<ActivitySuggestion> suggestions,
                                float remainingPercentOfDay, User user) {

        // get the total score
        int score = 0;
        // A null summary counts as a score of 0.
        if (activitySummary != null) {
            score = activitySummary.getTotalScore();
        }

        // calc the goal
        goal = activityGoalRecommendation != null ? activityGoalRecommendation.getCurrentActivityGoal() : Math.round(user.getInitialGoal());

        // store points left
        remainingPoints = Math.round(goal) - score ;

        // set other vars
        percentDayRemaining = remainingPercentOfDay;
        // Stays 0 when the goal is 0 or less instead of dividing by it; otherwise it is truncated
        // to a whole number, so 420 of 1000 shows 42 and 999 of 1000 shows 99.
        float percentage = 0;
        if(goal > 0){
            percentage = (float) score / goal * 100;
        }

        midPercent.setText(String.valueOf((int) percentage));
        setScoreString(score, Math.round(goal));
        setActivitySuggestions(suggestions);
        // Only a reached or passed goal switches to the goal-achieved view automatically; an
        // unmet goal returns that view to the main view. The touch path uses the looser
        // threshold of one point or fewer.
        if (remainingPoints <= 0 && goal > 0) {
            showView(ViewState.GOAL_ACHIEVED_VIEW);
        } else if (currentView == ViewState.GOAL_ACHIEVED_VIEW) {
            showView(ViewState.MAIN_VIEW);
        }
        // Set after every field above is filled; once true, it stays true for later calls.
        dataLoaded = true;
    }

    /**
     * Builds score, slash and goal, then grays everything from the slash onward; for example,
     * score 420 and goal 1000 give "420/1000" with the span covering indexes 3 to 8, which is
     * "/1000".
     */
    private void setScoreString(int score, int goal) {
        final String middle = "/";
        String goalStr = middle + goal;
        String scoreStr = score + "";
        String outputStr = scoreStr + goalStr;
        Spannable marketText = new SpannableString(outputStr);
        int rangeStart = scoreStr.length();
        int rangeEnd = outputStr.length();
        marketText.setSpan(SPAN_LIGHT_GRAY, rangeStart, rangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.bottomActivityScore.setText(marketText);
    }
}
