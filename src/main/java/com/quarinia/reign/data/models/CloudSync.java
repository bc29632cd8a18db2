package com.quarinia.reign.data.models;

import org.joda.time.DateTime;

/**
 * CloudSync class simply stores two methods of time:
 * When the last time was updated in the cloud, and the last time that the Reigner was updated
 * Simple a private data holder
 */
public class CloudSync {
    private DateTime cloudSyncDate;
    private DateTime lastSyncedTime;

    /**
     * Both times are fixed at construction. A new instance is needed to record another sync.
     */
    public CloudSync(DateTime cloudSyncDate, DateTime lastSyncedTime) {
        this.cloudSyncDate = cloudSyncDate;
        this.lastSyncedTime = lastSyncedTime;
    }

    public DateTime getCloudSyncDate() {
        return cloudSyncDate;
    }

    public DateTime getLastSyncedTime() {
        return lastSyncedTime;
    }
}
