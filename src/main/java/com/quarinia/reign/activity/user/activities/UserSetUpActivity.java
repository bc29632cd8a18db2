/*
 * Runs a four-page profile setup wizard in a pager. Each page is a BaseUserDetailsFragment that
 * validates its fields and writes them into one shared User. The right button validates and saves
 * the current page, then either moves forward or, on the last page, marks setup complete, saves
 * locally and sends the profile to the server. Success opens PairingActivity in a cleared task,
 * and failure shows an error dialog. Page changes drive the indicator bars, currentFragment and
 * the button bar. The User survives recreation through the saved-instance bundle.
 */
package com.quarinia.reign.activity.user.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.BuildConfig;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.settings.PairingActivity;
import com.quarinia.reign.activity.user.fragment.BaseUserDetailsFragment;
import com.quarinia.reign.activity.user.fragment.UserDetailsPartFour;
import com.quarinia.reign.activity.user.fragment.UserDetailsPartOne;
import com.quarinia.reign.activity.user.fragment.UserDetailsPartThree;
import com.quarinia.reign.activity.user.fragment.UserDetailsPartTwo;
import com.quarinia.reign.activity.user.views.UserSetUpViewPager;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.view.ButtonBar;

public class UserSetUpActivity extends AppCompatActivity {

    private static final String TAG = UserSetUpActivity.class.getSimpleName();

    //TODO: Create enum for setup page identifier, probably for use with a switch, and update constants
    private static final int SETUP_PAGE_COUNT = 4;
    /**
     * Bundle key shared by onSaveInstanceState, which writes the User, and onCreate, which reads
     * it back.
     */
    private static final String USER_SAVED_KEY = "user";

