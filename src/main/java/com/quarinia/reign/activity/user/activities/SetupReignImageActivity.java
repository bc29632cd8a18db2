/*
 * Shows one step of device setup as a title, subtitle, picture and Next button, with the step
 * picked by an Image value sent in the launching intent under KEY_IMAGE_TYPE. initView fills the
 * views for the current imageType and rebinds Next. CHARGING moves on to user creation. PAIRING
 * switches in place to FIT by setting the field and calling initView again. FIT opens the
 * dashboard in a cleared task. Back, the home button and a launch without extras all return to the
 * user splash screen and finish this activity.
 */
package com.quarinia.reign.activity.user.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.view.fonts.JaybirdFonts;

/**
 * Activity to setup the users device. Display the image relative to what is
 * currently being done to the device.
 */
public class SetupReignImageActivity extends Activity {

    /**
     * Intent extra key; its value is read back by a cast to Image, so it has to be put as that
     * enum, which travels as a Serializable.
     */
    public static final String KEY_IMAGE_TYPE = "image_type";
    private TextView headerText;
    private TextView headerSubText;
    /**
     * Step being shown: starts as CHARGING, is replaced by the intent's value in onCreate, and
     * becomes FIT when Next is pressed on PAIRING.
     */
    private Image imageType = Image.CHARGING;

    /**
     * Sets up the activity layout and shows the image for the requested
     * setup step
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_reign_image);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageType = (Image) getIntent().getExtras().get(KEY_IMAGE_TYPE);
            Log.d("Image Type", imageType.toString());
        } else {
            Toast.makeText(this, getString(R.string.setup_reign_unknown_error), Toast.LENGTH_LONG)
                    .show();
            // Without extras the step is unknown, so the user sees an error and is sent back to
            // the splash screen.
            returnToUserSplash();
        }
        initView();
    }

    /**
     * Looks the views up again on each call, so the PAIRING handler can re-enter it to redraw as
     * FIT; each call replaces the Next button's listener.
     */
    private void initView(){
        headerText = (TextView) findViewById(R.id.setup_reign_text_title);
        headerSubText = (TextView) findViewById(R.id.setup_reign_text_sub_title);
        Button nextButton = (Button) findViewById(R.id.setup_reign_next);
        ImageView imageView = (ImageView) findViewById(R.id.setup_reign_image);
        // The default case does nothing, so an unlisted value keeps the layout's own texts and
        // image, though fonts are still applied below.
        switch (imageType) {
            case CHARGING:
                if (getActionBar() != null) {
                    getActionBar().setTitle("Charge");
                    UiHelper.setActionBarFont(this);
                }
                headerText.setText(getString(R.string.setup_reign_charge_title));
                headerSubText.setText(getString(R.string.setup_reign_charge_sub_title));
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.setup_charging));
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent signUpIntent = new Intent(SetupReignImageActivity.this,
                                UserCreationActivity.class);
                        startActivity(signUpIntent);
                        // finish removes this step from the stack, so back from user creation does
                        // not come here again.
                        finish();
                    }
                });
                break;
            case PAIRING:
                if (getActionBar() != null) {
                    getActionBar().setTitle("Pairing");
                    UiHelper.setActionBarFont(this);
                }
                headerText.setText(getString(R.string.setup_reign_fit_title));
                headerSubText.setText(getString(R.string.setup_reign_fit_sub_title));
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Advances inside this activity instead of starting a new one, so back on
                        // the FIT step still leads to the splash screen.
                        imageType = Image.FIT;
                        initView();
                    }
                });
                break;
            case FIT:
                if (getActionBar() != null) {
                    getActionBar().setTitle("Fit");
                    UiHelper.setActionBarFont(this);
                }
                headerText.setText(getString(R.string.setup_reign_fit_title));
                headerSubText.setText(getString(R.string.setup_reign_fit_sub_title));
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.setup_fit));
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {

                        Intent i = new Intent(SetupReignImageActivity.this, DashboardActivity.class);
                        // Clearing the task drops the whole setup flow, so back from the dashboard
                        // cannot reopen it.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                });
                break;
            default:
                break;
        }

        setFonts();
    }

    /**
     * Called to set the fonts of the view, for this view there will be two
     * fonts since there is a "bold" and "regular" font
     */
    private void setFonts() {
        // Two faces are used, bold for the title and regular for the subtitle; this runs at the
        // end of every initView call.
        Typeface regular = JaybirdFonts.getFontNormal(this);
        Typeface bold = JaybirdFonts.getFontBold(this);

        headerSubText.setTypeface(regular);
        headerText.setTypeface(bold);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToUserSplash();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        returnToUserSplash();
    }

    /**
     * Starts the splash screen without task flags and finishes this step; activities started
     * earlier in the task stay beneath it.
     */
    private void returnToUserSplash() {
        Intent i = new Intent(SetupReignImageActivity.this, UserSplashActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Setup steps: PAIRING leads to FIT within this activity, while CHARGING and FIT leave it on
     * Next.
     */
    public enum Image {
        CHARGING,
        PAIRING,
        FIT
    }
}
