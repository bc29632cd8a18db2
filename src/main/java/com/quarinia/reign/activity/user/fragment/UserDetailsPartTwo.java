/*
 * Collects how often the user does each of five activity kinds during account setup. Each row view
 * opens an ActivityPickerDialogFragment seeded with that row's current index, and the picker's
 * callback writes the chosen index and label back onto the row and into this fragment's fields.
 * reloadData pushes the stored fields onto the rows each time the layout is inflated, and
 * saveUserData copies only the five indices into the user's UserInfo. The nested dialog fragment
 * builds a GenericPickerDialog from a shared day-count string array and a title chosen by activity
 * type.
 */
package com.quarinia.reign.activity.user.fragment;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.dialogs.GenericPickerDialog;
import com.quarinia.reign.activity.user.views.ActivitySetupView2;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.api.objects.UserInfo;
import com.quarinia.reign.enums.ActivityType;

/**
 * Picks live in plain instance fields, so if the view is re-created for the same fragment
 * instance, reloadData re-applies them to the new rows.
 */
public class UserDetailsPartTwo extends BaseUserDetailsFragment {

    private TextView activitySelectHeader;
    private Typeface regular;
    private Typeface bold;
    private ActivitySetupView2 walking;
    private ActivitySetupView2 running;
    private ActivitySetupView2 biking;
    private ActivitySetupView2 swimming;
    private ActivitySetupView2 sport;

    /**
     * Each index is a position in the picker's array. Index 0 counts as not selected for the row
     * icon, and these five values are what saveUserData writes to UserInfo.
     */
    private int selectedWalking;
    private int selectedRunning;
    private int selectedBiking;
    private int selectedSwimming;
    private int selectedSport;

    /**
     * Label shown on each row. An empty string means nothing has been picked yet, and reloadData
     * then leaves that row's text as the layout set it.
     */
    private String selectedWalkingDisplay;
    private String selectedRunningDisplay;
    private String selectedBikingDisplay;
    private String selectedSwimmingDisplay;
    private String selectedSportDisplay;

    /**
     * Every activity starts at index 0 with an empty label, so every row begins grey with no time
     * text.
     */
    public UserDetailsPartTwo(){
        selectedWalking = 0;
        selectedRunning = 0;
        selectedBiking = 0;
        selectedSwimming = 0;
        selectedSport = 0;

        selectedWalkingDisplay = "";
        selectedRunningDisplay = "";
        selectedBikingDisplay = "";
        selectedSwimmingDisplay = "";
        selectedSportDisplay = "";
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View view = inflater.inflate(
                R.layout.fragment_user_details_part_two,
                container,
                false);

        initView(view);

        return view;
    }

