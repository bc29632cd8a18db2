/*
 * First step of sign-up or profile editing: it collects birthday, gender, unit system, height and
 * weight. Height is stored in meters and weight in kilograms, whatever units are shown. Each
 * picker dialog fragment receives the current value and the unit flag, then reports a new value
 * through a listener, after which the matching text field is redrawn in the selected units. The
 * toggle buttons mark the current choice by swapping between two single-color tints. If
 * setEditingProfile was called before the view is built, the loaded user's values fill the fields;
 * validateData checks the entries in a fixed order and saveUserData copies them into a User.
 */
package com.quarinia.reign.activity.user.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinia.reign.Constants;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.dialogs.HeightPickerDialog;
import com.quarinia.reign.activity.user.dialogs.WeightPickerDialog;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.enums.Gender;
import com.quarinia.reign.helpers.Conversions;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class UserDetailsPartOne extends BaseUserDetailsFragment {

    /**
     * In meters; initLayout uses it as the starting height, shown as 177 cm.
     */
    public static final float DEFAULT_HEIGHT = 1.77f;
    /**
     * In kilograms; the starting weight set in initLayout.
     */
    public static final float DEFAULT_WEIGHT = 90.7185f;
    private TextView getToKnowHeader;
    private EditText birthday;
    private AppCompatButton male;
    private AppCompatButton female;
    private AppCompatButton metric;
    private AppCompatButton imperial;
    private EditText height;
    private EditText weight;
    /**
     * Stays -1 until a gender is chosen, then holds MALE or FEMALE.
     */
    private int selectedGender = -1;
    private final int MALE = 0;
    private final int FEMALE = 1;
    private Typeface regular;
    private Typeface bold;
    /**
     * Stays -1 only until initLayout applies METRIC_UNITS.
     */
    private int selectedUnits = -1;
    private final int METRIC_UNITS = 0;
    private final int IMPERIAL_UNITS = 1;
    private ColorStateList selectedCsl;
    private ColorStateList unselectedCsl;
    /**
     * Null until a date is picked or loaded; saved as it stands.
     */
    private DateTime userBirthday;
    /**
     * -1 marks an unset value, but initLayout replaces both height and weight with the defaults.
     */
    private float userHeight = -1;
    private float userWeight = -1;
    /**
     * Checked first by validateData; set by the picker or by a non-null loaded birthday.
     */
    private boolean birthdaySelected = false;
    /**
     * Read in initLayout, so setEditingProfile must run before onCreateView.
     */
    private boolean isEditingProfile = false;
    private User loadedUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_details_part_one, container, false);

        // A single empty state set matches every state, so the button shows one tint whether it is
        // pressed, focused or disabled.
        selectedCsl = new ColorStateList(
                new int[][] {
                        new int[] {}},
                new int[] {
                        getResources().getColor(R.color.primary_600)
                }
        );
        unselectedCsl = new ColorStateList(new int[][]{new int[]{}},
                new int[] {getResources().getColor(R.color.accent_500)}
        );

        initLayout(view);
        setFonts();

        return view;
    }

    @SuppressLint("WrongViewCast")
    private void initLayout(View view) {
        // These defaults replace the -1 sentinels, so a user who never opens the pickers still
        // passes the height and weight checks and saves these values.
        userHeight = DEFAULT_HEIGHT;
        userWeight = DEFAULT_WEIGHT;

        getToKnowHeader = (TextView) view.findViewById(R.id.tv_sign_up_one_header);

        birthday = (EditText) view.findViewById(R.id.tv_birthday);
        male = (AppCompatButton) view.findViewById(R.id.tv_toggle_button_male);
        female = (AppCompatButton) view.findViewById(R.id.tv_toggle_button_female);
        metric = (AppCompatButton) view.findViewById(R.id.tv_toggle_button_metric);
        imperial = (AppCompatButton) view.findViewById(R.id.tv_toggle_button_imperial);

        height = (EditText) view.findViewById(R.id.tv_height);
        weight = (EditText) view.findViewById(R.id.tv_weight);

        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BirthdayPickerDialogFragment dialogFragment = new BirthdayPickerDialogFragment();
                dialogFragment.setDateTime(userBirthday);
                dialogFragment.setDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // validateData needs this flag; it is set here and for a loaded birthday.
                        birthdaySelected = true;
                        // monthOfYear is zero-based, which matches the month-name array, so 0
                        // gives the first name; LocalDate needs the value plus one.
                        String tvBirthday = new DateFormatSymbols().getMonths()[monthOfYear] + " " + dayOfMonth + " " + year;
                        userBirthday = new LocalDate(year, monthOfYear + 1, dayOfMonth).toDateTimeAtStartOfDay();
                        birthday.setText(tvBirthday);
                        birthday.setTextColor(getResources().getColor(R.color.text_black));
                        birthday.setTypeface(bold);
                    }
                });
                // Uses the activity's support fragment manager, so the host must be a
                // FragmentActivity.
                dialogFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGender(MALE);
            }
        });
        male.setSupportBackgroundTintList(unselectedCsl);

        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGender(FEMALE);
            }
        });
        female.setSupportBackgroundTintList(unselectedCsl);

        metric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUnit(METRIC_UNITS);
            }
        });

        imperial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUnit(IMPERIAL_UNITS);
            }
        });

        height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeightPickerDialogFragment dialogFragment = new HeightPickerDialogFragment();
                // The flag changes only the display units; the value passed in and returned stays
                // metric.
                dialogFragment.setMetric(selectedUnits == METRIC_UNITS);
                dialogFragment.setHeight(userHeight);
                dialogFragment.setHeightSetListener(new HeightPickerDialog.HeightSetListener() {
                    @Override
                    public void onHeightSet(float heightCm) {
                        // The listener reports centimeters; dividing by CM_PER_M keeps userHeight
                        // in meters.
                        userHeight = heightCm / Constants.CM_PER_M;
                        setHeightDisplay();
                        Log.d("User Height", "" + userHeight);
                    }
                });
                dialogFragment.show(getActivity().getSupportFragmentManager(), "heightPicker");
            }
        });

        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeightPickerFragmentDialog dialogFragment = new WeightPickerFragmentDialog();
                dialogFragment.setMetric(selectedUnits == METRIC_UNITS);
                dialogFragment.setWeight(userWeight);
                dialogFragment.setWeightSetListener(new WeightPickerDialog.WeightSetListener() {
                    @Override
                    public void onWeightSet(float kilos) {
                        // Arrives in kilograms in both unit modes, so no conversion is needed.
                        userWeight = kilos;
                        setWeightDisplay();
                        Log.d("Kilos:", "" + kilos);
                    }
                });
                dialogFragment.show(getActivity().getSupportFragmentManager(), "weightPicker");
            }
        });

        // Metric is the default; this call also draws the default height and weight into the
        // fields.
        toggleUnit(METRIC_UNITS);

        if (isEditingProfile) {
            setUserDataInViews();
        }
    }

    private void setUserDataInViews() {
        userBirthday = loadedUser.getBirthday();
        // Units are applied before height and weight are loaded, which is why the redraw calls at
        // the end are needed to show the loaded values.
        toggleUnit(loadedUser.isMetric() ? METRIC_UNITS : IMPERIAL_UNITS);
        userHeight = loadedUser.getHeight();
        userWeight = loadedUser.getWeight();

        // Any gender other than MALE, including null, selects FEMALE.
        toggleGender(loadedUser.getGender() != Gender.MALE ? FEMALE : MALE);

        if (userBirthday != null) {
            // getMonthOfYear is 1-based, hence the -1 to index the month-name array.
            String tvBirthday = new DateFormatSymbols().getMonths()[userBirthday.getMonthOfYear()-1] + " " + userBirthday.getDayOfMonth() + " " + userBirthday.getYear();
            birthdaySelected = true;
            birthday.setText(tvBirthday);
        }

        setHeightDisplay();
        setWeightDisplay();
    }

    private void setHeightDisplay() {

        // A zero or negative height leaves the field unchanged.
        if (userHeight > 0) {

            if (selectedUnits == METRIC_UNITS) {
                // Converts meters to centimeters and rounds, so 1.77 becomes 177 cm.
                height.setText(Math.round(userHeight * 100) + " " + getString(R.string.cm_label));
            } else {
                // Takes centimeters; the result holds feet at index 0 and inches at index 1.
                int[] imperial = Conversions.metricToImperial(userHeight * 100);
                height.setText(imperial[0] + " " + getString(R.string.ft_label)+ " " + imperial[1] + " " + getString(R.string.in_label));
            }
        }
    }

    private void setWeightDisplay() {

        if (userWeight > 0) {
            if (selectedUnits == METRIC_UNITS) {
                // Rounded to whole kilograms; the imperial branch converts to pounds first and
                // then rounds.
                weight.setText(Math.round(userWeight)+ " " + getString(R.string.kg_label));
            } else {
                weight.setText((Math.round(Conversions.kilosToPounds(userWeight))+ " " + getString(R.string.lbs_label)));
            }
        }
    }

    private void setFonts() {

    }

    /**
     * Any value other than MALE is treated as FEMALE for the tints.
     */
    private void toggleGender(int value) {

        Log.d("Selected Gender: ", value == MALE ? "MALE" : "FEMALE");

        if (value == MALE) {
            male.setSupportBackgroundTintList(selectedCsl);
            female.setSupportBackgroundTintList(unselectedCsl);
        } else {
            male.setSupportBackgroundTintList(unselectedCsl);
            female.setSupportBackgroundTintList(selectedCsl);
        }

        selectedGender = value;
    }

    protected void toggleUnit(int value) {

        Log.d("Selected Units: ", value == METRIC_UNITS ? "METRIC" : "IMPERIAL");

        if (value == METRIC_UNITS) {
            metric.setSupportBackgroundTintList(selectedCsl);
            imperial.setSupportBackgroundTintList(unselectedCsl);
        } else {
            metric.setSupportBackgroundTintList(unselectedCsl);
            imperial.setSupportBackgroundTintList(selectedCsl);
        }

        // Only the display changes; stored height and weight stay metric, so switching units back
        // and forth loses nothing.
        selectedUnits = value;
        setWeightDisplay();
        setHeightDisplay();
    }

    public static class BirthdayPickerDialogFragment extends DialogFragment {
        /**
         * Defaults to today; month is kept 1-based here and made 0-based when the dialog is
         * created.
         */
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        private DatePickerDialog.OnDateSetListener dateSetListener;

        public void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
            this.dateSetListener = dateSetListener;
        }

        /**
         * A null date leaves today's date in place.
         */
        public void setDateTime(DateTime dateTime) {
            if (dateTime != null) {
                year = dateTime.getYear();
                month = dateTime.getMonthOfYear();
                day = dateTime.getDayOfMonth();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month - 1, day);
            // The latest date that can be picked is 13 years before now.
            DateTime dt = new DateTime().minusYears(13);
            datePickerDialog.getDatePicker().setMaxDate(dt.getMillis());
            datePickerDialog.setTitle("");
            return datePickerDialog;
        }
    }

    public static class HeightPickerDialogFragment extends DialogFragment {

        private HeightPickerDialog.HeightSetListener heightSetListener;
        boolean isMetric = true;
        float height;

        public void setMetric(boolean isMetric) {
            this.isMetric = isMetric;
        }

        public void setHeightSetListener(
                HeightPickerDialog.HeightSetListener heightSetListener) {
            this.heightSetListener = heightSetListener;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create a new instance of HeightPickerDialog and return it
            HeightPickerDialog dialog = new HeightPickerDialog(getActivity());
            Log.d("Is Metric", "" + isMetric);
            dialog.setMetric(isMetric);
            dialog.setHeightSetListener(heightSetListener);
            // Converts meters to centimeters, the same unit the height listener reports back.
            dialog.setHeight(height * 100);
            return dialog;
        }
    }

    public static class WeightPickerFragmentDialog extends DialogFragment {

        boolean isMetric = true;
        float weight;
        private WeightPickerDialog.WeightSetListener weightSetListener;

        public void setMetric(boolean isMetric) {
            this.isMetric = isMetric;
        }

        public void setWeightSetListener(
                WeightPickerDialog.WeightSetListener weightSetListener) {
            this.weightSetListener = weightSetListener;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create a new instance of WeightPickerDialog and return it
            WeightPickerDialog dialog = new WeightPickerDialog(getActivity());
            dialog.setMetric(isMetric);
            dialog.setWeightListener(weightSetListener);
            // The weight is passed unchanged, in the kilograms this fragment stores.
            dialog.setWeight(weight);
            return dialog;
        }
    }

    @Override
    public boolean validateData() {
        // Checks stop at the first failure, so only one toast appears, in the order birthday,
        // gender, height, weight.
        boolean isValid = false;
        if (!birthdaySelected) {
            Toast.makeText(getActivity(), R.string.error_signup_birthday, Toast.LENGTH_LONG).show();
        } else if (selectedGender == -1) {
            Toast.makeText(getActivity(), R.string.error_signup_gender, Toast.LENGTH_LONG).show();
        } else if (userHeight == -1) {
            Toast.makeText(getActivity(), R.string.error_signup_height, Toast.LENGTH_LONG).show();
        } else if (userWeight == -1) {
            Toast.makeText(getActivity(), R.string.error_signup_weight, Toast.LENGTH_LONG).show();
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void saveUserData(User user) {
        user.setBirthday(userBirthday);
        // Compares with literals equal to MALE and METRIC_UNITS; an unset gender (-1) maps to
        // FEMALE, and validateData is what rejects -1.
        user.setGender(selectedGender == 0 ? Gender.MALE : Gender.FEMALE);
        user.setMetric(selectedUnits == 0);
        user.setWeight(userWeight);
        user.setHeight(userHeight);
        user.toLog("Height Test");
    }

    /**
     * Only stores the values; they take effect when initLayout runs in onCreateView.
     */
    public void setEditingProfile(boolean isEditingProfile, User user) {
        this.loadedUser = user;
        this.isEditingProfile = isEditingProfile;
    }
}
