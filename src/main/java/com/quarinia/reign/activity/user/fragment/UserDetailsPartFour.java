/*
 * Lets the user set a daily activity goal, starting from a base value and stepping it up, down or
 * back to that base. initGoals fills both goal fields, either from TorteVan using the setup
 * activity's user or, after setEditingGoal, from the last stored recommendation or the user's
 * initial goal. initView shows the value and wires three buttons that go through adjustGoal, which
 * also moves TorteVan's activity scale, then redraw the number and the three per-activity time
 * suggestions. saveUserData writes the adjusted value back to the User or to the stored
 * recommendation.
 */
package com.quarinia.reign.activity.user.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.activities.UserSetUpActivity;
import com.quarinia.reign.activity.user.views.ActivitySuggestionView;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.ActivitySuggestionGenerator;
import com.quarinia.reign.data.api.objects.Workout;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.enums.ActivityType;

import net.tortevan.TorteVan;

import org.joda.time.DateTime;

public class UserDetailsPartFour extends BaseUserDetailsFragment {

    private static final String TAG = UserDetailsPartFour.class.getSimpleName();
    /**
     * Argument key; when it is true, onCreateView computes the goal before building the view, so
     * the first value shown is already set. Without it, mAdjustedGoal stays 0 until
     * setUserVisibleHint runs initGoals.
     */
    public static final String EDIT_GOAL = "editing_goal";

    /**
     * Base goal from initGoals; Reset returns to it.
     */
    private double goal;
    /**
     * Goal after the user's steps; it is shown, fed to the suggestions and saved.
     */
    private double mAdjustedGoal;
    private TextView goalSuggestion;

