/*
 * Shows a month calendar that colours each past day as achieved or missed, plus current and
 * longest streak counts, for the goal type picked in a spinner. The host activity must implement
 * OnFragmentInteractionListener. The fragment asks the host for data through onGoalSearch and
 * onGetStreaks, and gets the results back as AchievementsPayload events on the application bus,
 * which it joins while attached. Those events fill mGoals, mCurrentGoal and the two streak lists,
 * and the calendar decorators and streak texts read that shared state together with
 * mCurrentGoalSearchType. Loading starts when the page is visible with a listener set, and each
 * month swipe fetches the shown month unless its first and last days are already held.
 */
package com.quarinia.reign.activity.achievements;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.models.achievements.Goal;
import com.quarinia.reign.payloads.AchievementsPayload;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Must be attached to a context implementing OnFragmentInteractionListener, otherwise onAttach
 * throws.
 */
public class GoalsFragment extends Fragment {
    private static final String TAG = GoalsFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    private MaterialCalendarView mCalendarView;
    private Spinner mSpinner;
    private TextView mStreakCurrent;
    private TextView mStreakLongest;

    /**
     * Goals loaded so far across every fetched month, merged by addGoals; while it is empty,
     * setUserVisibleHint triggers the initial six-month fetch.
     */
    private List<Goal> mGoals = new ArrayList<>();
    /**
     * Today's goal, read by the decorators for today's cell and by both streak counts; it is a
     * blank Goal until a CURRENT_GOAL payload replaces it.
     */
    private Goal mCurrentGoal = new Goal();
    /**
     * Days of the longest and current streaks, each taken from the first list of its streak
     * payload.
     */
    private List<Goal> mLongestStreak = new ArrayList<>();
    private List<Goal> mCurrentStreak = new ArrayList<>();
    /**
     * Decides how a day counts as achieved: DAILY_GOAL uses the goal's own flag, and any other
     * type is parsed from its string form as a minimum total score.
     */
    private AchievementsActivity.GoalSearchType mCurrentGoalSearchType = AchievementsActivity.GoalSearchType.DAILY_GOAL;

    /**
     * Package-private; looked up from the application on attach and detach rather than passed in.
     */
    Bus mBus;

    public static GoalsFragment newInstance() {
        GoalsFragment fragment = new GoalsFragment();

        return fragment;
    }

