/*
 * Supplies a new NotificationsFragment through the createFragment hook of SingleFragmentActivity
 * and defines no behaviour of its own.
 */
package com.quarinia.reign.activity.settings;

import android.support.v4.app.Fragment;

import com.quarinia.reign.activity.base.SingleFragmentActivity;
import com.quarinia.reign.activity.settings.fragment.NotificationsFragment;

/**
 * Activity that wraps {@link NotificationsFragment}.
 *
 */
public class NotificationsActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new NotificationsFragment();
    }
}
