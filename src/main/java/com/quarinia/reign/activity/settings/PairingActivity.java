/*
 * Hosts a PairingFragment in the shared single-fragment layout. It passes the result of a
 * permission request on to whatever fragment sits in the container, if that fragment implements
 * the listener interface below.
 */
package com.quarinia.reign.activity.settings;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.base.SingleFragmentActivity;
import com.quarinia.reign.activity.settings.fragment.PairingFragment;

/**
 * Hosts a PairingFragment and hands it the answers to the permission requests.
 */
public class PairingActivity extends SingleFragmentActivity {

    /**
     * The listener is told only that the permissions changed, not which ones or with what result,
     * so the implementer has to check the permissions again itself.
     */
    public interface OnPermissionsUpdatedListener {
        void onPermissionsUpdated();
    }

    @Override
    protected Fragment createFragment() {
        return new PairingFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The super call runs first and keeps the base class's own handling of the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The instanceof check means a container fragment without the interface, or an empty
        // container, is skipped without error.
        if (fragment instanceof OnPermissionsUpdatedListener) {
            ((OnPermissionsUpdatedListener) fragment).onPermissionsUpdated();
        }
    }
}