    /**
     * Selects the branches in initGoals and saveUserData; only setEditingGoal sets it,
     * independently of the EDIT_GOAL argument.
     */
    private boolean isEditing = false;
    private User user;
    private ActivitySuggestionView mBikingSuggestion;
    private ActivitySuggestionView mRunningSuggestion;
    private ActivitySuggestionView mWalkingSuggestion;
    /**
     * Loaded only in the editing branch; when it is non-null, saveUserData updates it instead of
     * the user.
     */
    private ActivityGoalRecommendation activityGoalRecommendation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_details_part_four, container, false);

        if(getArguments() != null) {
            boolean editing = getArguments().getBoolean(EDIT_GOAL);

            if (editing) {
                initGoals();
            }
        }
        initView(v);
        return v;
    }

    /**
     * Picks the base goal. When not editing, TorteVan computes it from the setup user. When
     * editing, the order is: the stored recommendation, then the user's initial goal, then
     * TorteVan if that is 0. Any earlier +/- adjustment is discarded.
     */
    private void initGoals() {
        if(!isEditing) {
            // TorteVan is reset completely before initUser, so the new goal comes only from
            // this user, and the state is backed up afterwards.
            JaybirdApplication.getTorteVan().resetUser(TorteVan.resetTypes.All);
            Activity activity = getActivity();

            // If the host is not a UserSetUpActivity, user keeps its earlier value, and initUser
            // receives that.
            if (activity instanceof UserSetUpActivity) {
                user = ((UserSetUpActivity) activity).getCurrentUser();
            }

            goal = JaybirdApplication.getTorteVan().initUser(user);
            JaybirdApplication.backupTorteVan();
        } else {

            activityGoalRecommendation = DataServiceLayer.loadLastActivityGoalRecommendation(getActivity());

            if(activityGoalRecommendation != null) {
                goal = activityGoalRecommendation.getRecommendedActivityGoal();
            } else {
                // Needs the user passed to setEditingGoal; with a null user this call throws
                // NullPointerException.
                goal = user.getInitialGoal();

                if (goal == 0) {
                    goal = JaybirdApplication.getTorteVan().initUser(user);
                    JaybirdApplication.backupTorteVan();
                }
            }
        }

        mAdjustedGoal = goal;
    }

    private void initView(View view) {
        goalSuggestion = (TextView) view.findViewById(R.id.goal_points_suggestion);
        // The cast drops the fraction, so 90.91 shows as 90.
        goalSuggestion.setText(String.valueOf((int) mAdjustedGoal));

        mBikingSuggestion = (ActivitySuggestionView) view.findViewById(R.id.view_suggestion_one);

        mBikingSuggestion.setWorkoutType(Workout.Type.BIKING);

        mRunningSuggestion = (ActivitySuggestionView) view.findViewById(R.id.view_suggestion_two);
        mRunningSuggestion.setWorkoutType(Workout.Type.RUNNING);

        mWalkingSuggestion = (ActivitySuggestionView) view.findViewById(R.id.view_suggestion_three);
        mWalkingSuggestion.setWorkoutType(Workout.Type.WALKING);

        View lowerGoal = view.findViewById(R.id.button_lower_goal);
        lowerGoal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press steps from the current adjusted value, so presses compound; the text
                // and suggestions are then redrawn.
                mAdjustedGoal = adjustGoal(TorteVan.activityScoreDelta.Decrement);
                goalSuggestion.setText(String.valueOf((int) Math.round(mAdjustedGoal)));
                updateRecommendations();
            }
        });

        View increaseGoal = view.findViewById(R.id.button_increase_goal);
        increaseGoal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdjustedGoal = adjustGoal(TorteVan.activityScoreDelta.Increase);
                goalSuggestion.setText(String.valueOf((int) Math.round(mAdjustedGoal)));
                updateRecommendations();
            }
        });

        View resetGoal = view.findViewById(R.id.button_reset_goal);
        resetGoal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset goes back to the base from initGoals, however many steps were taken.
                mAdjustedGoal = adjustGoal(TorteVan.activityScoreDelta.Reset);
                goalSuggestion.setText(String.valueOf((int) Math.round(mAdjustedGoal)));
                updateRecommendations();
            }
        });

        // Fills the three suggestions once so they match the starting value before any button is
        // pressed.
        updateRecommendations();
    }

    private void updateRecommendations() {

        // A new generator is built with null on each call; the goal is truncated to int for each
        // activity, so 110.99 is passed as 110.
        ActivitySuggestionGenerator suggestionGenerator = new ActivitySuggestionGenerator(null);

        mBikingSuggestion.setTime(suggestionGenerator.getBaseSuggestionForActivity(ActivityType.CYCLE,
                (int) mAdjustedGoal));
        mRunningSuggestion.setTime(suggestionGenerator.getBaseSuggestionForActivity(ActivityType.RUN,
                (int) mAdjustedGoal));
        mWalkingSuggestion.setTime(suggestionGenerator.getBaseSuggestionForActivity(ActivityType.WALK,
                (int) mAdjustedGoal));
    }

    /**
     * TorteVan's scale is updated before the local value, keeping the two in step. Steps
     * compound: 100 up gives 110, and 110 down gives 110 - 9.999 = 100.001. 100 down gives 90.91.
     */
    public double adjustGoal(TorteVan.activityScoreDelta delta) {

        JaybirdApplication.getTorteVan().setActivityScale(delta);
        double fineAdjust;
        switch (delta) {
            case Reset:
                mAdjustedGoal = goal;
                break;
            case Increase:
                // The 10% is taken from the current value, not the base, so two increases from 100
                // give 110 and then 121.
                fineAdjust = (mAdjustedGoal * .1);
                mAdjustedGoal += fineAdjust;
                break;
            case Decrement:
                    /*
                    Decrement is a bit smaller than the increase so that one step down
                    roughly undoes one 10% step up.
                     */
                fineAdjust = (mAdjustedGoal * .0909);
                mAdjustedGoal -= fineAdjust;
                break;
            // Any other delta behaves like Reset.
            default:
                mAdjustedGoal = goal;
                break;
        }

        return mAdjustedGoal;
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public void saveUserData(User user) {
        // Setup flow: the adjusted value becomes the initial goal and the join date is set to now,
        // both on the User passed in rather than the field.
        if(!isEditing) {
            user.setInitialGoal(mAdjustedGoal);
            user.setJoinDate(new DateTime());
        } else if(activityGoalRecommendation != null) {

                // Stored as an int, which drops the fraction (100.001 becomes 100), and then
                // persisted through DataServiceLayer.
                activityGoalRecommendation.setRecommendedActivityGoal((int)mAdjustedGoal);
                DataServiceLayer.updateActivityGoalRecommendation(getActivity(), activityGoalRecommendation);
        } else {
            // When editing with no stored recommendation, the value goes to the user's initial
            // goal.
            user.setInitialGoal(mAdjustedGoal);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible is false until the view is attached, so goalSuggestion and the suggestion
        // views exist whenever this branch runs; calls made before onCreateView skip it.
        if(isVisible()) {
            // Recomputes the base every time the page becomes visible, which drops earlier steps
            // and, outside editing, resets TorteVan again.
            initGoals();
            Log.d(this.getClass().getSimpleName(), "Visible");
            updateRecommendations();
            goalSuggestion.setText(String.valueOf((int)Math.round(mAdjustedGoal)));
        }
    }

    /**
     * Must run before initGoals to take effect; the user given here supplies the fallback initial
     * goal.
     */
    public void setEditingGoal(User user) {
        isEditing = true;
        this.user = user;
    }
}
