/*
 * Edits the logged-in user's activity goal by hosting the UserDetailsPartFour fragment in
 * goal-editing mode. The save button asks the fragment to write its values into the user loaded in
 * onCreate, saves that user to the device and closes the screen. Nothing is sent over the network
 * in this file.
 */
package com.quarinia.reign.activity.user.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.fragment.UserDetailsPartFour;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.view.ButtonBar;

public class UserGoalActivity extends FragmentActivity {

    /**
     * Loaded once in onCreate and shared by the fragment and the save handler.
     */
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_goal);

        this.user = User.getLoggedInUser(this);

        // Setup Toolbar
        final ActionBar actionBar = getActionBar();
        // getActionBar can return null, for example with a theme that has no action bar, so the
        // title is set only when one exists.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.edit_activity_goal));
            UiHelper.setActionBarFont(this);
        }

        // We use UserDetailsPartFour to populate the View
        final UserDetailsPartFour userDetailsPartFour = new UserDetailsPartFour();
        Bundle b = new Bundle();
        // Goal-editing mode is passed both as a fragment argument and through setEditingGoal,
        // along with the user whose goal is being edited.
        b.putBoolean("editing_goal", true);
        userDetailsPartFour.setArguments(b);
        userDetailsPartFour.setEditingGoal(user);

        // replace drops any fragment already in the container before adding this one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, userDetailsPartFour)
                .commit();

        // Setup button bar
        ButtonBar buttonBar = (ButtonBar) findViewById(R.id.user_goal_button_bar);
        buttonBar.setOnClickListener(new ButtonBar.ButtonBarClickListener() {
            @Override
            public void onLeftButtonClick() {
                // intentionally blank
            }

            @Override
            public void onRightButtonClick() {
                final ProgressDialog updateGoalDialog = new ProgressDialog(UserGoalActivity.this);
                updateGoalDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                updateGoalDialog.setTitle(getResources().getString(R.string.please_wait));
                updateGoalDialog.setMessage(getString(R.string.saving_user));
                updateGoalDialog.show();

                // The fragment must write its values into user before the save below, or the old
                // goal would be stored.
                userDetailsPartFour.saveUserData(user);
                // Update user too
                user.saveUserToDevice(UserGoalActivity.this);

                // The dialog is shown and dismissed within this same synchronous handler, before
                // finish closes the screen.
                if (updateGoalDialog.isShowing()) updateGoalDialog.dismiss();
                finish();
            }
        });

        GAHelper.sendScreenHit(getApplicationContext(), getClass().getSimpleName());
    }

    /**
     * Shows the given text under an Error title, with an OK button that only dismisses the dialog.
     */
    public void showErrorDialog(String message) {
        new AlertDialog.Builder(UserGoalActivity.this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
