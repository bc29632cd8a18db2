/*
 * Finds sleep periods in a list of progress epochs, labels each epoch as awake, restless or deep,
 * and sums the time spent under each label. A sleep starts where a sliding window of 150 epochs is
 * at least 96% non-charging SLEEP epochs for 150 positions in a row. It ends after 375 positions
 * in a row fall below that ratio. findSleepStates writes a SleepCategory onto each Progress, and
 * findSleepDurations and calcSleepGraph read those categories, so findSleepStates must run first.
 * The class also picks a primary sleep from the user's bedtime and wake time, and merges sleeps
 * that are less than an hour apart.
 */
package com.quarinia.reign.data.analysis;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.enums.SleepCategory;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Days;

/**
 * This class contains all methods required to determine how much time is spent in each sleep state.
 */
@SuppressWarnings("WeakerAccess")
public class SleepAnalyzer {


    // Constants
    private static final int TIME_ALLOWING_MERGE_IN_MILLIS = 60 * 60 * 1000;    //60 minutes x 60 seconds/minute x 1000 ms/sec == 1 Hour
    /**
     * With the 150-epoch window, the ratio test passes once at least 144 epochs in the window
     * count as sleep (144 / 150 = 0.96).
     */
    private static final float THRESHOLD_PERCENT = .96f;
    public static final String TAG = SleepAnalyzer.class.getSimpleName();

    /**
     * Number of consecutive epochs leading up to a sleep start event required to trigger a sleep start
     */
    public static final int CONSECUTIVE_EPOCHS_FOR_START_EVENT = 150;

    //* Number of epochs in the rolling sleep window */
    private static final int EPOCH_SAMPLE_SIZE = CONSECUTIVE_EPOCHS_FOR_START_EVENT;
    //* # of epochs required prior to determining if first starting epoch will trigger an event */
    private static final int NUM_EPOCHS_PRIOR_TO_START_TRIGGER = EPOCH_SAMPLE_SIZE - 1;
    //* # of consecutive epochs required to trigger a sleep end event */
    private static final int CONSECUTIVE_EPOCHS_FOR_END_EVENT = (int) (2.5 * EPOCH_SAMPLE_SIZE);
    private static final int NO_SLEEP_FOUND = -1;
    private static final int AVERAGE_EPOCH_DURATION = 10;

    //* Mean intensity at or above which a sleep epoch counts as restless */
    private static final float RESTLESS_THRESHOLD = 0.20f;
    private static final int SLEEP_STATE_ROLLING_WINDOW_SIZE = (int) (5.0 * 60 * .10); // 5 minutes x 60 seconds/minute x .10 = 30
    private static final int SLEEP_STATE_SMOOTHING_WINDOW_SIZE = 5;

    /**
     * The three codes are averaged in findSleepStates and mapped back through
     * SleepCategory.fromValue, so their order matters: a smoothed mix of awake (1) and deep (3)
     * codes can round to the restless code 2.
     */
    private static final int SLEEP_TYPE_AWAKE = 1;
    private static final int SLEEP_TYPE_RESTLESS = 2;
    private static final int SLEEP_TYPE_DEEP = 3;



    // Public
    
    public List<Sleep>
    getSleepPeriods(List<Progress> epochs) {
        return getSleepPeriods(epochs, null);
    }
    
