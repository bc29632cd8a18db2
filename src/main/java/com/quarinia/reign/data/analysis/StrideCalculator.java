/*
 * Spreads each block of step counts (a Strides entry) over the Progress epochs it covers.
 * addStridesToProgressList drops the epochs before the first stride's date, cuts the rest into
 * eras of 15 epochs, and pairs each era with a stride, first by position and then by date search.
 * addStridesToEra then divides the walk count evenly over the walk-like epochs and the run count
 * over the run epochs. Progress objects are changed in place and nothing is returned.
 */
package com.quarinia.reign.data.analysis;

import android.util.Log;

import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Strides;
import com.quarinia.reign.enums.ActivityType;

import java.util.Iterator;
import java.util.List;

public class StrideCalculator {

    public static final String TAG = StrideCalculator.class.getSimpleName();
    public static final int NUMBER_EPOCHS_IN_ERA = 15;

    public void addStridesToProgressList(List<Progress> progressList, List<Strides> stridesList) {
        if (stridesList != null && stridesList.size() > 0) {

            // If no progress date equals the first stride's date, this stays 0 and the whole list
            // is split from its start.
            int firstElementIndex = 0;
            for (int i = 0; i < progressList.size(); i++) {
                if (progressList.get(i).getDate().equals(stridesList.get(0).getDate())) {
                    firstElementIndex = i;
                    break;
                }
            }

            int totalEpochs = progressList.size();
            // subList returns a view, so the eras cut from it hold the same Progress objects that
            // progressList holds.
            List<Progress> progressListFiltered = progressList.subList(firstElementIndex, totalEpochs);
            for (int i = 0; i < progressListFiltered.size(); i += NUMBER_EPOCHS_IN_ERA) {
                Strides currentStride = null;
                int currentIndex = i / NUMBER_EPOCHS_IN_ERA;
                List<Progress> currentEra;
                // The last era may be short: 32 filtered epochs give eras 0–14, 15–29 and 30–31.
                if (i + NUMBER_EPOCHS_IN_ERA <= progressListFiltered.size()) {
                    currentEra = progressListFiltered.subList(i, i + NUMBER_EPOCHS_IN_ERA);
                } else {
                    currentEra = progressListFiltered.subList(i, progressListFiltered.size());
                }
                // The fast path assumes that stride k covers era k, which holds only when the
                // strides come in era order with none missing.
                if (currentIndex < stridesList.size() &&
                        stridesList.get(currentIndex).getDate().isEqual(currentEra.get(0).getDate())) {
                    currentStride = stridesList.get(currentIndex);
                } else {
                    Log.w(TAG, "Stride list out of order.");
                    // When this search finds nothing, currentStride stays null and addStridesToEra
                    // logs and returns, leaving that era's steps untouched.
                    for (Strides stride : stridesList) {
                        if (stride.getDate().equals(currentEra.get(0).getDate())) {
                            currentStride = stride;
                            break;
                        }
                    }
                }
                addStridesToEra(currentEra, currentStride);

            }
        }
    }

    public void addStridesToEra(List<Progress> era, Strides stride) {
        if (stride == null || era == null) {
            Log.d(TAG, "Attempting to add strides data, but data is null");
            return;
        }
        if (stride.getWalk() > 0) {
            int totalWalkingEpochs = 0;
            for (Progress epoch : era) {
                if (isWalkingEpoch(epoch)) {
                    totalWalkingEpochs++;
                }
            }
            if (totalWalkingEpochs > 0) {
                // Example: a walk count of 30 over 4 walking epochs gives 7.5 steps to each;
                // epochs of other types keep their steps.
                float epochContribution = (float) stride.getWalk() / (float) totalWalkingEpochs;
                for (Progress epoch : era) {
                    if (isWalkingEpoch(epoch)) {
                        // Walking epochs get their full per-epoch share.
                        epoch.setSteps(epochContribution);
                    }
                }
            }
        }
        // Run epochs are never walk-like, so this pass writes only to epochs the walk pass left
        // alone.
        if (stride.getRun() > 0) {
            int totalRunningEpochs = 0;
            for (Progress epoch : era) {
                if (epoch.getType() == ActivityType.RUN) {
                    totalRunningEpochs++;
                }
            }
            if (totalRunningEpochs > 0) {
                float epochContribution = (float) stride.getRun() / (float) totalRunningEpochs;
                for (Progress epoch : era) {
                    if (epoch.getType() == ActivityType.RUN) {
                        epoch.setSteps(epochContribution);
                    }
                }
            }
        }
    }

    /**
     * WALK, GENERAL_SPORT and GENERAL_ACTIVITY all count as walking when walk steps are shared
     * out.
     */
    private boolean isWalkingEpoch(Progress epoch) {
        if (epoch.getType() == ActivityType.WALK
                || epoch.getType() == ActivityType.GENERAL_SPORT
                || epoch.getType() == ActivityType.GENERAL_ACTIVITY) {
            return true;
        } else {
            return false;
        }
    }
}
