/*
 * Collects five workout and sleep answers in a sign-up step and copies them into a User. Each
 * clickable TextView opens one of three nested DialogFragments, which gets the current selection
 * plus a callback; the callback writes the answer back into a selected* field and shows it in the
 * matching selection TextView. The base fragment's validateData and saveUserData then read those
 * fields, so the callbacks must have run before a save. Bedtime also has a dismiss hook that asks
 * the user to confirm a bedtime that isNormalBedtime rejects.
 */
package com.quarinia.reign.activity.user.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.dialogs.GenericPickerDialog;
import com.quarinia.reign.activity.user.dialogs.TimeDurationPickerDialog;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.api.objects.UserInfo;
import com.quarinia.reign.helpers.DateHelpers;

import org.joda.time.DateTime;

public class UserDetailsPartThree extends BaseUserDetailsFragment {

  private static final String TAG = "UserDetailsPartThree";
  private static final int NORMAL_BEDTIME_MINUTES = 22 * 60;
  private static final int NORMAL_SLEEPTIME_MINUTES = 8 * 60;
  private static final int NORMAL_WAKETIME_MINUTES = 6 * 60;

  /**
   * Picker answers start at -1, meaning not chosen, which validateData checks for; the workout
   * fields hold array indexes, bedtime is minutes after midnight and sleep amount is total
   * minutes.
   */
  private int selectedWorkOutDays = -1;
  /**
   * Starts at 1 rather than -1, so intensity counts as chosen in validateData even if its picker
   * is never opened, and that picker first opens on index 1.
   */
  private int selectedWorkOutIntensity = 1;
  private int selectedWorkOutLength = -1;
  private int selectedBedTime = -1;
  private int selectedSleepAmount = -1;

  private TextView moreQuestionsHeader;
  private TextView workOutDays;
  private TextView workOutDaysSelection;
  private TextView workOutIntensity;
  private TextView workoutLength;
  private TextView workOutLengthSelection;
  private TextView bedTime;
  private TextView bedTimeSelection;
  private TextView sleepAmount;
  private TextView sleepAmountSelection;

  private Typeface regular;
  private Typeface bold;

