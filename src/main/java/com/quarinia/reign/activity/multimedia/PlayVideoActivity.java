package com.quarinia.reign.activity.multimedia;

import android.support.v4.app.Fragment;

import com.quarinia.reign.activity.base.SingleFragmentActivity;

/**
 * Hosts a PlayVideoFragment, which reads the video from this activity's intent.
 */
public class PlayVideoActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new PlayVideoFragment();
    }
}
