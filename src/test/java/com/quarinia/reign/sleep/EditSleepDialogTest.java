/*
 * Tests EditSleepDialog in 12-hour mode, with Joda time fixed at 07:30 today so the day each time
 * belongs to is predictable. The @After method restores the system clock, so later tests see real
 * time.
 */
package com.quarinia.reign.sleep;

import android.app.Activity;
import android.provider.Settings;
import android.widget.NumberPicker;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.dialogs.EditSleepDialog;
import com.quarinia.reign.data.models.Sleep;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditSleepDialogTest {

    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** In 12-hour form, midnight reads and saves as 12 AM and noon as 12 PM; at 07:30 noon is yesterday's. */
    @Test
    public void twelveOClockKeepsItsHalfOfTheDay() {
        // With the clock at 07:30, a 12:15 start can only lie in the past if it is taken as
        // yesterday's.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(7, 30, 0, 0).getMillis());
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Switches the device's 12/24-hour setting to 12, which the dialog reads when it shows.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        // hour / 12 gives the expected AM/PM picker value, 0 for 00:15 and 1 for 12:15, while both
        // show 12 in the hour picker.
        for (int hour : new int[]{0, 12}) {
            final AtomicReference<DateTime> saved = new AtomicReference<>();
            EditSleepDialog dialog = new EditSleepDialog(activity);
            dialog.setEditSleepTimeSetListener(new EditSleepDialog.EditSleepTimeSetListener() {
                public void onTimesSelected(Sleep sleep, DateTime start, DateTime end) { saved.set(start); }
                public void onSleepDeleted(Sleep sleep) { }
            });
            DateTime start = DateTime.now().withTime(hour, 15, 0, 0);
            dialog.setSleep(new Sleep(start, start.plusHours(1)));
            dialog.show();

            assertEquals(12, ((NumberPicker) dialog.findViewById(R.id.edit_sleep_start_hours)).getValue());
            assertEquals(hour / 12, ((NumberPicker) dialog.findViewById(R.id.edit_sleep_start_am_pm)).getValue());
            dialog.findViewById(R.id.edit_sleep_save_button).performClick();
            // Saving must give back the same hour and minute, at a time before now.
            assertEquals(hour, saved.get().getHourOfDay());
            assertEquals(15, saved.get().getMinuteOfHour());
            assertTrue(saved.get().isBefore(DateTime.now()));
        }
    }
}
