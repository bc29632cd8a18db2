/*
 * Lets a user who cannot sign in request a password reset by giving an email and picking a
 * birthday, which are sent to the API client with the date as text. The birthday picker is a
 * dialog fragment that the activity supplies with a Context, a starting date and a listener. The
 * listener writes the chosen date back into userBirthday and the field label. A dialog then
 * reports missing input, rejection, other errors or success, and only success closes the screen.
 */
package com.quarinia.reign.activity.user.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.quarinia.reign.R;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudCallback;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.UiHelper;

import java.text.DateFormatSymbols;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class UserLoginTroubleActivity extends AppCompatActivity {
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Three outcomes for showDialog: BAD_DATA for missing input or an UNAUTHORIZED reply,
     * RESET_ERROR for any other API error, and SUCCESS.
     */
    private enum DialogType { BAD_DATA, RESET_ERROR, SUCCESS }

    private EditText email, birthday;
    private Button submitBtn;
    /**
     * Only the date the picker opens on until the user picks one; it is never submitted while
     * birthdaySelected is false.
     */
    private DateTime userBirthday = DateTime.now().minusYears(25);
    /**
     * Set only by the date listener, and resetPassword refuses to submit until it is true.
     */
    private boolean birthdaySelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login_trouble);

        initLayout();
        configLayout();

        // On recreation the fragment manager rebuilds the picker under the tag "datePicker" with
        // no Context or listener, because those are plain fields; reattaching them here keeps
        // onCreateDialog from receiving null.
        BirthdayPickerDialogFragment restoredPicker = (BirthdayPickerDialogFragment) getSupportFragmentManager().findFragmentByTag("datePicker");
        if (restoredPicker != null) {
            restoredPicker.setContext(this);
            restoredPicker.setDateSetListener(createBirthdayDateSetListener());
        }

        UiHelper.hideKeyboard(this);

    }

    private void initLayout() {
        email = (EditText) findViewById(R.id.et_user_email);
        birthday = (EditText) findViewById(R.id.et_birthday);
        submitBtn = (Button) findViewById(R.id.button_submit);
    }

    private void configLayout() {
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        // Setup DatePickerDialog
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UserLoginTroubleActivity.BirthdayPickerDialogFragment birthdayPickerDialogFragment = new UserLoginTroubleActivity.BirthdayPickerDialogFragment();
                birthdayPickerDialogFragment.setContext(UserLoginTroubleActivity.this);
                // The picker reopens on the last chosen date, or on the date 25 years back before
                // any choice.
                birthdayPickerDialogFragment.setDateTime(userBirthday);
                birthdayPickerDialogFragment.setDateSetListener(createBirthdayDateSetListener());
                birthdayPickerDialogFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });
    }

    private DatePickerDialog.OnDateSetListener createBirthdayDateSetListener() {
        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The month name comes from the default-locale DateFormatSymbols, giving a label
                // such as "<birthday text> - March 7 1990".
                String birthdayString = getString(R.string.birthday) + " - " + new DateFormatSymbols().getMonths()[month] + " " + day + " " + year;
                birthdaySelected = true;
                // The picker's month is 0-based. It indexes DateFormatSymbols months
                // directly but needs +1 for LocalDate. For example, 7 March 1990 arrives as
                // month 2, shows as "March", and is stored as the start of 1990-03-07.
                userBirthday = new LocalDate(year, month+1, day).toDateTimeAtStartOfDay();
                birthday.setText(birthdayString);
                birthday.setTextColor(getResources().getColor(R.color.text_black));

            }
        };
    }

    private void resetPassword() {
        String emailAddress = email.getText().toString().trim();
        // The email is trimmed first, so input of only spaces counts as empty; both a non-empty
        // email and a picked birthday are required.
        if( emailAddress.length() == 0 || !birthdaySelected) {

            showDialog(DialogType.BAD_DATA);

        } else {
            UiHelper.hideKeyboard(this);
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.user_working));
            dialog.show();
            // The date is sent in the pattern "YYYY-MM-dd": 7 March 1990 becomes "1990-03-07".
            Log.d(TAG, String.format("Submitting request for: %s BirthDate: %s", emailAddress, userBirthday.toString("YYYY-MM-dd")));
            new JaybirdAPIClient().resetPassword(emailAddress, userBirthday.toString("YYYY-MM-dd"), new ReignCloudCallback() {
                @Override
                public void onError(APIErrorType apiErrorType) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    // A rejected email and birthday pair gets the same message as blank input;
                    // every other error gets the generic reset error.
                    if(apiErrorType == APIErrorType.UNAUTHORIZED){
                        showDialog(DialogType.BAD_DATA);
                    } else {
                        showDialog(DialogType.RESET_ERROR);
                    }
                }

                @Override
                public void onSuccess() {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    showDialog(DialogType.SUCCESS);
                }
            });
        }
    }

    public void showDialog(final DialogType dialogType){
        // These defaults serve BAD_DATA; the other two types replace the message, and SUCCESS also
        // replaces the title.
        String message = getString(R.string.text_login_trouble_bad_data_message);
        String title = getString(R.string.error);
        if(dialogType == DialogType.RESET_ERROR) {
            message = getString(R.string.api_login_network_error);
        } else if(dialogType == DialogType.SUCCESS){
            message = getString(R.string.text_login_trouble_success_message);
            title = getString(R.string.success);
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only success closes the screen, so after an error the form stays filled
                        // for another try.
                        if(dialogType == DialogType.SUCCESS){
                            finish();
                        }
                    }
                })
                .show();

    }

    public static class BirthdayPickerDialogFragment extends DialogFragment {
        /**
         * Defaults to 1 January 1980 when setDateTime is never called or gets null; month is
         * 1-based here.
         */
        int year = 1980;
        int month = 1;
        int day = 1;
        private Context context;
        private DatePickerDialog.OnDateSetListener dateSetListener;

        public void setContext(Context context){
            this.context = context;
        }

        public void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener ){
            this.dateSetListener = dateSetListener;
        }

        public void setDateTime(DateTime dateTime){
            if(dateTime != null){
                year = dateTime.getYear();
                // Joda months run from 1 to 12, matching the 1-based field.
                month = dateTime.getMonthOfYear();
                day = dateTime.getDayOfMonth();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            // Subtracts 1 for the 0-based month of DatePickerDialog, so March, stored as 3, is
            // passed as 2; setContext must have been called before the dialog is shown.
            return new DatePickerDialog(context, dateSetListener, year, month-1, day);
        }


    }
}
