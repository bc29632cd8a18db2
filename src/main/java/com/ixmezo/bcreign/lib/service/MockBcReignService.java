/*
 * Stands in for the Bluetooth service with no device behind it: it answers the service interface
 * with fixed values and replays queued mock activity through the delegate. Callers queue a start
 * time and a list of chunks with addMockData. Each setState(REIGN_STATE_DATA_SYNC) takes the
 * oldest queued pair and, on an AsyncTask background thread, reports the state change, the sync
 * start, one SyncData per era with progress, and then sync finished. scanAndConnect and a data
 * sync call the delegate without a null check, so setDelegate must come first.
 */
package com.ixmezo.bcreign.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.ActivityType;
import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.enums.ConfigurationKey;
import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.model.EpochData;
import com.ixmezo.bcreign.lib.model.StrideData;
import com.ixmezo.bcreign.lib.model.SyncData;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MockBcReignService extends Service implements BcReignService {
    private static final String TAG = MockBcReignService.class.getSimpleName();

    private final Version VERSION = new Version(1, 1, 0);
    private final IBinder mBinder = new LocalBinder(this);
    private BcReignDelegate delegate;
    private boolean swimmingDetectionEnabled;
    /**
     * Parallel queues kept in step by addMockData; setState polls one entry from each, so a start
     * time pairs with the chunk list added alongside it.
     */
    private LinkedList<List<MockDataChunk>> mockData = new LinkedList<List<MockDataChunk>>();
    private LinkedList<Date> initialTimes = new LinkedList<Date>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    /**
     * Call this once before each data sync, because a sync with nothing queued gets null from
     * pollFirst.
     */
    public void addMockData(Date initialTime, List<MockDataChunk> data) {
        mockData.addLast(data);
        initialTimes.add(initialTime);
    }

    @Override
    public Version getLibraryVersion() {
        return VERSION;
    }

    @Override
    public boolean isScanning() {
        return false;
    }

    @Override
    public boolean isPairing() {
        return false;
    }

    @Override
    public boolean initialize() {
        return true;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return true;
    }

    @Override
    public void setDelegate(BcReignDelegate bcReignDelegate) {
        this.delegate = bcReignDelegate;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isPaired() {
        return false;
    }

    @Override
    public void initiatePairing() {
    }

    @Override
    public void scanAndConnect() {
        // Reports the connection at once, on the calling thread, with a fixed address and app boot
        // mode; isConnected still answers false.
        delegate.onReignConnected(BootMode.BOOT_MODE_APP, "01:02:03:04:05:06");
    }

    @Override
    public void scanForOtauPod() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void stopScanning() {
    }

    @Override
    public void setSwimmingDetectionEnabled(boolean swimmingDetectionEnabled) {
        this.swimmingDetectionEnabled = swimmingDetectionEnabled;
    }

    @Override
    public void requestSwimmingDetectionFlag() {
        // Unlike scanAndConnect, this skips the callback when no delegate is set.
        if(delegate!=null) {
            delegate.onSwimmingDetectionFlagReceived(swimmingDetectionEnabled);
        }
    }

    @Override
    public boolean setState(final ReignState state) {
        switch(state) {
            // Idle returns true without any delegate callback.
            case REIGN_STATE_IDLE: {
                break;
            }
            case REIGN_STATE_DATA_SYNC: {
                // Polling happens on the calling thread, so each call consumes its queued entry
                // before the background task starts.
                final List<MockDataChunk> currentData = mockData.pollFirst();
                final Date initialTime = initialTimes.pollFirst();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        delegate.onReignStateChanged(ReignState.REIGN_STATE_DATA_SYNC);
                        // The total is computed up front because onReignSyncStarted needs the era
                        // count before any era is sent.
                        int totalNumEras = 0;
                        // calculate all eras.
                        for(MockDataChunk m : currentData) {
                            totalNumEras += m.numEras;
                        }
                        // An epoch length of 10 seconds matches generateSyncData's 15 epochs per
                        // era: 15 × 10 s = 150 s = 150000 ms, which is the step between era start
                        // times.
                        delegate.onReignSyncStarted(10.0, totalNumEras);
                        int numEras = 0;
                        // Each era gets its own Date, so SyncData objects never share one mutable
                        // instance.
                        Date date = new Date(initialTime.getTime());
                        for(MockDataChunk m : currentData) {
                            for(int i=0; i<m.numEras; i++) {
                                delegate.onReignSyncDataReceived(generateSyncData((m.activityType), m.flags, date));
                                date = new Date(date.getTime() + 150000);
                                // Integer percentage after truncation: with 24 eras, the 6th gives
                                // (int)(100.0 × 6 / 24) = 25. When the total is zero the loop body
                                // never runs, so there is no division by zero.
                                delegate.onReignSyncActivityProgress((int)(100.0 * (++numEras)/totalNumEras));
                            }
                        }
                        delegate.onReignSyncFinished();
                        return null;
                    }
                }.execute();
                break;
            }
            default:
                // Any other state throws before true is returned.
                throw new UnsupportedOperationException("Not implemented");
        }
        return true;
    }

    /**
     * Builds one era of 15 epochs that all carry the same activity. A count of 15 goes into the
     * StrideData slot for that activity, following the constructor's positional order, and any
     * other activity type gets all zeros.
     */
    private SyncData generateSyncData(ActivityType activityType, int flags, Date startTime) {
        SyncData d = new SyncData();
        d.eraFlags = flags;
        d.eraStartTime = startTime;
        d.epochData = new EpochData[15];
        if(activityType == ActivityType.SWIM) {
            d.strideData = new StrideData(0, 0, 15, 0);
        } else if(activityType == ActivityType.RUN) {
            d.strideData = new StrideData(0, 15, 0, 0);
        } else if(activityType == ActivityType.WALK) {
            d.strideData = new StrideData(15, 0, 0, 0);
        } else if(activityType == ActivityType.CYCLE) {
            d.strideData = new StrideData(0, 0, 0, 15);
        } else {
            d.strideData = new StrideData(0,0,0,0);
        }
        for(int i=0; i<15; i++) {
            d.epochData[i] = new EpochData(activityType, 7);
        }
        return d;
    }

    @Override
    public void setTime(Date date) {
        // actually do nothing
    }

    @Override
    public void setConfiguration(Map<ConfigurationKey, Integer> newConfiguration) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void resetDevice() {
        // do nothing
    }

    @Override
    public BootMode getBootMode() {
        return BootMode.BOOT_MODE_APP;
    }

    @Override
    public void requestFirmwareVersion() {
        // do nothing
    }

    @Override
    public void requestLedConfiguration() {
        // do nothing
    }

    @Override
    public void setLedConfiguration(LedConfiguration ledConfiguration) {
        // do nothing
    }

    @Override
    public void setTargetActivityGoal(int stepGoalToday, int stepGoalTomorrow) {
        // do nothing
    }

    @Override
    public void setStreamingEnabled(boolean streamingEnabled) {
        // do nothing
    }

    @Override
    public void startOtau(byte[] firmwareImage, byte[] firmwareSignature, byte[] firmwareKey, byte[] firmwareIv) {
        // do nothing
    }

    @Override
    public void startRecovery(byte[] firmwareImage, byte[] firmwareSignature, byte[] firmwareKey, byte[] firmwareIv) {
        // do nothing
    }

    @Override
    public ReignState getState() {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static class MockDataChunk {
        protected final ActivityType activityType;
        protected final int numEras;
        protected final int flags;

        /**
         * Private, so chunks are made only through the static factories below.
         */
        private MockDataChunk(ActivityType activityType, int numEras, int flags) {
            this.activityType = activityType;
            this.numEras = numEras;
            this.flags = flags;
        }

        public static MockDataChunk withMinutes(int minutes, ActivityType activityType) {
            // Eras last 2.5 minutes and the result is truncated: 10 minutes gives 4 eras, and 7
            // minutes gives (int)2.8 = 2.
            return new MockDataChunk(activityType, (int)(minutes/2.5), 0);
        }

        public static MockDataChunk withMinutes(int minutes, ActivityType activityType, int flags) {
            return new MockDataChunk(activityType, (int)(minutes/2.5), flags);
        }

        public static MockDataChunk withHours(int hours, ActivityType activityType) {
            // hours*60 is computed in int before dividing, so 1 hour gives 24 eras and 3 hours
            // gives 72.
            return new MockDataChunk(activityType, (int)(hours*60/2.5), 0);
        }

        public static MockDataChunk withHours(int hours, ActivityType activityType, int flags) {
            return new MockDataChunk(activityType, (int)(hours*60/2.5), flags);
        }

        /**
         * Returns one single-era chunk per era, so 2 hours yields 48 chunks. Each chunk is typeA
         * when nextFloat in [0, 1) falls below percentageA, so 0 or less gives all typeB and 1 or
         * more gives all typeA. The Random is unseeded, so the mix differs on every call.
         */
        public static List<MockDataChunk> randomWithHours(int hours, ActivityType typeA, ActivityType typeB, float percentageA) {
            ArrayList<MockDataChunk> data = new ArrayList<MockDataChunk>();
            int numEras = (int)(hours * 60 / 2.5);
            Random random = new Random();
            for(int i=0; i<numEras; i++) {
                float f = random.nextFloat();
                if(f < percentageA) {
                    data.add(new MockDataChunk(typeA, 1, 0));
                } else {
                    data.add(new MockDataChunk(typeB, 1, 0));
                }
            }
            return data;
        }

        /**
         * Same as the overload above, except that every chunk carries the given flags instead of
         * 0.
         */
        public static List<MockDataChunk> randomWithHours(int hours, ActivityType typeA, ActivityType typeB, float percentageA, int flags) {
            ArrayList<MockDataChunk> data = new ArrayList<MockDataChunk>();
            int numEras = (int)(hours * 60 / 2.5);
            Random random = new Random();
            for(int i=0; i<numEras; i++) {
                float f = random.nextFloat();
                if(f < percentageA) {
                    data.add(new MockDataChunk(typeA, 1, flags));
                } else {
                    data.add(new MockDataChunk(typeB, 1, flags));
                }
            }
            return data;
        }
    }
}
