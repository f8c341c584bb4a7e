/*
 * Drives the quick timer tab of MainActivity through Robolectric: it picks a length by tapping the
 * minute buttons or setting the time picker, then presses start. It reads the result back from the
 * "musicalarm" preferences, the alarm database and the shadow AlarmManager. The "simpleAlarm" key
 * links these, since it holds the id of the alarm that start stored. Idling the main looper after
 * each click lets posted work finish before the checks run. The first test then opens a fresh
 * MainActivity, which must find the stored timer and offer to delete it.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.pribeza.shortalarm.R;
import com.pribeza.shortalarm.deskclock.fragment.MusicTimerStandardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Job 3: the quick timer in the main screen's first tab. */
@RunWith(RobolectricTestRunner.class)
public class QuickTimerTest {

    /**
     * Robolectric's application for the running test; the preferences, content resolver and system
     * services all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the quick timer's view among the fragments that setup attached. If the tab is absent,
     * it fails with a clear assertion rather than returning a null view.
     */
    private static View simpleTab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicTimerStandardFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no simple tab");
    }

    /** hour and minutes are a clock time: the one at which the alarm goes off. */
    static void assertStoredAsTheClockTimeItGoesOff(Alarm alarm) {
        // alarm.time is in epoch milliseconds, and the calendar turns it into the local clock
        // fields compared below. For a stored end of 10:29 next morning, hour and minutes must
        // read 10 and 29, not 23 and 59.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(alarm.time);
        assertEquals(end.get(Calendar.HOUR_OF_DAY), alarm.hour);
        assertEquals(end.get(Calendar.MINUTE), alarm.minutes);
    }

    @Test
    public void startStoresAndSchedulesTheTimerAndDeleteRemovesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = simpleTab(main);
        // The two taps add up to a fifteen-minute length, which the trigger and end-time bounds
        // below rely on.
        tab.findViewById(R.id.ten_minutes).performClick();
        tab.findViewById(R.id.five_minutes).performClick();
        // Taken before start, so the trigger window is bounded from below. If start ran at
        // 12:00:40, a trigger at 12:15:00 lies 14 min 20 s after it, inside the window.
        long before = System.currentTimeMillis();
        tab.findViewById(R.id.main_manner_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int id = app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).getInt("simpleAlarm", -1);
        Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(app.getString(R.string.simple), alarm.label);
        // seconds are dropped: it goes off at the start of the 15th minute from now
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long trigger = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(trigger > before + 14 * 60000L && trigger <= before + 15 * 60000L);
        // Unlike the trigger, the end time kept by Utils is expected within two seconds of a full
        // fifteen minutes after start.
        assertTrue(Math.abs(Utils.getEndTime(app) - (before + 15 * 60000L)) < 2000);
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button init = simpleTab(again).findViewById(R.id.main_manner_init);
        // The button label shows that the screen recognised a running timer. After confirmation it
        // must read revert, with the alarm, the end time and the schedule all gone.
        assertEquals(again.getString(R.string.delete), init.getText().toString());
        init.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Alarms.getAlarm(app.getContentResolver(), id));
        assertEquals(0, Utils.getEndTime(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(again.getString(R.string.revert), init.getText().toString());
    }

    @Test
    public void aLengthThatRunsPastMidnightIsStoredAsTheClockTimeItEndsAt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = simpleTab(main);
        TimePicker picker = tab.findViewById(R.id.timepicker);
        // A picked length of 23 h 59 min, started any time after 00:01, ends on the next day. The
        // stored hour and minutes must therefore be that end, not the picked length.
        picker.setHour(23);
        picker.setMinute(59);
        tab.findViewById(R.id.main_manner_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Alarm alarm = Alarms.getAlarm(app.getContentResolver(),
                app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).getInt("simpleAlarm", -1));
        assertStoredAsTheClockTimeItGoesOff(alarm);
    }
}