    public List<Sleep>
    getSleepPeriods(List<Progress> epochs, DateTime requiredStartTime) {
        ArrayList<Sleep> sleepPeriods = new ArrayList<Sleep>();
        boolean done = false;
        List<Progress> epochsToSearch = epochs;
        // Each pass finds one sleep and restarts the search 150 epochs before that sleep's end.
        // The loop stops at the first pass that finds no start or finds a sleep of 25 minutes or
        // less, so nothing after a short sleep is searched.
        while (!done) {
            int startingEpochIndexOfSleep = findStartOfSleepIndex(epochsToSearch);
            if (startingEpochIndexOfSleep != NO_SLEEP_FOUND) {
                
                // The found start index can be negative; clamp it to the first epoch
                startingEpochIndexOfSleep = Math.max(startingEpochIndexOfSleep, 0);   
                // The end search runs on the tail that begins at the start index, so its result is
                // relative and the start index is added back.
                final int indexOfSleepEnd = startingEpochIndexOfSleep +
                        findEndOfSleepIndex(epochsToSearch.subList(startingEpochIndexOfSleep, epochsToSearch.size()));
                
                // Determine the sleep states within the sleep period
                findSleepStates(epochsToSearch.subList(Math.max(0, startingEpochIndexOfSleep - SLEEP_STATE_ROLLING_WINDOW_SIZE), indexOfSleepEnd + 1));
                // The states were computed from up to 30 epochs before the start, so the rolling
                // intensity mean already has history at the first sleep epoch. The durations cover
                // only the start through the end index, inclusive.
                Sleep sleepLengths = findSleepDurations(epochsToSearch.subList(startingEpochIndexOfSleep, indexOfSleepEnd + 1));
                
                // Only add if more than 25 minutes of recorded sleep
                if (sleepLengths.getTotalSleepAndAwakeDuration() > 25 * 60) {
                    // Check if trim start to required sleep start time
                    DateTime startTime = epochsToSearch.get(startingEpochIndexOfSleep).getDate();
                    // Only the reported start time is clamped; the durations still count the
                    // epochs before requiredStartTime.
                    if (requiredStartTime != null && startTime.isBefore(requiredStartTime)) {
                        startTime = requiredStartTime;
                    }
                    Sleep sleepInfo = new Sleep(startTime,
                            epochsToSearch.get(indexOfSleepEnd).getDate(),
                            sleepLengths.getDeepDuration(),
                            sleepLengths.getRestlessDuration(),
                            sleepLengths.getAwakeDuration());
                    sleepPeriods.add(sleepInfo);
                    // The next search copies the list from 150 epochs before this end, clamped at
                    // 0, into a new ArrayList.
                    int startIndex = indexOfSleepEnd - CONSECUTIVE_EPOCHS_FOR_START_EVENT;
                    if (startIndex < 0)
                        startIndex = 0;
                    epochsToSearch = new ArrayList<Progress>(epochsToSearch.subList(startIndex, epochsToSearch.size()));
                } else {
                    done = true;
                }
            } else {
                done = true;
            }
        }
        return sleepPeriods;
    }

    private int
    findStartOfSleepIndex(List<Progress> epochs) {
        int sleepCount = 0;
        int numEpochsMetSleepCriteria = 0;
        int startingEpochIndexOfSleep = NO_SLEEP_FOUND;

        // sleepCount is the number of non-charging SLEEP epochs among the last 150: each step adds
        // the current epoch and drops the one 150 back. The start is i - 299, that is, 149 + 150
        // epochs before the epoch that completes the run. If every epoch from index 0 is sleep,
        // the count reaches 144 at i = 143, the run reaches 150 at i = 292, and the result is -7.
        for (int i = 0; i < epochs.size(); i++) {
            Progress currentEpoch = epochs.get(i);

            //Check if borderline epoch should be removed
            if (i >= EPOCH_SAMPLE_SIZE) {
                Progress borderlineEpoch = epochs.get(i - EPOCH_SAMPLE_SIZE);
                if (borderlineEpoch.getActivity() == ActivityType.SLEEP.getValue()) {
                    if (!borderlineEpoch.chargingOrNonuse())
                        sleepCount--;
                }
            }

            //Add current epoch to sleep count if it is an epoch of sleep
            if (currentEpoch.getActivity() == ActivityType.SLEEP.getValue()) {
                if (!currentEpoch.chargingOrNonuse())
                    sleepCount++;
            }

            //If the ratio between sleep epochs and total epochs is 96% or greater than add to number of epochs meeting sleep critera
            if ((float) sleepCount / EPOCH_SAMPLE_SIZE >= THRESHOLD_PERCENT)
                numEpochsMetSleepCriteria++;
            else
                numEpochsMetSleepCriteria = 0;

            //Consider user asleep if they have met sleep criteria for the required number of consecutive epochs
            if (numEpochsMetSleepCriteria == EPOCH_SAMPLE_SIZE) {

                //Set start of sleep index
                startingEpochIndexOfSleep = i - NUM_EPOCHS_PRIOR_TO_START_TRIGGER - CONSECUTIVE_EPOCHS_FOR_START_EVENT;

                //Exit the loop because start of sleep found
                break;
            }
        }
        return startingEpochIndexOfSleep;
    }