    public GoalsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goals, container, false);

        mSpinner = (Spinner) view.findViewById(R.id.goals_spinner);
        // Labels come from one array while onItemSelected maps the same position into a parallel
        // values array, so both arrays must have the same order and length.
        GoalsSpinnerAdapter<String> adapter = new GoalsSpinnerAdapter<>(getContext(), R.layout.achievement_spinner_item, Arrays.asList(getResources().getStringArray(R.array.achievements_goals_spinner_array)));
        adapter.setDropDownViewResource(R.layout.achievement_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] searchValues = getResources().getStringArray(R.array.achievements_goals_spinner_values);
                // The selected type is stored before streaks are requested, so the streak counts
                // and decorators use it once the answering payloads arrive and redraw.
                mCurrentGoalSearchType = AchievementsActivity.GoalSearchType.getTypeFromName(searchValues[position]);
                mListener.onGetStreaks(mCurrentGoalSearchType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mCalendarView = (MaterialCalendarView) view.findViewById(R.id.goals_calendar);
        CalendarAchievedDecorator achievedDecorator = new CalendarAchievedDecorator();
        CalendarMissedDecorator missedDecorator = new CalendarMissedDecorator();
        // The two decorators return opposite answers for every day up to today, so each such day
        // gets exactly one of the two backgrounds; later days get neither.
        mCalendarView.addDecorator(achievedDecorator);
        mCalendarView.addDecorator(missedDecorator);
        // Days are display-only; tapping them selects nothing.
        mCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE);
        mCalendarView.state().edit().setMinimumDate(CalendarDay.from(2015, 0, 1)).commit();
        Calendar cal = Calendar.getInstance();
        // Moves to the last day of the current month, so the user can scroll to the end of this
        // month but not into later months.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        mCalendarView.state().edit().setMaximumDate(cal).commit();
        mCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Fetches the newly shown month unless its first and last days are already loaded.
                loadGoals();
            }
        });

        mStreakCurrent = (TextView) view.findViewById(R.id.streak_current_days);
        mStreakLongest = (TextView) view.findViewById(R.id.streak_longest_days);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Joins the bus only when the host qualifies; any other host fails at once with a
        // RuntimeException.
        if ( context instanceof OnFragmentInteractionListener){
            mListener = (OnFragmentInteractionListener) context;
            mBus = JaybirdApplication.getBus();
            mBus.register(this);
            // The pager may show this page before adding it: the first load waits for the listener.
            setUserVisibleHint(getUserVisibleHint());
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, setUserVisibleHint skips loading while detached;
        // unregistering stops payloads from reaching this fragment.
        mListener = null;
        mBus = JaybirdApplication.getBus();
        mBus.unregister(this);
    }

    /**
     * Both calls return nothing; their results reach the fragment only as AchievementsPayload
     * events handled by getAchievementPayload.
     */
    public interface OnFragmentInteractionListener {
        void onGetStreaks(AchievementsActivity.GoalSearchType type);
        void onGoalSearch(DateTime startDate, DateTime endDate);
    }

    private class CalendarAchievedDecorator implements DayViewDecorator {

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Future days are never marked.
            if (day.isAfter(CalendarDay.today())) {
                return false;
            }

            // Past days are looked up in mGoals, while today is judged from mCurrentGoal, which
            // the CURRENT_GOAL payload supplies apart from the loaded history.
            if (!isSameDate(day, new LocalDate())) {
                for (int i = 0; i < mGoals.size(); i++) {
                    if (isSameDate(day, mGoals.get(i).getDate())) {
                        if (mCurrentGoalSearchType == AchievementsActivity.GoalSearchType.DAILY_GOAL) {
                            return mGoals.get(i).didAchieveGoal();
                        }
                        // For a non-daily type the type's string form must parse as an int; the
                        // day counts as achieved when its total score reaches that value, e.g. a
                        // threshold of 3 with a score of 3 passes.
                        return mGoals.get(i).getTotalScore() >= Integer.parseInt(mCurrentGoalSearchType.toString());
                    }
                }
                return false;
            } else {
                if (mCurrentGoalSearchType == AchievementsActivity.GoalSearchType.DAILY_GOAL) {
                    return mCurrentGoal.didAchieveGoal();
                }
                return mCurrentGoal.getTotalScore() >= Integer.parseInt(mCurrentGoalSearchType.toString());
            }
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_calendar_achieved));
        }
    }

    private class CalendarMissedDecorator implements DayViewDecorator {

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            if (day.isAfter(CalendarDay.today())) {
                return false;
            }

            if (!isSameDate(day, new LocalDate())) {
                for (int i = 0; i < mGoals.size(); i++) {
                    if (isSameDate(day, mGoals.get(i).getDate())) {
                        if (mCurrentGoalSearchType == AchievementsActivity.GoalSearchType.DAILY_GOAL) {
                            return !mGoals.get(i).didAchieveGoal();
                        }
                        return mGoals.get(i).getTotalScore() < Integer.parseInt(mCurrentGoalSearchType.toString());
                    }
                }
                // A past day with no loaded goal is drawn as missed, matching the achieved
                // decorator's false for it.
                return true;
            } else {
                if (mCurrentGoalSearchType == AchievementsActivity.GoalSearchType.DAILY_GOAL) {
                    return !mCurrentGoal.didAchieveGoal();
                }
                return mCurrentGoal.getTotalScore() < Integer.parseInt(mCurrentGoalSearchType.toString());
            }
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_calendar_missed));
        }
    }

    /**
     * Compares calendar dates only. CalendarDay months are zero-based, hence the +1 to Joda's
     * one-based month, so month index 2 becomes month 3. Both sides are printed as yyyy-MM-dd, so
     * the time of day is dropped.
     */
    private boolean isSameDate(CalendarDay day, LocalDate date) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime startDate = new DateTime().withDate(day.getYear(), day.getMonth() + 1, day.getDay());
        return dateTimeFormatter.print(startDate).equalsIgnoreCase(dateTimeFormatter.print(date));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Loads only on a visible call with a listener attached while nothing is loaded yet; later
        // visits reuse mGoals.
        if (isVisibleToUser && mListener != null) {
            if (mGoals.size() == 0) {
                DateTime endDate = new DateTime();
                // The first window is the six months up to now, and streaks start as DAILY_GOAL to
                // match the default mCurrentGoalSearchType.
                DateTime startDate = endDate.minusMonths(6);
                mListener.onGoalSearch(startDate, endDate);
                mListener.onGetStreaks(AchievementsActivity.GoalSearchType.DAILY_GOAL);
            }
        }
    }

    private void loadGoals() {
        CalendarDay day = mCalendarView.getCurrentDate();
        // Start is the first day of the shown month at midnight and end is its last day, e.g. a
        // 30-day month spans day 1 to day 30; for the current month, end is clipped to the start
        // of today.
        DateTime startDate = new DateTime().withDate(day.getYear(), day.getMonth() + 1, 1).withTimeAtStartOfDay();
        DateTime endDate = startDate.plusMonths(1).minusDays(1);

        if (endDate.isAfter(new DateTime())) {
            endDate = new DateTime().withTimeAtStartOfDay();
        }

        // The month is fetched again unless goals for both its first and last day are present,
        // checked against Goals built from just those dates.
        if (!mGoals.contains(new Goal(startDate.toLocalDate())) || !mGoals.contains(new Goal(endDate.toLocalDate()))) {
            mListener.onGoalSearch(startDate, endDate);
        }
    }

    private class GoalsSpinnerAdapter<T> extends ArrayAdapter<T> {

        public GoalsSpinnerAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the closed spinner's text is recoloured; dropdown rows use the dropdown layout
            // unchanged.
            View view = super.getView(position, convertView, parent);
            ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.md_red_500));
            return view;
        }
    }

    private void updateCurrentStreak() {
        int currentStreak = 0;
        if (mCurrentStreak.size() > 0 && mCurrentStreak.size() > 0) {
            // The streak counts only if it reaches yesterday, and today's goal is then added when
            // met. E.g. a 4-day streak through yesterday plus today's goal met shows 5; a streak
            // ending earlier shows 0, or 1 if today is met.
            if (mCurrentStreak.contains(new Goal(new LocalDate().minusDays(1)))) {
                currentStreak = mCurrentStreak.size();
            }

            if (mCurrentGoalSearchType == AchievementsActivity.GoalSearchType.DAILY_GOAL) {
                if (mCurrentGoal.didAchieveGoal()) {
                    currentStreak++;
                }
            } else if (mCurrentGoal.getTotalScore() >= Integer.parseInt(mCurrentGoalSearchType.toString())) {
                currentStreak++;
            }
        }
        mStreakCurrent.setText(getString(R.string.achievements_days, currentStreak));
    }

    private void updateLongestStreak() {
        int longestStreak = 0;
        if (mLongestStreak.size() > 0) {
            longestStreak = mLongestStreak.size();

            // Today extends the longest streak only when that streak runs through yesterday, e.g.
            // 7 days through yesterday with today met shows 8; otherwise its size is shown as is.
            if (mLongestStreak.contains(new Goal(new LocalDate().minusDays(1)))) {
                if (mCurrentGoalSearchType == AchievementsActivity.GoalSearchType.DAILY_GOAL) {
                    if (mCurrentGoal.didAchieveGoal()) {
                        longestStreak++;
                    }
                } else if (mCurrentGoal.getTotalScore() >= Integer.parseInt(mCurrentGoalSearchType.toString())) {
                    longestStreak++;
                }
            }
        }
        mStreakLongest.setText(getString(R.string.achievements_days, longestStreak));
    }

    @Subscribe
    public void getAchievementPayload(final AchievementsPayload payload) {
        // Otto delivers on the posting thread, so handling moves to the UI thread before it
        // touches views and the lists the decorators read.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (payload.getPayloadType() == AchievementsPayload.PayloadType.DAILY_GOALS) {
                    // Goals merge into the cache, then the decorators are re-evaluated because
                    // they read mGoals.
                    addGoals(payload.getGoals());
                    mCalendarView.invalidateDecorators();
                } else if (payload.getPayloadType() == AchievementsPayload.PayloadType.CURRENT_STREAK){
                    if (payload.getStreaks().size() > 0) {
                        // Only the first streak list in the payload is used; a payload with none
                        // resets the streak to empty.
                        mCurrentStreak = payload.getStreaks().get(0);
                    } else {
                        mCurrentStreak = new ArrayList<>();
                    }
                    updateCurrentStreak();
                    mCalendarView.invalidateDecorators();
                } else if (payload.getPayloadType() == AchievementsPayload.PayloadType.LONGEST_STREAK) {
                    if (payload.getStreaks().size() > 0) {
                        mLongestStreak = payload.getStreaks().get(0);
                    } else {
                        mLongestStreak = new ArrayList<>();
                    }
                    // Decorators do not read the longest streak, so no calendar redraw follows
                    // here.
                    updateLongestStreak();
                } else if (payload.getPayloadType() == AchievementsPayload.PayloadType.CURRENT_GOAL) {
                    updateCurrentGoal(payload.getCurrentGoal());
                    // Today's goal feeds into both streak counts and today's mark, so they are
                    // recomputed.
                    updateCurrentStreak();
                    updateLongestStreak();
                    mCalendarView.invalidateDecorators();
                }
            }
        });
    }

    private void addGoals(List<Goal> goals) {
        for (int i = 0; i < goals.size(); i++) {
            Goal goal = goals.get(i);
            // An existing entry equal to an incoming goal is replaced in place, so refreshed data
            // wins and no duplicates build up; new goals are appended in arrival order.
            if (!mGoals.contains(goal)) {
                mGoals.add(goal);
            } else {
                int index = mGoals.indexOf(goal);
                mGoals.set(index, goal);
            }
        }
    }

    private void updateCurrentGoal(Goal currentGoal) {
        // Replaced wholesale; the payload handler recomputes both streaks and redraws afterwards.
        mCurrentGoal = currentGoal;
    }
}
