/*
 * Test screen that cycles three ring views on each button tap: sleep, then go zone, then activity,
 * then back to sleep. The ring field holds which view is currently shown.
 */
package com.quarinia.reign;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.quarinia.reign.activity.dashboard.view.rings.ActivityRing;
import com.quarinia.reign.activity.dashboard.view.rings.GoZoneRing;
import com.quarinia.reign.activity.dashboard.view.rings.SleepRing;

public class RingPlayground extends ActionBarActivity {
    
    boolean sleepShowing = true;
    /**
     * A plain field, not saved in onSaveInstanceState, so it goes back to 0 whenever the activity
     * is recreated.
     */
    int ring = 0;//0sleep, 1gozone, 2activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_playground);
        final SleepRing sleepRing = (SleepRing) findViewById(R.id.sleep_ring);
        final GoZoneRing goZoneRing = (GoZoneRing) findViewById(R.id.go_zone_ring);
        final ActivityRing activityRing = (ActivityRing) findViewById(R.id.activity_ring);
        Button toggle = (Button) findViewById(R.id.toggle);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch sets all three visibilities, so exactly one ring shows whatever the
                // earlier state was; e.g. with ring 1 the activity ring appears and ring becomes
                // 2. A value outside 0 to 2 matches no branch, and then taps do nothing.
                if (ring==0){
                    sleepRing.setVisibility(View.GONE);
                    goZoneRing.setVisibility(View.VISIBLE);
                    activityRing.setVisibility(View.GONE);
                    ring = 1;
                } else if (ring==1){
                    sleepRing.setVisibility(View.GONE);
                    goZoneRing.setVisibility(View.GONE);
                    activityRing.setVisibility(View.VISIBLE);
                    ring = 2;
                } else if (ring==2){
                    sleepRing.setVisibility(View.VISIBLE);
                    goZoneRing.setVisibility(View.GONE);
                    activityRing.setVisibility(View.GONE);
                    ring = 0;
                }
            }
        });
    }
}
