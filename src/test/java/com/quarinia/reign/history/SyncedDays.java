/*
 * Builds a user's synced data on the test cloud through the app's own JaybirdAPIClient. pod
 * registers a pod address derived from the user id. day uploads one day's epochs and then that
 * day's TorteVan state under the same address, so a pod and its days match for the same user. Each
 * callback-based call stores either TRUE or the returned error in an AtomicReference, and the test
 * asserts on the value TestSupport.await gives back.
 */
package com.quarinia.reign.history;

import com.quarinia.reign.TestSupport;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudCallback;
import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.api.objects.ReignCloudTorteVan;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.enums.APIErrorType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

/** Puts a user's synced days on the stand-in cloud through the app's client, as a sync does. */
public class SyncedDays {
    /**
     * Derives the pod address from the user id in uppercase hex, so each user gets their own and
     * repeated calls agree: id 26 gives an address ending in :1A.
     */
    private static String macOf(User user) {
        return String.format("00:11:22:33:44:%02X", user.getUserId());
    }

    /** Pairs a pod with the account. */
    public static void pod(User user) throws InterruptedException {
        // Holds TRUE on success or the APIErrorType on failure, so a failed assertion shows which
        // error came back.
        final AtomicReference<Object> done = new AtomicReference<>();
        new JaybirdAPIClient(user).addUserPod(String.valueOf(user.getUserId()), user.getAuthToken(), macOf(user),
                new ReignCloudCallback() {
                    public void onSuccess() { done.set(Boolean.TRUE); }
                    public void onError(APIErrorType error) { done.set(error); }
                });
        assertEquals(Boolean.TRUE, TestSupport.await(done));
    }

    /**
     * One day: a night's sleep (00:00 to 07:00, ten-minute epochs), then from 08:00
     * `walks` ten-minute walks of 10 points, 90 kcal, 1200 demicycles and 800 m each; the day's
     * goal from its TorteVan state.
     */
    public static void day(User user, LocalDate day, int walks, int goal, int goZone) throws InterruptedException {
        List<ReignCloudEpoch> epochs = new ArrayList<>();
        DateTime night = day.toDateTimeAtStartOfDay();
        // 42 epochs ten minutes apart cover 00:00 to 07:00 (42 × 10 = 420 minutes), each of type 8
        // with zero score, calories, demicycles and distance.
        for (int i = 0; i < 42; i++) {
            epochs.add(epoch(night.plusMinutes(10 * i), 8, 0, 0, 0, 0));
        }
        DateTime morning = day.toDateTimeAtStartOfDay().plusHours(8);
        // Walks follow back to back: with walks = 3 they start at 08:00, 08:10 and 08:20 and add
        // 30 points and 270 kcal.
        for (int i = 0; i < walks; i++) {
            epochs.add(epoch(morning.plusMinutes(10 * i), 1, 10, 90, 1200, 800));
        }
        // uploadEpochs returns its APIErrorType directly, so unlike the TorteVan upload below it
        // needs no callback.
        assertEquals(APIErrorType.NONE, new JaybirdAPIClient(user).uploadEpochs(user.getAuthToken(), macOf(user), epochs));

        ReignCloudTorteVan state = new ReignCloudTorteVan();
        state.setActivityGoal(goal);
        state.setGoZoneScore(goZone);
        final AtomicReference<Object> done = new AtomicReference<>();
        // The day is keyed by LocalDate.toString, its ISO year-month-day form.
        new JaybirdAPIClient(user).addTorteVan(user.getAuthToken(), macOf(user), day.toString(), state, new ReignCloudCallback() {
            public void onSuccess() { done.set(Boolean.TRUE); }
            public void onError(APIErrorType error) { done.set(error); }
        });
        assertEquals(Boolean.TRUE, TestSupport.await(done));
    }

    private static ReignCloudEpoch epoch(DateTime time, int type, double score, double calories, double demicycles, double distance) {
        ReignCloudEpoch epoch = new ReignCloudEpoch();
        // Seconds since the Unix epoch, cast to int; the 600 s duration matches the ten-minute
        // spacing of the epochs.
        epoch.setTime((int) (time.getMillis() / 1000));
        epoch.setDuration(600);
        epoch.setType(type);
        epoch.setScore(score);
        epoch.setCalories(calories);
        epoch.setDemicycles(demicycles);
        epoch.setDistance(distance);
        return epoch;
    }
}
