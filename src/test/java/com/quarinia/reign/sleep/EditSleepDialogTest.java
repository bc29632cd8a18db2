package com.quarinia.reign.sleep;

import android.app.Activity;
import android.provider.Settings;
import android.widget.NumberPicker;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.dialogs.EditSleepDialog;
import com.quarinia.reign.data.models.Sleep;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EditSleepDialogTest {

    /** In 12-hour form, midnight reads and saves as 12 AM and noon as 12 PM. */
    @Test
    public void twelveOClockKeepsItsHalfOfTheDay() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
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
            assertEquals(hour, saved.get().getHourOfDay());
            assertEquals(15, saved.get().getMinuteOfHour());
        }
    }
}
