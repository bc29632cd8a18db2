package com.quarinia.reign.data.analysis;

import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.Moment;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.enums.MomentType;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ActivityTimelineAnalyzer {

    public static final String TAG = ActivityTimelineAnalyzer.class.getSimpleName();

    /**
     * Bit tested in each epoch's flags to detect non-use. Charging is detected with
     * ERA_FLAG_CHARGING instead.
     */
    public static final int NON_USE_FLAG = 4;

    // A moment must be longer than this duration.
    public static final int MINIMUM_MOMENT_DURATION_SECONDS = 300;

    public static final int NO_MOMENT_FOUND = -1;

    // Length of the rolling average window, in minutes.
    public static final int LOOKAHEAD_MINUTES_FOR_MOMENTS = 10;

    // A moment begins when the rolling average per epoch reaches this value.
    public static final float THRESHOLD_PERCENT = .4f;

    // Epochs are ten seconds long.
    public static final int EPOCHS_PER_MINUTE = 6;

    // Lookahead for determining what is included in a moment.
    public static final int EPOCHS_PER_ROLLING_AVERAGE = (EPOCHS_PER_MINUTE * LOOKAHEAD_MINUTES_FOR_MOMENTS);

    // Minimum amount of charging epochs required to qualify as a moment.
    public static final int MINIMUM_EPOCHS_FOR_CHARGING = Math.round(60.0f);

    // Minimum amount of non-use epochs required to qualify as a moment.
    public static final int MINIMUM_EPOCHS_FOR_NON_USE = Math.round(180.0f); // 30 minutes

    /*
        Identifies specific influential points on the timeline:
        1. Active Session (Workout/Sport) - Reaching a points threshold for a period of time
        2. Sleep Session - see sleep analyzer
        3. Charging Session - any period of time where charging is detected
        4. Non-use period - any period of time where the device is not worn
        5. Inactive Session - any period of time not covered by the moments above
     */

    public List<Moment> findMoments(List<Progress> progressPoints, DateTime viewingFrom) {
        // Active, sleep, charging and non-use moments are found independently and may overlap. The
        // list is grouped by kind, not sorted by time.
        List<Moment> moments = new ArrayList<>();

        List<Moment> activityMoments = findActiveMoments(progressPoints);
        List<Moment> sleepMoments = findSleepMoments(progressPoints);
        List<Moment> chargingMoments = findChargingMoments(progressPoints);
        List<Moment> nonUseMoments = findNonUseMoments(progressPoints);
        moments.addAll(activityMoments);
        moments.addAll(sleepMoments);
        moments.addAll(chargingMoments);
        moments.addAll(nonUseMoments);

        // We must pass in all of the moments found previously, as well
        // as the viewing period, so we don't attempt to find moments that have already
        // been generated, and don't generate moments before the viewing period.
        List<Moment> inactiveMoments = findInactiveMoments(moments, progressPoints, viewingFrom);
        moments.addAll(inactiveMoments);

        return moments;
    }

    /**
     * Repeats the cycle of finding a start, finding an end, then trimming the search list, until
     * no start or end is found. No start is found unless more than 60 points remain.
     */
    public List<Moment> findActiveMoments(List<Progress> progressPoints) {
        List<Moment> moments = new ArrayList<>();
        boolean analyzingDataComplete = false;
        List<Progress> progressPointsToSearch = progressPoints;
        ActivityAnalyzer analyzer = new ActivityAnalyzer();

        while(!analyzingDataComplete) {
            int startOfActiveMomentIndex = findStartOfActiveMoment(progressPointsToSearch);
            if (startOfActiveMomentIndex != NO_MOMENT_FOUND) {
                // The starting point of this data to be scanned.
                int endOfRollingAverageIndex = (startOfActiveMomentIndex - ((EPOCHS_PER_MINUTE * LOOKAHEAD_MINUTES_FOR_MOMENTS)) + 1);

                // The entire set of unscanned data
                List<Progress> unscannedData = progressPointsToSearch.subList(endOfRollingAverageIndex, progressPointsToSearch.size());

                int endOfActiveMomentIndex = endOfRollingAverageIndex + findEndOfActiveMoment(unscannedData);

                // A -1 from findEndOfActiveMoment shows up here as endOfRollingAverageIndex - 1.
                if(endOfActiveMomentIndex != (endOfRollingAverageIndex - 1)) {

                    // Construct the data so that it becomes a moment.
                    int momentStart = startOfActiveMomentIndex;
                    int momentEnd = endOfActiveMomentIndex;
                    DateTime momentStartDate = progressPointsToSearch.get(momentStart).getDate();
                    DateTime momentEndDate = progressPointsToSearch.get(momentEnd).getDate();
                    // subList excludes its end index, so +1 keeps the end epoch inside the moment.
                    List<Progress> moment = progressPointsToSearch.subList(momentStart, momentEnd + 1);

                    Moment realMoment = new Moment(momentStartDate, momentEndDate, analyzer.getActivitySummary(moment), MomentType.ACTIVE);
                    if(isMomentValid(realMoment)) {
                        moments.add(realMoment);

                        // Starting index for finding the next start.
                        int nextStartInt = momentEnd - EPOCHS_PER_ROLLING_AVERAGE;
                        // Indices are relative to progressPointsToSearch, which is replaced by a
                        // copy of its tail each round. The next search starts 60 epochs before
                        // this moment's end.
                        progressPointsToSearch = new ArrayList<>(progressPointsToSearch.subList(nextStartInt, progressPointsToSearch.size()));
                    } else {
                        // A moment that is too short is skipped by restarting the search at its
                        // end index.
                        progressPointsToSearch = new ArrayList<>(progressPointsToSearch.subList(momentEnd, progressPointsToSearch.size()));
                    }
                } else {
                    analyzingDataComplete = true;
                }
            } else {
                analyzingDataComplete = true;
            }
        }

        return moments;
    }

    /**
     * Each sleep period becomes one SLEEP moment. Only its duration is filled in, and all other
     * totals are 0.
     */
    public List<Moment> findSleepMoments(List<Progress> progressPoints) {
        List<Moment> moments = new ArrayList<>();
        SleepAnalyzer analyzer = new SleepAnalyzer();
        List<Sleep> sleepPeriods = analyzer.getSleepPeriods(progressPoints);

        for(Sleep sleep : sleepPeriods) {
            List<ActivityInfo> info = new ArrayList<>();
            ActivityInfo sleepInfo = new ActivityInfo(ActivityType.SLEEP, sleep.getTotalSleepDuration(), 0f, 0f, 0f, 0f, 0f);
            info.add(sleepInfo);

            Moment moment = new Moment(sleep.getStart(), sleep.getEnd(), new ActivitySummary(sleep.getStart(), sleep.getEnd(), info), MomentType.SLEEP);
            moments.add(moment);
        }

        return moments;
    }

    // Any time a user does not experience an active moment, sleep moment, charging/non-use moment should be labeled as an inactive moment.
    // View from will be used to determine when this moment should begin if it is at the beginning.
    private List<Moment> findInactiveMoments(List<Moment> moments, List<Progress> progressPoints, DateTime viewingFrom) {
        // Only epochs at or after viewingFrom are considered. A run of epochs outside every moment
        // closes at the next epoch inside a moment, or at the last point, and ends at the epoch
        // before that. The last point is never part of a run.
        List<Moment> inactiveMoments = new ArrayList<>();

        // Used for analyzing moments.
        ActivityAnalyzer analyzer = new ActivityAnalyzer();
        boolean inInactiveMoment = false;

        int startOfInactiveMoment = 0;
        int moment;

        for(moment = 0; moment < progressPoints.size(); moment++) {
            Progress progressPoint = progressPoints.get(moment);

            // If we're at a point in the viewing period then allow that data to be analyzed.
            // If the date is equal or after we should consider viewing from and be considered.
            if (progressPoint.getDate().isAfter(viewingFrom) || progressPoint.getDate().equals(viewingFrom)) {

                // If we are at an epoch which is outside of an already created moment and we are not at the end of the data (important on the last point of data).
                if (!progressPointIsInMoments(progressPoint, moments) && moment != progressPoints.size() - 1) {
                    if (!inInactiveMoment) {
                        startOfInactiveMoment = moment;
                        inInactiveMoment = true;
                    }
                } else {
                    if (inInactiveMoment) {
                        // subList excludes its end index, so the summary covers
                        // startOfInactiveMoment to moment - 1, matching the end date. Runs too
                        // short are dropped, but the run still resets.
                        Moment inactiveMoment = new Moment(progressPoints.get(startOfInactiveMoment).getDate(), progressPoints.get(moment - 1).getDate(), analyzer.getActivitySummary(progressPoints.subList(startOfInactiveMoment, moment)), MomentType.INACTIVE);
                        if (isMomentValid(inactiveMoment)) {
                            inactiveMoments.add(inactiveMoment);
                        }

                        inInactiveMoment = false;
                    }
                }
            }
        }

        return inactiveMoments;
    }

    /**
     * Both moment bounds are inclusive. Every moment is scanned for every point, so the cost is
     * points × moments.
     */
    private boolean progressPointIsInMoments(Progress progressPoint, List<Moment> moments) {
        boolean inMoment = false;

        for(Moment moment : moments) {
            if ((progressPoint.getDate().isAfter(moment.getStart()) && progressPoint.getDate().isBefore(moment.getEnd())) || progressPoint.getDate().equals(moment.getStart()) || progressPoint.getDate().equals(moment.getEnd())) {
                inMoment = true;
                break;
            }
        }

        return inMoment;
    }

    // A moment must meet a minimum duration requirement.
    private boolean isMomentValid(Moment moment) {
        // The moment must be strictly longer than 300 s. With 10-second epochs, start and end 30
        // epochs apart is exactly 300 s and is rejected, while 31 apart is kept.
        Duration momentLength = new Duration(moment.getStart(), moment.getEnd());
        return momentLength.getStandardSeconds() > MINIMUM_MOMENT_DURATION_SECONDS;
    }

    // Returns the index of the first epoch at which the rolling average reaches the threshold, or -1 if there is none.
    private int findStartOfActiveMoment(List<Progress> progressPoints) {
        int startOfActiveMoment = NO_MOMENT_FOUND;
        // The window is full at i = 59, and its sum must reach 60 × 0.4 = 24 points to qualify.
        if(progressPoints == null || progressPoints.size() <= EPOCHS_PER_ROLLING_AVERAGE ) return startOfActiveMoment;

        float rollingAverage = 0;

        for(int i = 0; i < progressPoints.size(); i++) {
            Progress currentProgress = progressPoints.get(i);

            // Add the newest epoch to the rolling total.
            rollingAverage += currentProgress.getPoints();
            if(i >= (EPOCHS_PER_ROLLING_AVERAGE)) {

                // Take off the old data. This keeps the epochs that are being checked moving.
                Progress negativeProgress = progressPoints.get(i - EPOCHS_PER_ROLLING_AVERAGE);
                rollingAverage -= negativeProgress.getPoints();
            }

            if(i >= (EPOCHS_PER_ROLLING_AVERAGE - 1)) {
                if ((rollingAverage / ((float) EPOCHS_PER_ROLLING_AVERAGE)) >= THRESHOLD_PERCENT) {
                    startOfActiveMoment = i;
                    break;
                }
            }
        }

        return startOfActiveMoment;
    }

    /**
     * With fewer than 60 points no window is evaluated and -1 is returned. Otherwise the result is
     * the last epoch whose window average was not below the previous one, found before the first
     * window under 0.4 or the final epoch. The first evaluated window is compared against 0.
     */
    private int findEndOfActiveMoment(List<Progress> progressPoints) {
        int endOfActiveMoment = NO_MOMENT_FOUND;
        float rollingAverage = 0;
        float lastRollingAverage = 0;

        int greaterPositiveChangeEpoch = progressPoints.size() - 1;

        for(int i = 0; i < progressPoints.size(); i++) {
            Progress currentProgress = progressPoints.get(i);

            // Add the newest epoch to the rolling total.
            rollingAverage += currentProgress.getPoints();
            if(i >= EPOCHS_PER_ROLLING_AVERAGE) {
                Progress negativeProgress = progressPoints.get(i - EPOCHS_PER_ROLLING_AVERAGE);
                rollingAverage -= negativeProgress.getPoints();
            }

            if(i >= (EPOCHS_PER_ROLLING_AVERAGE - 1)) {

                // Track the last epoch where the rolling average did not decrease.
                float thisScore = (rollingAverage / ((float)EPOCHS_PER_ROLLING_AVERAGE));
                float diff = thisScore - lastRollingAverage;
                lastRollingAverage = thisScore;
                if(diff >= 0) {
                    greaterPositiveChangeEpoch = i;
                }

                if (((rollingAverage / ((float) EPOCHS_PER_ROLLING_AVERAGE) < THRESHOLD_PERCENT)) || i == progressPoints.size() - 1) { // hit the threshold
                    // End the moment at the last epoch where the average was still rising,
                    // rather than where it finally dropped below THRESHOLD_PERCENT.
                    endOfActiveMoment = greaterPositiveChangeEpoch;
                    break;
                }
            }
        }

        return endOfActiveMoment;
    }

    /**
     * A run of at least 60 charging epochs (10 minutes at 10 s each) becomes a CHARGING moment. A
     * run still open at the last point is not emitted, since only a non-charging epoch closes it.
     */
    private List<Moment> findChargingMoments(List<Progress> progressPoints) {
        List<Moment> chargingMoments = new ArrayList<>();
        int chargingEpochs = 0;

        for(int i = 0; i < progressPoints.size(); i++) {
            Progress ep = progressPoints.get(i);

            // Every bit of ERA_FLAG_CHARGING must be set in the epoch's flags.
            if((ep.getFlags() & HardwareBcReignService.ERA_FLAG_CHARGING) == HardwareBcReignService.ERA_FLAG_CHARGING) {
                chargingEpochs++;
            } else {
                if(chargingEpochs >= MINIMUM_EPOCHS_FOR_CHARGING) {
                    // i - chargingEpochs is the first epoch of the run and i - 1 is its last.
                    Progress startingPointOfCharge = progressPoints.get(i - chargingEpochs);
                    DateTime startOfMoment = startingPointOfCharge.getDate();
                    DateTime endOfMoment = progressPoints.get(i - 1).getDate();
                    Moment moment = new Moment(startOfMoment, endOfMoment, new ActivitySummary(startOfMoment, endOfMoment), MomentType.CHARGING);
                    chargingMoments.add(moment);
                }

                // Reset our charging epoch counter.
                chargingEpochs = 0;
            }
        }

        return chargingMoments;
    }

    /**
     * Works like findChargingMoments, using NON_USE_FLAG and a run of at least 180 epochs (30
     * minutes). A run open at the last point is likewise not emitted.
     */
    private List<Moment> findNonUseMoments(List<Progress> progressPoints) {
        List<Moment> nonUseMoments = new ArrayList<>();
        int nonUseEpochs = 0;

        for(int i = 0; i < progressPoints.size(); i++) {
            Progress ep = progressPoints.get(i);

            if((ep.getFlags() & NON_USE_FLAG) == NON_USE_FLAG) {
                nonUseEpochs++;
            } else {
                if(nonUseEpochs >= MINIMUM_EPOCHS_FOR_NON_USE) {
                    Progress startingPointOfNonUse = progressPoints.get(i - nonUseEpochs);
                    DateTime startOfMoment = startingPointOfNonUse.getDate();
                    DateTime endOfMoment = progressPoints.get(i - 1).getDate();
                    Moment moment = new Moment(startOfMoment, endOfMoment, new ActivitySummary(startOfMoment, endOfMoment), MomentType.NONUSE);
                    nonUseMoments.add(moment);
                }

                // Reset our non use counter.
                nonUseEpochs = 0;
            }
        }

        return nonUseMoments;
    }
}
