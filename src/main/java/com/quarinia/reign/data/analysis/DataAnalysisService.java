/*
 * Runs data analysis on the IntentService worker thread and counts start requests, so that a burst
 * of requests leads to one analysis run. When the last queued intent has been handled it
 * broadcasts completion. Progress percentages from the analyzer are rebroadcast as intents through
 * the inner listener.
 */
package com.quarinia.reign.data.analysis;

import android.app.IntentService;
import android.content.Intent;

public class DataAnalysisService extends IntentService {

    public static final String TAG = DataAnalysisService.class.getSimpleName();

    /**
     * Counts intents that have been started but not yet handled. onStartCommand raises it on the
     * main thread and onHandleIntent lowers it on the worker thread, so every access is
     * synchronized.
     */
    private int queueSize = 0;

    public DataAnalysisService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            queueSize++;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int pending;
        synchronized (this) {
            pending = queueSize;
        }
        // Analysis runs only when this is the last pending intent. For example, three quick starts
        // skip the first two and analyze once.
        if (pending == 1) {
            DataStatusListener statusListener = new DataStatusListener();
            DataAnalyzer analyzer = new DataAnalyzer(getApplicationContext(), statusListener);
            analyzer.analyze();
        }

        boolean done;
        synchronized (this) {
            done = --queueSize == 0;
        }

        // Completion is broadcast only once the counter returns to zero, meaning no further intent
        // is waiting.
        if (done) {
            getApplicationContext().sendBroadcast(new Intent("com.quarinia.reign.data_analysis_complete"));
        }
    }

    public class DataStatusListener implements IDataAnalyzerStatusListener {

        @Override
        public void onAnalysisProgress(int progress) {
            Intent intent = new Intent();
            intent.setAction("com.quarinia.reign.analysis_progress");
            intent.putExtra("com.quarinia.reign.analysis_progress", progress);
            getApplicationContext().sendBroadcast(intent);
        }
    }
}
