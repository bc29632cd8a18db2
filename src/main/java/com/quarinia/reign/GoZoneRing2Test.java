/*
 * Test screen that shows one GoZoneRingView2, puts it into the READY state and shows a toast when
 * its start dial is tapped.
 */
package com.quarinia.reign;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.gozone.GoZoneRingView2;
import com.quarinia.reign.activity.dashboard.listeners.GoZoneDialClickListener;

public class GoZoneRing2Test extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_zone_ring2_test);
        // The cast requires gozone_ring in this layout to be a GoZoneRingView2; otherwise it
        // throws ClassCastException.
        GoZoneRingView2 goZoneRingView2 = (GoZoneRingView2) findViewById(R.id.gozone_ring);
        // The ring starts out DONE, which has no start dial: ready it so the dial shows.
        goZoneRingView2.setGoZoneTestStatus(GoZoneRingView2.GoZoneTestStatus.READY);
        goZoneRingView2.setGoZoneDialClickListener(new GoZoneDialClickListener() {
            @Override
            public void onStartTestClicked() {
                // GoZoneRing2Test.this is needed because a bare this here is the listener, which
                // is not a Context.
                Toast.makeText(GoZoneRing2Test.this, "Start Clicked!", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