    private ButtonBar mButtonBar;
    private TextView userDetailsTitle;
    private View page1Indicator;
    private View page2Indicator;
    private View page3Indicator;
    private View page4Indicator;
    private UserSetUpViewPager viewPager;
    /**
     * Single User instance that every page's saveUserData mutates in turn, so by the last page it
     * holds all four pages' input.
     */
    private User user;
    private PagerAdapter pagerAdapter;
    private UserDetailsPartOne userDetailsPartOne;
    private UserDetailsPartTwo userDetailsPartTwo;
    private UserDetailsPartThree userDetailsPartThree;
    private UserDetailsPartFour userDetailsPartFour;
    /**
     * Page whose validateData and saveUserData the right button calls; onPageSelected and
     * instantiateItem both reassign it.
     */
    private BaseUserDetailsFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_up);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter is set before these fragments exist. The pager only asks getItem for pages
        // when it is laid out, after onCreate returns, so on a fresh start it gets these instances.
        initView();
        userDetailsPartOne = new UserDetailsPartOne();
        userDetailsPartTwo = new UserDetailsPartTwo();
        userDetailsPartThree = new UserDetailsPartThree();
        userDetailsPartFour = new UserDetailsPartFour();

        // After recreation the partly filled User comes from the bundle; on a fresh start it is
        // loaded as the logged-in user.
        if (savedInstanceState != null) {
            user = (User) savedInstanceState.getSerializable(USER_SAVED_KEY);
        } else {
            user = User.getLoggedInUser(this);
        }

        // On recreation instantiateItem later re-points this at the restored fragment for the
        // pager's current page.
        currentFragment = userDetailsPartOne;
    }

    private void initView() {

        mButtonBar = (ButtonBar) findViewById(R.id.setup_button_bar);
        viewPager = (UserSetUpViewPager) findViewById(R.id.pager);
        page1Indicator = findViewById(R.id.page_1_indicator);
        page2Indicator = findViewById(R.id.page_2_indicator);
        page3Indicator = findViewById(R.id.page_3_indicator);
        page4Indicator = findViewById(R.id.page_4_indicator);

        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With four pages and a limit of 4, every page is within reach of any other (at most 3
        // away), so all four stay attached and keep their fields.
        viewPager.setOffscreenPageLimit(SETUP_PAGE_COUNT);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //empty on purpose
            }

            @Override
            public void onPageSelected(int position) {
                // Indicator, then fragment, then buttons; updateBottomNavButtons reads
                // getCurrentItem rather than position.
                setCurrentPageIndicator(position);
                currentFragment = convertPositionToFragment(position);
                updateBottomNavButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //empty on purpose
            }
        });

        // Starts hidden because the wizard opens on page 0, and updateBottomNavButtons only runs
        // on a page change.
        mButtonBar.setLeftButtonVisibility(View.INVISIBLE);
        mButtonBar.setOnClickListener(new ButtonBar.ButtonBarClickListener() {
            @Override
            public void onLeftButtonClick() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }

            @Override
            public void onRightButtonClick() {
                final ProgressDialog updateUserDialog;
                // A page that fails validation leaves the user object and the page unchanged.
                if (currentFragment.validateData()) {

                    UiHelper.hideKeyboard(UserSetUpActivity.this);
                    // Saving happens before the last-page check, so the fourth page's data is
                    // already in user when it is uploaded.
                    currentFragment.saveUserData(user); //updates the current instance of user
                    user.toLog(currentFragment.getClass().getSimpleName());

                    // Index 3 is the last page, SETUP_PAGE_COUNT - 1.
                    if(viewPager.getCurrentItem() == 3) {

                        // Declared final so the anonymous callback can dismiss it; the isShowing
                        // checks avoid dismissing a dialog that is already closed.
                        updateUserDialog = new ProgressDialog(UserSetUpActivity.this);
                        updateUserDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        updateUserDialog.setTitle(getResources().getString(R.string.please_wait));
                        updateUserDialog.setMessage(getString(R.string.saving_user));
                        updateUserDialog.show();

                        // Setup is marked complete and written to the device before the server
                        // call, so the local copy carries the flag whatever the server answers.
                        user.setSetupComplete(true);
                        user.saveUserToDevice(UserSetUpActivity.this);
                        JaybirdApplication.setAppVersion(BuildConfig.VERSION_CODE);
                        user.toLog("Updating Profile at server");
                        new JaybirdAPIClient(user).
                                updateUser("self",
                                        user.getAuthToken(),
                                        user.toCloudUser(getApplicationContext()),
                                        new ReignCloudUserInfoCallback() {
                                            @Override
                                            public void onGetUserError (APIErrorType apiErrorType){
                                                // On error the wizard stays on the last page, so
                                                // pressing the right button again validates, saves
                                                // and retries the upload.
                                                if (updateUserDialog.isShowing()) {
                                                    updateUserDialog.dismiss();
                                                }
                                                showErrorDialog(apiErrorType);
                                            }

                                            @Override
                                            public void onGetUserSuccess (ReignCloudUser cloudUser){
                                                Log.d(TAG, "User Profile updated: " + cloudUser.toString());
                                                if (updateUserDialog.isShowing()) {
                                                    updateUserDialog.dismiss();
                                                }
                                                // The clear-task flags remove this activity and its
                                                // back stack, so back from pairing cannot return to
                                                // the wizard.
                                                Intent i = new Intent(UserSetUpActivity.this, PairingActivity.class);
                                                i.putExtra("setup_pairing", true);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            }
                                        });
                    } else {
                        // Moving the pager fires onPageSelected, which updates the indicators,
                        // currentFragment and buttons.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // This allows the user the ability to navigate back through the pages
        // using the back button rather than closing the activity
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Same position-to-field mapping as the adapter's getItem; any position outside 0–3 falls back
     * to part one.
     */
    private BaseUserDetailsFragment convertPositionToFragment (int position) {
        BaseUserDetailsFragment fragmentToSet;
        switch(position) {
            case 0: fragmentToSet = userDetailsPartOne;
                break;
            case 1: fragmentToSet = userDetailsPartTwo;
                break;
            case 2: fragmentToSet = userDetailsPartThree;
                break;
            case 3: fragmentToSet = userDetailsPartFour;
                break;
            // If we get here just go back to the default which is part one in this case
            default: fragmentToSet = userDetailsPartOne;
        }
        return fragmentToSet;
    }

    /**
     * The selected bar turns black and the other three light gray; an index outside 0–3 matches no
     * case and changes nothing. Before the first page change the bars show the layout's own
     * colours.
     */
    private void setCurrentPageIndicator(int index) {
        switch (index) {
            case 0: page1Indicator.setBackgroundColor(Color.BLACK);
                page2Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page3Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page4Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                break;
            case 1: page1Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page2Indicator.setBackgroundColor(Color.BLACK);
                page3Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page4Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                break;
            case 2: page1Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page2Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page3Indicator.setBackgroundColor(Color.BLACK);
                page4Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                break;
            case 3: page1Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page2Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page3Indicator.setBackgroundColor(getResources().getColor(R.color.jaybird_light_gray));
                page4Indicator.setBackgroundColor(Color.BLACK);
                break;
        }
    }

    /**
     * Back is hidden only on page 0, and the right button reads set_up_start_moving on page 3 and
     * next everywhere else.
     */
    private void updateBottomNavButtons() {
        if(viewPager.getCurrentItem() == 0) {
            mButtonBar.setLeftButtonVisibility(View.INVISIBLE);
        } else {
            mButtonBar.setLeftButtonVisibility(View.VISIBLE);
        }

        if(viewPager.getCurrentItem() == 3) {
            mButtonBar.setRightButtonText(getString(R.string.set_up_start_moving));
        } else {
            mButtonBar.setRightButtonText(getString(R.string.next));
        }
    }

    /**
     * UNAUTHORIZED maps to the credentials message, NETWORK to the no-internet message, and every
     * other type to the generic exception message.
     */
    public void showErrorDialog(APIErrorType apiErrorType) {
        int messageResourceId;
        switch (apiErrorType) {
            case UNAUTHORIZED:
                messageResourceId = R.string.api_login_error_credentials;
                break;
            case NETWORK:
                messageResourceId = R.string.no_internet_dialog;
                break;
            default:
                messageResourceId = R.string.api_login_error_exception;
                break;
        }
        String message = getString(messageResourceId);

        new AlertDialog.Builder(UserSetUpActivity.this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns the field itself, so a caller gets the same object the pages save into.
     */
    public User getCurrentUser() {
        return user;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The User object
        savedInstanceState.putSerializable(USER_SAVED_KEY, user);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Hands out the activity's pre-built instances instead of creating new ones.
         * FragmentStatePagerAdapter only calls this when it has no fragment for that position
         * already.
         */
        @Override
        public Fragment getItem(int position) {
            BaseUserDetailsFragment fragmentToSet;
            switch(position) {
                case 0: fragmentToSet = userDetailsPartOne;
                    break;
                case 1: fragmentToSet = userDetailsPartTwo;
                    break;
                case 2: fragmentToSet = userDetailsPartThree;
                    break;
                case 3: fragmentToSet = userDetailsPartFour;
                    break;
                // If we get here just go back to the default which is part one in this case
                default: fragmentToSet = userDetailsPartOne;
            }
            return fragmentToSet;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation super may return a fragment restored by the FragmentManager rather
            // than the new, unattached one onCreate made. Writing it back keeps the fields
            // pointing at the fragments on screen. For example, recreated on page 2,
            // userDetailsPartThree becomes the restored instance, and currentFragment is then
            // recomputed from it.
            Object fragment = super.instantiateItem(container, position);
            switch(position) {
                case 0: userDetailsPartOne = (UserDetailsPartOne) fragment;
                    break;
                case 1: userDetailsPartTwo = (UserDetailsPartTwo) fragment;
                    break;
                case 2: userDetailsPartThree = (UserDetailsPartThree) fragment;
                    break;
                case 3: userDetailsPartFour = (UserDetailsPartFour) fragment;
                    break;
            }
            currentFragment = convertPositionToFragment(viewPager.getCurrentItem());
            return fragment;
        }

        @Override
        public int getCount() {
            return SETUP_PAGE_COUNT;
        }
    }
}