    private int
    findEndOfSleepIndex(List<Progress> epochs) {
        int sleepCount = 0;
        int numEpochsMetNotSleepCriteria = 0;
        int indexOfLastEpochOfSleep = 0;

        // Uses the same 150-epoch count, and indexOfLastEpochOfSleep follows the last index whose
        // window still met 96%. Once 375 indices in a row fall below that ratio, the result is the
        // first index of that run, so a run ending at i = 500 gives 126. Without such a run, the
        // result is the last index that met the ratio, or 0 if none did.
        for (int i = 0; i < epochs.size(); i++) {
            Progress currentEpoch = epochs.get(i);
            if (i >= CONSECUTIVE_EPOCHS_FOR_START_EVENT) {
                Progress borderlineEpoch = epochs.get(i - CONSECUTIVE_EPOCHS_FOR_START_EVENT);
                if (borderlineEpoch.getActivity() == ActivityType.SLEEP.getValue()) {
                    if (!borderlineEpoch.chargingOrNonuse())
                        sleepCount--;
                }
            }
            if (currentEpoch.getActivity() == ActivityType.SLEEP.getValue()) {
                if (!currentEpoch.chargingOrNonuse())
                    sleepCount++;
            }
            if ((float) sleepCount / CONSECUTIVE_EPOCHS_FOR_START_EVENT < THRESHOLD_PERCENT) {
                numEpochsMetNotSleepCriteria++;
            } else {
                indexOfLastEpochOfSleep = i;
                numEpochsMetNotSleepCriteria = 0;
            }
            if (numEpochsMetNotSleepCriteria == CONSECUTIVE_EPOCHS_FOR_END_EVENT) {
                indexOfLastEpochOfSleep = (i - CONSECUTIVE_EPOCHS_FOR_END_EVENT) + 1;
                break;
            }
        }
        return indexOfLastEpochOfSleep;
    }

    public void
    findSleepStates(List<Progress> epochs) {
        int rollingIntensitySum = 0;
        int rollingSleepTypeSum = 0;

        int[] sleepStates = new int[epochs.size()];

        // Each epoch gets a raw code from the mean intensity of the last 30 epochs, averaged over
        // only the epochs seen so far for the first 29. SLEEP epochs are restless at a mean of
        // 0.20 or more and deep below it, and every other type is awake. The codes are then
        // averaged over the last 5 epochs and rounded, so codes 3, 3, 1, 1, 3 give 11 / 5 = 2.2,
        // which rounds to 2.
        for (int i = 0; i < epochs.size(); i++) {
            Progress currentEpoch = epochs.get(i);
            float meanIntensity;

            if (i < SLEEP_STATE_ROLLING_WINDOW_SIZE) {
                rollingIntensitySum += currentEpoch.getIntensity();
                meanIntensity = rollingIntensitySum / (float) (i + 1);
            } else {
                rollingIntensitySum += (currentEpoch.getIntensity() - epochs.get(i - SLEEP_STATE_ROLLING_WINDOW_SIZE).getIntensity());
                meanIntensity = rollingIntensitySum / (float) SLEEP_STATE_ROLLING_WINDOW_SIZE;
            }

            if (currentEpoch.getType() == ActivityType.SLEEP) {
                if (meanIntensity >= RESTLESS_THRESHOLD) {
                    sleepStates[i] = SLEEP_TYPE_RESTLESS;   //restless epoch
                } else {
                    sleepStates[i] = SLEEP_TYPE_DEEP;   //sleeping epoch
                }
            } else {
                sleepStates[i] = SLEEP_TYPE_AWAKE;  //awake epoch
            }

            float rollingMeanSleepType;
            if (i < SLEEP_STATE_SMOOTHING_WINDOW_SIZE) {
                rollingSleepTypeSum += sleepStates[i];
                rollingMeanSleepType = rollingSleepTypeSum / (float) (i + 1);
            } else {
                rollingSleepTypeSum += (sleepStates[i] - sleepStates[i - SLEEP_STATE_SMOOTHING_WINDOW_SIZE]);
                rollingMeanSleepType = rollingSleepTypeSum / (float) SLEEP_STATE_SMOOTHING_WINDOW_SIZE;
            }
            float cleanedUpSleepType = Math.round(rollingMeanSleepType);
            // Writes onto the Progress objects themselves, so when the caller passes a subList,
            // its own epochs are changed.
            currentEpoch.setSleepCategory(SleepCategory.fromValue(Math.round(cleanedUpSleepType)));
        }
    }

