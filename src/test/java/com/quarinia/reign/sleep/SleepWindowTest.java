package com.quarinia.reign.sleep;

import com.quarinia.reign.data.analysis.SleepAnalyzer;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Sleep detection counts sleep epochs over a rolling window of the last 150 epochs. */
@RunWith(RobolectricTestRunner.class)
public class SleepWindowTest {

    @Test
    public void firstEpochLeavesTheWindowLikeTheOthers() {
        // One sleep epoch, 7 awake, then 600 asleep and 400 awake: the window only reaches 96 %
        // sleep once the awake epoch 1 has left it too, not while epoch 0 is still counted.
        DateTime start = new DateTime(2026, 1, 1, 22, 0);
        List<Progress> epochs = new ArrayList<>();
        for (int i = 0; i < 1008; i++) {
            boolean asleep = i == 0 || (i >= 8 && i < 608);
            Progress epoch = new Progress();
            epoch.setDate(start.plusSeconds(i * Progress.SECONDS_PER_EPOCH));
            epoch.setActivity(asleep ? ActivityType.SLEEP.getValue() : ActivityType.WALK.getValue());
            epoch.setIntensity(asleep ? 0 : 3);
            epochs.add(epoch);
        }

        List<Sleep> sleeps = new SleepAnalyzer().getSleepPeriods(epochs);

        assertEquals(1, sleeps.size());
        assertEquals(epochs.get(1).getDate(), sleeps.get(0).getStart());
    }
}
