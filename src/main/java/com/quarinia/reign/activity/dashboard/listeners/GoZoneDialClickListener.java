/*
 * Callback a dial view uses to report that its start-test control was tapped.
 */
package com.quarinia.reign.activity.dashboard.listeners;

public interface GoZoneDialClickListener
{
    void onStartTestClicked();
}