    public Sleep
    findSleepDurations(List<Progress> epochs) {
        Sleep sleepLengths = new Sleep();

        float awakeDuration = 0;
        float sleepDuration = 0;
        float restlessDuration = 0;

        // Each epoch's duration goes to the total matching its category; an epoch whose category
        // is none of the three adds nothing.
        for (int a = 0; a < epochs.size(); a++) {
            Progress currentEpoch = epochs.get(a);
            float epochLength = currentEpoch.getDuration();

            if (currentEpoch.getSleepCategory() == SleepCategory.SLEEP)
                sleepDuration += epochLength;

            if (currentEpoch.getSleepCategory() == SleepCategory.RESTLESS)
                restlessDuration += epochLength;

            if (currentEpoch.getSleepCategory() == SleepCategory.AWAKE)
                awakeDuration += epochLength;
        }

        sleepLengths.setDeepDuration(sleepDuration);
        sleepLengths.setRestlessDuration(restlessDuration);
        sleepLengths.setAwakeDuration(awakeDuration);

        return sleepLengths;
    }

    public int[]
    calcSleepGraph(Progress[] data) {
        // Every epoch must already have a category, for example from findSleepStates, since
        // getValue is called on it; an empty array gives an empty result.
        int[] depth = new int[data.length];
        if (data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                Progress dataPoint = data[i];
                depth[i] = dataPoint.getSleepCategory().getValue();
            }
        }
        return depth;
    }
    
    public Sleep
    getPrimarySleepPeriod(List<Sleep> sleeps, User user) {
        Sleep primarySleep = null;
        // Of the sleeps that overlap the user's main sleep window, the one with the latest start
        // wins; no match or an empty list gives null.
        for (Sleep sleep : sleeps) {
            if (isDuringUsersMainSleepTime(sleep, user)) {
                if (primarySleep == null) {
                    primarySleep = sleep;
                } else if (sleep.getStart().isAfter(primarySleep.getStart())){
                    primarySleep = sleep;
                }
            }
        }
        return primarySleep;
    }

    public boolean
    isDuringUsersMainSleepTime(Sleep sleep, User user) {
        
        // Adjust based on difference in times since using Seconds.
        int userBedtime = user.getBedTime();
        int userWakeTime = user.getWakeTime();
        if (userBedtime > userWakeTime) {
            userBedtime -= Days.ONE.toStandardSeconds().getSeconds();
        }
        int sleepStart = sleep.getStart().getSecondOfDay();
        int sleepEnd = sleep.getEnd().getSecondOfDay();
        // A sleep that crosses midnight has only its start moved back a day, so 23:30 to 06:30
        // becomes -1800 to 23400. A sleep ending after the evening bedtime moves back entirely, so
        // 23:15 to 23:50 becomes -2700 to -600. Both examples then lie in the window.
        if (sleepStart > sleepEnd) {
            sleepStart -= Days.ONE.toStandardSeconds().getSeconds();
        } else if (user.getBedTime() > userWakeTime && sleepEnd >= user.getBedTime()) {
            sleepStart -= Days.ONE.toStandardSeconds().getSeconds();
            sleepEnd -= Days.ONE.toStandardSeconds().getSeconds();
        }

        // True when the start or the end lies in the window, or when the sleep spans the whole
        // window.
        return (sleepStart >= userBedtime && sleepStart <= userWakeTime)
                || (sleepEnd >= userBedtime && sleepEnd <= userWakeTime)
                || (sleepStart >= userBedtime && sleepStart <= userWakeTime)
                || (sleepStart <= userBedtime && sleepEnd >= userWakeTime);
    }

    public void
    combineSleeps(List<Sleep> sleeps) {
        // Walks backwards so that removing index i leaves the unvisited lower indices in place. It
        // breaks right after a removal, since continuing the for-each over the changed list could
        // fail. For example, if A ends at 02:00 and B starts at 02:40, A gains 2400 awake seconds
        // and B is removed.
        for (int i = sleeps.size() - 1; i >= 0; i--) {
            Sleep first = sleeps.get(i);
            Duration timeAwake;
            for (Sleep second : sleeps) {
                timeAwake = new Duration(second.getEnd(), first.getStart());
                // The gap must be at least one whole second and strictly under an hour, so
                // overlapping or touching sleeps and a gap of exactly one hour are not merged.
                if (timeAwake.isShorterThan(new Duration(TIME_ALLOWING_MERGE_IN_MILLIS))
                        && timeAwake.getStandardSeconds() > 0) {
                    
                    // Merge the later sleep into the earlier one and count the gap as awake time.
                    second.append(first);
                    second.setAwakeDuration(second.getAwakeDuration() + timeAwake.getStandardSeconds());
                    
                    // Remove the sleep that was merged.
                    sleeps.remove(i);
                    break;
                }
            }
        }
    }

}
