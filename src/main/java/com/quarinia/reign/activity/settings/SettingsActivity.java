/*
 * Shows the settings screen in the shared single-fragment layout, under a toolbar linked to the
 * navigation drawer with the settings entry selected. The settings fragment is added through the
 * platform fragment manager.
 */
package com.quarinia.reign.activity.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.fragment.SettingsFragment;
import com.quarinia.reign.helpers.NavDrawerHelper;

/**
 * Hosts the SettingsFragment below a toolbar with the navigation drawer.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavDrawerHelper.make(this, toolbar, NavDrawerHelper.SELECTION_SETTINGS);

        // It is added only on first creation. After a re-creation the fragment manager has
        // restored the fragment already, and adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fragment_container, new SettingsFragment()).commit();
        }
    }
}
