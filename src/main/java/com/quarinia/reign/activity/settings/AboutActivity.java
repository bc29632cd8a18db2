/*
 * Supplies a new AboutFragment through the createFragment hook of SingleFragmentActivity and
 * defines nothing else.
 */
package com.quarinia.reign.activity.settings;

import android.support.v4.app.Fragment;

import com.quarinia.reign.activity.base.SingleFragmentActivity;
import com.quarinia.reign.activity.settings.fragment.AboutFragment;

public class AboutActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new AboutFragment();
    }
}
