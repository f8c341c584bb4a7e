/*
 * Covers the alarm list on MainActivity's second page, the SetAlarm editor, the RepeatSelect day
 * picker, and the standalone MusicTimerStandard screen with its settings. Robolectric records
 * activity starts without running them, so each test takes the recorded Intent and builds the next
 * activity from it. Where needed, it hands the result back with receiveResult. Stored alarms are
 * read through the content resolver, and scheduled triggers through the shadow AlarmManager. The
 * last test repeats the past-midnight check of QuickTimerTest on the standalone screen, using its
 * shared helper.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pribeza.shortalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 to 13: the alarm list, the alarm editor, repeat days and the quick timer's settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the alarm service, used to see whether adding, enabling or editing an alarm left a
     * trigger scheduled.
     */
    private final ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));

    private MainActivity clockTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.alarms_list);
        // Measuring with spec 0, which is UNSPECIFIED, and laying out at 800 by 1200 makes the
        // list create its rows; before layout it has no children.
        list.measure(0, 0);
        list.layout(0, 0, 800, 1200);
        return list.getChildAt(position);
    }

    @Test
    public void theClockTabListsAlarmsAndSwitchesThemOff() {
        Alarm alarm = new Alarm();
        alarm.hour = 6;
        alarm.minutes = 45;
        alarm.label = "Gym";
        alarm.enabled = true;
        Alarms.addAlarm(app, alarm);
        assertFalse(alarmManager.getScheduledAlarms().isEmpty());

        View row = row(clockTab(), 0);
        // The time is shown as a two-digit hour and minute separated by " : ".
        assertEquals("06 : 45", ((TextView) row.findViewById(R.id.alarm_time)).getText().toString());
        // Only the start is checked, so the row may add more text after the label.
        assertTrue(((TextView) row.findViewById(R.id.alarm_label)).getText().toString().startsWith("Gym"));
        // Turning the box off must both save enabled as false and cancel the scheduled trigger.
        row.findViewById(R.id.alarm_enabled).performClick();
        assertFalse(Alarms.getAlarm(app.getContentResolver(), alarm.id).enabled);
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anAddedAlarmIsSetToMondayAndFridayAt0730() {
        MainActivity main = clockTab();
        main.findViewById(R.id.add_alarm).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // Pressing add stores a new enabled alarm at once and passes its id to the editor.
        int id = edit.getIntExtra(Alarms.ALARM_ID, -1);
        assertTrue(Alarms.getAlarm(app.getContentResolver(), id).enabled);

        SetAlarm setAlarm = Robolectric.buildActivity(SetAlarm.class, edit).setup().get();
        WidgetTest.click(setAlarm, "time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        // Updating the picker alone saves nothing; the positive button is what applies 7:30.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);

        WidgetTest.click(setAlarm, "repeat");
        Intent repeat = shadowOf(setAlarm).getNextStartedActivity();
        // A new alarm starts with no repeat days, code 0.
        assertEquals(0, repeat.getIntExtra(RepeatSelect.REPEAT, -1));
        RepeatSelect select = Robolectric.buildActivity(RepeatSelect.class, repeat).setup().get();
        select.findViewById(R.id.RadioButtonCustom).performClick();
        select.findViewById(R.id.CheckBoxMon).performClick();
        select.findViewById(R.id.CheckBoxFri).performClick();
        select.findViewById(R.id.select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The result of RepeatSelect is handed back by hand, as a real launch would deliver it.
        shadowOf(setAlarm).receiveResult(repeat, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        Alarm stored = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(7, stored.hour);
        assertEquals(30, stored.minutes);
        // Choosing Monday and Friday gives 0x11, which has bits 0 and 4 set, one for each chosen
        // day.
        assertEquals(0x11, stored.daysOfWeek.getCoded());
        // The scheduled trigger must equal exactly the time that calculateAlarm derives from the
        // stored alarm.
        assertEquals(Alarms.calculateAlarm(stored), alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void repeatSelectCancelReturnsNothing() {
        RepeatSelect select = Robolectric.buildActivity(RepeatSelect.class,
                new Intent(app, RepeatSelect.class).putExtra(RepeatSelect.REPEAT, 0x11)).setup().get();
        select.findViewById(R.id.RadioButtonDaily).performClick();
        select.findViewById(R.id.cancle).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        assertNull(shadowOf(select).getResultIntent());
    }

    @Test
    public void quickTimerSettingsAreCarriedByTheNextQuickAlarm() {
        MusicTimerStandard timer = Robolectric.buildActivity(MusicTimerStandard.class).setup().get();
        timer.findViewById(R.id.main_manner_setting).performClick();
        Intent settings = shadowOf(timer).getNextStartedActivity();
        // The settings button opens the editor with "simple" set to 0.
        assertEquals(0, settings.getIntExtra("simple", -1));

        SetAlarm setAlarm = Robolectric.buildActivity(SetAlarm.class, settings).setup().get();
        // In this mode the editor has no duration preference.
        assertNull(setAlarm.findPreference("duration"));
        WidgetTest.click(setAlarm, "alert");
        Intent ringtonePicker = shadowOf(setAlarm).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ringtonePicker.getAction());
        Uri chosen = Uri.parse("content://media/internal/audio/media/42");
        // Robolectric starts no picker, so the chosen sound is handed back as the picker's result.
        shadowOf(setAlarm).receiveResult(ringtonePicker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        // One click on vibrate must leave the setting on, as the quick alarm below shows.
        WidgetTest.click(setAlarm, "vibrate");

        MusicTimerStandard again = Robolectric.buildActivity(MusicTimerStandard.class).setup().get();
        again.findViewById(R.id.five_minutes).performClick();
        again.findViewById(R.id.main_manner_start).performClick();
        // The new quick alarm is found through the id that start stored under "simpleAlarm".
        int id = app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).getInt("simpleAlarm", -1);
        Alarm quick = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(chosen, quick.alert);
        assertTrue(quick.vibrate);
        assertTrue(again.isFinishing());
    }

    @Test
    public void theQuickTimerScreenStoresALengthPastMidnightAsTheClockTimeItEndsAt() {
        MusicTimerStandard timer = Robolectric.buildActivity(MusicTimerStandard.class).setup().get();
        TimePicker picker = timer.findViewById(R.id.timepicker);
        picker.setHour(23);
        picker.setMinute(59);
        timer.findViewById(R.id.main_manner_start).performClick();

        Alarm alarm = Alarms.getAlarm(app.getContentResolver(),
                app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).getInt("simpleAlarm", -1));
        QuickTimerTest.assertStoredAsTheClockTimeItGoesOff(alarm);
    }
}
