/*
 * Hosts the history screen: a toolbar with navigation drawer, a swipeable tab pager, a share
 * action and a dismissible no-internet panel. The panel's visibility is set from a network check
 * on each resume and again on every NetworkChangePayload posted to the app's Otto bus.
 * Registration on the bus lasts only from onResume to onPause, so network events are received only
 * while the screen is in the foreground.
 */
package com.quarinia.reign.activity.history;

import android.app.ActivityManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.utils.Utils;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.helpers.NavDrawerHelper;
import com.quarinia.reign.helpers.NetworkHelper;
import com.quarinia.reign.helpers.ShareHelper;
import com.quarinia.reign.payloads.NetworkChangePayload;
import com.mikepenz.materialdrawer.Drawer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class HistoryActivity extends AppCompatActivity {

    public static final String TAG = HistoryActivity.class.getSimpleName();

    Drawer mDrawer;
    ViewPager mViewPager;
    HistoryDayWeekMonthYearPagerAdapter mPagerAdapter;

    Bus bus;

    private RelativeLayout mNoInternetLayout;
    private ImageView mHideInternetPanelImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Log the available heap space on the device
        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // The memory class is the per-app heap limit in megabytes; it is logged before
        // super.onCreate so it is recorded even if layout inflation fails.
        int memoryClass = activityManager.getMemoryClass();
        Crashlytics.log(Log.INFO, TAG, "Device has available heap size of: " + memoryClass + " MB");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Index 1 is this screen's drawer entry; onResume reselects the same index.
        mDrawer = NavDrawerHelper.make(this, toolbar, 1);
        mViewPager = (ViewPager)findViewById(R.id.history_view_pager);
        mPagerAdapter = new HistoryDayWeekMonthYearPagerAdapter(this, mViewPager);
        mViewPager.setAdapter(mPagerAdapter);
        PagerSlidingTabStrip pagerTabStrip = (PagerSlidingTabStrip) findViewById(R.id.history_tabs);
        pagerTabStrip.setViewPager(mViewPager);

        // Initialises the charting library's utility class with the app resources.
        Utils.init(getApplicationContext().getResources());

        mNoInternetLayout = (RelativeLayout) findViewById(R.id.history_no_internet_layout);
        mHideInternetPanelImage = (ImageView) findViewById(R.id.history_no_internet_close_imageview);
        // Closing hides the panel only until the next resume or network event runs the check
        // again.
        mHideInternetPanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoInternetLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register on the bus to receive network change events
        bus = JaybirdApplication.getBus();
        bus.register(this);

        if (mDrawer != null) {
            mDrawer.setSelection(1);
        }

        // Events posted while paused are missed, so the current state is checked on every resume.
        checkForInternetConnection();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister from the bus to stop receiving events
        bus = JaybirdApplication.getBus();
        bus.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);

        Drawable drawable;

        // Tint the share icon with the desired color
        drawable = menu.findItem(R.id.action_share).getIcon();

        if (drawable != null) {
            // Mutating first gives this icon its own drawable state, so the tint does not carry
            // over to other users of the same resource.
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.share_icon), PorterDuff.Mode.SRC_ATOP);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Launch the share intent when the share button is clicked
        switch (item.getItemId()) {

            case R.id.action_share:
                // Passes the share container view and the history share text to the helper.
                ShareHelper.share(
                        HistoryActivity.this,
                        findViewById(R.id.history_share_container),
                        getString(R.string.history_share));
                break;

            default:
                break;

        }

        // False is returned for every item, the share item included, so the selection is always
        // reported as unhandled.
        return false;
    }

    private void checkForInternetConnection() {
        if (!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            mNoInternetLayout.setVisibility(View.VISIBLE);
        } else {
            mNoInternetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Otto calls this for each posted NetworkChangePayload while the activity is registered.
     */
    @Subscribe
    public void getNetworkChangePayload(NetworkChangePayload message) {
        checkForInternetConnection();
    }
}