    /**
     * The row lookups must come before reloadData, which dereferences every row field. The click
     * handlers are attached afterwards.
     */
    private void initView(final View view) {
        activitySelectHeader = (TextView) view.findViewById(R.id.activity_select_header);

        walking = (ActivitySetupView2) view.findViewById(R.id.view_activity_walking);
        running = (ActivitySetupView2) view.findViewById(R.id.view_activity_running);
        biking = (ActivitySetupView2) view.findViewById(R.id.view_activity_biking);
        swimming = (ActivitySetupView2) view.findViewById(R.id.view_activity_swimming);
        sport = (ActivitySetupView2) view.findViewById(R.id.view_activity_sport);

        reloadData();

        // The five handlers below share one pattern. Each click creates a new dialog, the type
        // picks the title, and the current index is passed so the picker reopens on the last
        // choice. The listener updates both the row and the stored fields.
        walking.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityPickerDialogFragment activityPickerDialogFragment = new ActivityPickerDialogFragment();
                activityPickerDialogFragment.setActivitySetupType(ActivityType.WALK);
                activityPickerDialogFragment.setStartingValueIndex(selectedWalking);
                activityPickerDialogFragment.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
                    @Override
                    public void onGenericPickerSet(int arrayIndex, String displayValue) {

                        // Index 0 gives a grey icon and any higher index gives green. For example,
                        // picking index 3 turns the walking icon green and shows its label. The
                        // label is applied even for index 0.
                        walking.setSelected(arrayIndex > 0);
                        walking.setActivityTimeSelection(displayValue);

                        selectedWalking = arrayIndex;
                        selectedWalkingDisplay = displayValue;
                    }
                });

                // Each activity has its own tag in the fragment manager. getActivity() is
                // dereferenced here, so this only works while the fragment is attached.
                activityPickerDialogFragment.show(
                        getActivity().getSupportFragmentManager(),
                        "walkingActivitySelect");
            }
        });

        running.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityPickerDialogFragment activityPickerDialogFragment = new ActivityPickerDialogFragment();
                activityPickerDialogFragment.setActivitySetupType(ActivityType.RUN);
                activityPickerDialogFragment.setStartingValueIndex(selectedRunning);
                activityPickerDialogFragment.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
                    @Override
                    public void onGenericPickerSet(int arrayIndex, String displayValue) {

                        running.setSelected(arrayIndex > 0);
                        running.setActivityTimeSelection(displayValue);

                        selectedRunning = arrayIndex;
                        selectedRunningDisplay = displayValue;
                    }
                });

                activityPickerDialogFragment.show(
                        getActivity().getSupportFragmentManager(),
                        "runningActivitySelect");
            }
        });

        biking.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityPickerDialogFragment activityPickerDialogFragment = new ActivityPickerDialogFragment();
                activityPickerDialogFragment.setActivitySetupType(ActivityType.CYCLE);
                activityPickerDialogFragment.setStartingValueIndex(selectedBiking);
                activityPickerDialogFragment.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
                    @Override
                    public void onGenericPickerSet(int arrayIndex, String displayValue) {

                        biking.setSelected(arrayIndex > 0);
                        biking.setActivityTimeSelection(displayValue);

                        selectedBiking = arrayIndex;
                        selectedBikingDisplay = displayValue;
                    }
                });

                activityPickerDialogFragment.show(
                        getActivity().getSupportFragmentManager(),
                        "bikingActivitySelect");
            }
        });

        swimming.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityPickerDialogFragment activityPickerDialogFragment = new ActivityPickerDialogFragment();
                activityPickerDialogFragment.setActivitySetupType(ActivityType.SWIM);
                activityPickerDialogFragment.setStartingValueIndex(selectedSwimming);
                activityPickerDialogFragment.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
                    @Override
                    public void onGenericPickerSet(int arrayIndex, String displayValue) {

                        swimming.setSelected(arrayIndex > 0);
                        swimming.setActivityTimeSelection(displayValue);

                        selectedSwimming = arrayIndex;
                        selectedSwimmingDisplay = displayValue;
                    }
                });

                activityPickerDialogFragment.show(
                        getActivity().getSupportFragmentManager(),
                        "swimmingActivitySelect");
            }
        });

        sport.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityPickerDialogFragment activityPickerDialogFragment = new ActivityPickerDialogFragment();
                activityPickerDialogFragment.setActivitySetupType(ActivityType.GENERAL_SPORT);
                activityPickerDialogFragment.setStartingValueIndex(selectedSport);
                activityPickerDialogFragment.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
                    @Override
                    public void onGenericPickerSet(int arrayIndex, String displayValue) {

                        sport.setSelected(arrayIndex > 0);
                        sport.setActivityTimeSelection(displayValue);

                        selectedSport = arrayIndex;
                        selectedSportDisplay = displayValue;
                    }
                });

                activityPickerDialogFragment.show(
                        getActivity().getSupportFragmentManager(),
                        "sportActivitySelect");
            }
        });
    }

    /**
     * Replays stored state onto freshly bound rows. For example, with selectedRunning = 2 and a
     * non-empty label, the running row turns green and shows that label again.
     */
    private void reloadData() {
        walking.setSelected(selectedWalking > 0);
        if (selectedWalkingDisplay.length() > 0) {
            walking.setActivityTimeSelection(selectedWalkingDisplay);
        }

        running.setSelected(selectedRunning > 0);
        if (selectedRunningDisplay.length() > 0) {
            running.setActivityTimeSelection(selectedRunningDisplay);
        }


        biking.setSelected(selectedBiking > 0);
        if (selectedBikingDisplay.length() > 0) {
            biking.setActivityTimeSelection(selectedBikingDisplay);
        }

        swimming.setSelected(selectedSwimming > 0);
        if (selectedSwimmingDisplay.length() > 0) {
            swimming.setActivityTimeSelection(selectedSwimmingDisplay);
        }

        sport.setSelected(selectedSport > 0);
        if (selectedSportDisplay.length() > 0) {
            sport.setActivityTimeSelection(selectedSportDisplay);
        }
    }

    /**
     * Nothing is checked: this returns true whatever the five indices hold.
     */
    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public void saveUserData(final User user) {
        // A user with no UserInfo gets a new one, which setUserInfo attaches at the end. Only the
        // indices are stored; the display labels are not saved.
        UserInfo userInfo = user.getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfo();
        }

        userInfo.setUserSelectedWalking(selectedWalking);
        userInfo.setUserSelectedBiking(selectedBiking);
        userInfo.setUserSelectedRunning(selectedRunning);
        userInfo.setUserSelectedSwimming(selectedSwimming);
        userInfo.setUserSelectedSport(selectedSport);

        user.setUserInfo(userInfo);
    }

    /**
     * Setters must be called before show, because onCreateDialog reads the type and start index to
     * build the picker.
     */
    public static class ActivityPickerDialogFragment extends DialogFragment {

        /**
         * Passed straight to the GenericPickerDialog. Only the type and start index go into the
         * saved state.
         */
        private GenericPickerDialog.GenericPickerSetListener genericPickerSetListener;
        private ActivityType activitySetupType;
        private int startIndex = 0;

        public void setGenericPickerSetListener(GenericPickerDialog.GenericPickerSetListener genericPickerSetListener) {
            this.genericPickerSetListener = genericPickerSetListener;
        }

        public void setActivitySetupType(final ActivityType activitySetupType) {
            this.activitySetupType = activitySetupType;
        }

        /**
         * -1 is mapped to 0. Any other value, including other negatives, is stored unchanged.
         */
        public void setStartingValueIndex(final int index) {
            if (index == -1) {
                this.startIndex = 0;
            }
            else {
                this.startIndex = index;
            }
        }

        /**
         * Saves the type and index so that a fragment re-created by the framework can rebuild the
         * same picker.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable("activitySetupType", activitySetupType);
            outState.putInt("startIndex", startIndex);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restores only when the type field is still null, as on a re-created instance. A
            // fragment configured through the setters keeps its values. A missing index falls back
            // to 0.
            if (savedInstanceState != null && activitySetupType == null) {
                activitySetupType = (ActivityType) savedInstanceState.getSerializable("activitySetupType");
                startIndex = savedInstanceState.getInt("startIndex", 0);
            }
            GenericPickerDialog genericPickerDialog = new GenericPickerDialog(getActivity());
            genericPickerDialog.setGenericPickerSetListener(genericPickerSetListener);
            // Every activity type uses the same day-count array; only the title differs.
            String[] pickerData = getResources().getStringArray(R.array.array_number_days);

            // The generic question is the title for any type that none of the five cases match.
            String title = getResources().getString(R.string.how_often_do_you_do_this_activity);
            switch (activitySetupType) {
                case WALK:
                    title = getString(R.string.setup_often_walk);
                    break;
                case RUN:
                    title = getString(R.string.setup_often_run);
                    break;
                case CYCLE:
                    title = getString(R.string.setup_often_bike);
                    break;
                case SWIM:
                    title = getString(R.string.setup_often_swim);
                    break;
                case GENERAL_SPORT:
                    title = getString(R.string.setup_often_sport);
                    break;
                default:
                    break;
            }

            genericPickerDialog.setPickerData(pickerData);
            genericPickerDialog.setTitle(title);
            // Preselects the starting row. For example, reopening walking after choosing index 3
            // opens on index 3.
            genericPickerDialog.setSelected(startIndex);

            return genericPickerDialog;
        }
    }
}