  private static final int DEFAULT_BED_TIME_MINUTES = 22 * 60;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_details_part_three,
        container, false);
    // The views must be looked up here, before any click handler runs, because every handler
    // writes to these fields.
    initView(view);
    return view;
  }

  private void initView(View view) {
    moreQuestionsHeader = (TextView) view.findViewById(R.id.more_questions_header);
    workOutDays = (TextView) view.findViewById(R.id.tv_button_workout_days);
    workOutDaysSelection = (TextView) view.findViewById(R.id.tv_button_workout_days_selection);
    workOutIntensity = (TextView) view.findViewById(R.id.tv_button_workout_intensity);
    workoutLength = (TextView) view.findViewById(R.id.tv_button_workout_duration);
    workOutLengthSelection = (TextView) view.findViewById(R.id.tv_button_workout_duration_selection);
    bedTime = (TextView) view.findViewById(R.id.tv_button_bed_time);
    bedTimeSelection = (TextView) view.findViewById(R.id.tv_button_bed_time_selection);
    sleepAmount = (TextView) view.findViewById(R.id.tv_button_sleep);
    sleepAmountSelection = (TextView) view.findViewById(R.id.tv_button_sleep_selection);

    workOutDays.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GenericPickerDialogFragment workoutDaysSelect = new GenericPickerDialogFragment();
        // Passing -1 is allowed: setSelectionIndex turns it into index 0, so an unanswered picker
        // opens on its first entry.
        workoutDaysSelect.setSelectionIndex(selectedWorkOutDays);
        workoutDaysSelect.setData(getResources().getStringArray(R.array.array_workout_number_days));
        workoutDaysSelect.setTitle(getString(R.string.text_user_setup_three_days_workout));
        workoutDaysSelect.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
          @Override
          public void onGenericPickerSet(int arrayIndex, String displayValue) {
            selectedWorkOutDays = arrayIndex;
            workOutDaysSelection.setVisibility(View.VISIBLE);
            workOutDaysSelection.setText(displayValue);
          }
        });
        // Each tap builds a new fragment, so its title, data and starting index always come from
        // the current field values.
        workoutDaysSelect.show(getActivity().getSupportFragmentManager(), "workoutDaysSelect");
      }
    });

    workOutIntensity.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GenericPickerDialogFragment workoutIntensitySelect = new GenericPickerDialogFragment();
        workoutIntensitySelect.setSelectionIndex(selectedWorkOutIntensity);
        workoutIntensitySelect.setData(getResources().getStringArray(R.array.array_workout_intensity));
        workoutIntensitySelect.setTitle(getString(R.string.text_user_setup_three_intensity_workout));
        workoutIntensitySelect.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
          @Override
          public void onGenericPickerSet(int arrayIndex, String displayValue) {
            selectedWorkOutIntensity = arrayIndex;
          }
        });
        workoutIntensitySelect.show(getActivity().getSupportFragmentManager(), "workoutIntensitySelect");
      }
    });

    workoutLength.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GenericPickerDialogFragment workoutLengthSelect = new GenericPickerDialogFragment();
        workoutLengthSelect.setSelectionIndex(selectedWorkOutLength);
        workoutLengthSelect.setData(getResources().getStringArray(R.array.array_workout_duration));
        workoutLengthSelect.setTitle(getString(R.string.text_user_setup_three_workout_duration));
        workoutLengthSelect.setGenericPickerSetListener(new GenericPickerDialog.GenericPickerSetListener() {
          @Override
          public void onGenericPickerSet(int arrayIndex, String displayValue) {
            selectedWorkOutLength = arrayIndex;
            workOutLengthSelection.setVisibility(View.VISIBLE);
            workOutLengthSelection.setText(displayValue);
          }
        });
        workoutLengthSelect.show(getActivity().getSupportFragmentManager(), "workoutLengthSelect");
      }
    });

    bedTime.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
        timePickerDialogFragment.setTime(selectedBedTime);
        timePickerDialogFragment.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
            // Stores the time as minutes after midnight, for example 22:30 becomes 22 * 60 + 30 =
            // 1350.
            selectedBedTime = hour * 60 + minutes;
            bedTimeSelection.setVisibility(View.VISIBLE);
            // Today's date is used only to carry the hour and minute, so the helper can format the
            // label in 12 or 24 hour style.
            bedTimeSelection.setText(DateHelpers
                .formatTime12or24(DateTime
                        .now()
                        .withHourOfDay(hour)
                        .withMinuteOfHour(minutes),
                  getContext()));
          }
        });
        timePickerDialogFragment.show(getActivity().getSupportFragmentManager(), "bedTimePicker");
        // The hook is set on the same fragment instance, which calls it from onDismiss each time
        // the dialog closes, whether or not a time was set. If the user backs out before ever
        // choosing, selectedBedTime stays -1, isNormalBedtime(-1) is true because -1 is below 360,
        // and no warning appears.
        timePickerDialogFragment.setBedTimeDismissedListener(new BedTimeDismissedListener() {
          @Override
          public void onBedTimeDismissed(DialogInterface dialog) {
            if (!isNormalBedtime(selectedBedTime)) {
              new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.user_signup_bedtime_confirm_title))
                .setMessage(String.format(getString(R.string.user_signup_bedtime_confirm_message),
                  DateHelpers.formatTime12or24(
                      DateTime
                          .now()
                          .withMillisOfDay((int) (selectedBedTime * 60 * 1000f)),
                      getContext())
                  ))
                .setPositiveButton(getString(R.string.yes), null)
                .setNegativeButton(getString(R.string.change), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Reopens the bedtime picker through its own click handler, so the new choice
                    // gets the same check when that dialog is dismissed.
                    bedTime.performClick();
                  }
                })
                .create().show();
            }
          }
        });
      }
    });

    sleepAmount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TimeDurationDialogFragment sleepAmountSelect = new TimeDurationDialogFragment();
        // Passes the stored total minutes; TimeDurationDialogFragment only presets the picker when
        // this is above zero, so -1 leaves the picker on its own default.
        sleepAmountSelect.setTime(selectedSleepAmount);
        sleepAmountSelect.setTitle(getString(R.string.new_user_sleep_text));
        sleepAmountSelect.setTimeDurationListener(new TimeDurationPickerDialog.TimeDurationSetListener() {
          @Override
          public void onTimeDurationSet(int hours, int minutes) {
            selectedSleepAmount = hours * 60 + minutes;
            sleepAmountSelection.setVisibility(View.VISIBLE);
            // For example 7 hours and 5 minutes gives "7 hours and 05 minutes".
            sleepAmountSelection.setText(hours + " hours and " + padMinutes(minutes) + " minutes");
          }
        });
        sleepAmountSelect.show(getActivity().getSupportFragmentManager(), "sleepAmountSelect");
      }
    });
  }

  // Bedtimes after 14:00 or before the normal wake time count as normal
  private boolean isNormalBedtime(int bedTime) {
    // 840 is 14 * 60 and NORMAL_WAKETIME_MINUTES is 360, so for example 1350 (22:30) and 60
    // (01:00) are normal, while 480 (08:00) and exactly 840 are not.
    return (bedTime > 840) ||
      bedTime < (NORMAL_WAKETIME_MINUTES);
  }

  @Override
  public boolean validateData() {
    // Checks run in a fixed order and stop at the first unanswered question, so at most one toast
    // is shown per call.
    boolean valid = false;

    if (selectedWorkOutDays == -1) {
      Toast.makeText(getActivity(), getString(R.string.error_select_workout_days), Toast.LENGTH_LONG).show();
    } else if (selectedWorkOutIntensity == -1) {
      Toast.makeText(getActivity(), getString(R.string.error_select_workout_intensity), Toast.LENGTH_LONG).show();
    } else if (selectedWorkOutLength == -1) {
      Toast.makeText(getActivity(), getString(R.string.error_select_workout_length), Toast.LENGTH_LONG).show();
    } else if (selectedBedTime == -1) {
      Toast.makeText(getActivity(), getString(R.string.error_select_bed_time), Toast.LENGTH_LONG).show();
    } else if (selectedSleepAmount == -1) {
      Toast.makeText(getActivity(), getString(R.string.error_select_sleep_amount), Toast.LENGTH_LONG).show();
    } else {
      valid = true;
    }
    return valid;
  }

  @Override
  public void saveUserData(User user) {
    UserInfo userInfo = user.getUserInfo();
    // A user with no UserInfo yet gets a new one, which is attached by setUserInfo at the end.
    if (userInfo == null) {
      userInfo = new UserInfo();
    }
    // The workout answers are saved as picker array indexes, not as the displayed strings.
    userInfo.setUserWorkOutDays(selectedWorkOutDays);
    userInfo.setUserWorkoutIntensity(selectedWorkOutIntensity);
    userInfo.setUserWorkoutLength(selectedWorkOutLength);


    // Both values are multiplied by 60, turning minutes into seconds: bedtime 1350 becomes 81,000
    // and sleep 480 becomes 28,800.
    user.setBedTime(selectedBedTime * 60);
    user.setOptimalSleepAmount(selectedSleepAmount * 60);
    user.setUserInfo(userInfo);
  }


  /**
   * Adds a leading zero to one-digit values, so 5 gives "05" while 30 stays "30"; values of two or
   * more digits are unchanged.
   */
  private String padMinutes(int min) {
    String minutes = Integer.toString(min);
    if (minutes.length() < 2) {
      minutes = "0" + minutes;
    }
    return minutes;
  }

  /**
   * Lets the enclosing fragment run code after the time picker closes, since a TimePickerDialog
   * listener only fires when a time is set.
   */
  private interface BedTimeDismissedListener {
    void onBedTimeDismissed(DialogInterface dialog);
  }

  /**
   * Wraps a TimePickerDialog in a DialogFragment; the caller must call setTime and the listener
   * setters before the dialog is created.
   */
  public static class TimePickerDialogFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private int selectedTimeMin;
    private BedTimeDismissedListener bedTimeDismissedListener;

    public void setTimeSetListener(TimePickerDialog.OnTimeSetListener timeSetListener) {
      this.timeSetListener = timeSetListener;
    }

    public void setTime(int selectedTimeMin) {
      this.selectedTimeMin = selectedTimeMin;
    }

    public void setBedTimeDismissedListener(BedTimeDismissedListener listener) {
      this.bedTimeDismissedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Any value that is not above zero, including -1 for unset and 0 for midnight, falls back to
      // 22:00 (1320 minutes).
      selectedTimeMin = selectedTimeMin > 0 ? selectedTimeMin : DEFAULT_BED_TIME_MINUTES;
      // Splits the minutes into hour and minute, for example 1350 gives 22 and 30, and follows the
      // device's 24 hour setting.
      TimePickerDialog timePickerDialog = new TimePickerDialog(
          getActivity(),
          timeSetListener,
          selectedTimeMin / 60,
          selectedTimeMin % 60,
          DateFormat.is24HourFormat(getActivity()));
      return timePickerDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      // The superclass dismissal runs before the hook, so the dialog is already closed when the
      // confirmation alert may open.
      super.onDismiss(dialog);
      if (bedTimeDismissedListener != null) {
        bedTimeDismissedListener.onBedTimeDismissed(dialog);
      }
    }
  }

  /**
   * Wraps a TimeDurationPickerDialog; title, listener and starting time must be set before the
   * dialog is created.
   */
  public static class TimeDurationDialogFragment extends DialogFragment {

    private TimeDurationPickerDialog.TimeDurationSetListener timeDurationListener;
    private int selectedTimeMin;
    private String title;

    public void setTimeDurationListener(TimeDurationPickerDialog.TimeDurationSetListener timeDurationListener) {
      this.timeDurationListener = timeDurationListener;
    }

    public void setTime(int selectedTimeMin) {
      this.selectedTimeMin = selectedTimeMin;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      TimeDurationPickerDialog timeDurationPickerDialog = new TimeDurationPickerDialog(getActivity());
      timeDurationPickerDialog.setTitle(title);
      timeDurationPickerDialog.setTimeDurationListener(timeDurationListener);
      if (selectedTimeMin > 0) {
        // Passes the hours and the leftover minutes divided by five, for example 475 minutes gives
        // 7 and 55 / 5 = 11.
        timeDurationPickerDialog.setTime(selectedTimeMin / 60, ((selectedTimeMin % 60) / 5));
      }
      return timeDurationPickerDialog;
    }
  }

  public static class GenericPickerDialogFragment extends DialogFragment {

    // DialogFragment used to display GenericPickerDialogs when the user taps on the workout days
    // workout intensity or workout length details.

    private GenericPickerDialog.GenericPickerSetListener genericPickerSetListener;
    private String[] pickerData;
    private String title;
    /**
     * Index of the entry to preselect; never -1 once set through setSelectionIndex.
     */
    private int selectionIndex;

    public void setGenericPickerSetListener(GenericPickerDialog.GenericPickerSetListener genericPickerSetListener) {
      this.genericPickerSetListener = genericPickerSetListener;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void setData(String[] pickerData) {
      this.pickerData = pickerData;
    }

    public void setSelectionIndex(int selectionIndex) {
      this.selectionIndex = selectionIndex;
      if (this.selectionIndex == -1) {
        this.selectionIndex = 0;
      }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Keeps the data, title and index across fragment recreation; the listener is not put in the
      // bundle.
      outState.putStringArray("pickerData", pickerData);
      outState.putString("title", title);
      outState.putInt("selectionIndex", selectionIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The saved bundle is used only when the fields are empty, which is the case for a fragment
      // rebuilt by the system rather than one set up by a click handler.
      if (savedInstanceState != null && pickerData == null) {
        pickerData = savedInstanceState.getStringArray("pickerData");
        title = savedInstanceState.getString("title");
        selectionIndex = savedInstanceState.getInt("selectionIndex", 0);
      }
      GenericPickerDialog genericPickerDialog = new GenericPickerDialog(getActivity());
      genericPickerDialog.setGenericPickerSetListener(genericPickerSetListener);
      genericPickerDialog.setPickerData(pickerData);
      genericPickerDialog.setTitle(title);
      // The selection is applied after the data, so the index refers to the array just given to
      // the dialog.
      genericPickerDialog.setSelected(selectionIndex);
      return genericPickerDialog;
    }
  }

}
