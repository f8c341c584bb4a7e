/*
 * Runs the real Alarms code against Robolectric's AlarmManager shadow and the app's alarm
 * provider. Each test stores alarms and then inspects the next alarm held by the shadow, with
 * scheduledId reading the alarm id back out of its saved PendingIntent. Times are built relative
 * to the current clock, so each expected value is recomputed with Calendar instead of being fixed.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** Scheduling under jobs 3 to 8: when alarms go off, what is scheduled, and what firing does. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Robolectric gives each test a fresh application, so stored alarms and scheduled entries do
     * not carry over from one test to the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * days is the DaysOfWeek bit mask; the tests use 0 for a one-off alarm.
     */
    private static Alarm alarm(int hour, int minutes, int days, boolean enabled) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        alarm.enabled = enabled;
        return alarm;
    }

    /**
     * Returns -1 if the intent has no id; when nothing is scheduled, peekNextScheduledAlarm
     * returns null and this call throws.
     */
    private int scheduledId() {
        return shadowOf(alarmManager.peekNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra(Alarms.ALARM_ID, -1);
    }

    @Test
    public void minutesPastFiftyNineCarryOverToTheNextHour() {
        Calendar now = Calendar.getInstance();
        // Adds 65 to the current minute without touching the hour. For example, at 10:20 the alarm
        // gets minutes 85, and the expected time is 11:25:00.000.
        Alarm alarm = alarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) + 65, 0, true);
        Calendar expected = (Calendar) now.clone();
        // Alarm times fall on whole minutes, so seconds and milliseconds are cleared before
        // comparing.
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.MINUTE, 65);
        assertEquals(expected.getTimeInMillis(), Alarms.calculateAlarm(alarm));
    }

    @Test
    public void repeatingAlarmGoesOffOnTheNextSetDay() {
        long now = System.currentTimeMillis();
        // Monday and Friday at 07:30
        long time = Alarms.calculateAlarm(alarm(7, 30, 0x11, true));
        // Steps forward from today at 07:30, one day at a time, until the time is in the future
        // and falls on a Monday or Friday. For example, on a Friday at 09:00 today is already
        // past, Saturday and Sunday are skipped, and Monday at 07:30 is expected.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.getTimeInMillis() <= now || (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY
                && c.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        assertEquals(c.getTimeInMillis(), time);
    }

    @Test
    public void theEarliestEnabledAlarmOrSnoozeIsScheduled() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // The alarms are added out of time order, with a disabled one nearest, so the check
        // depends on comparing times rather than on insertion order.
        Alarm later = alarm(hour + 3, minute, 0, true);
        Alarms.addAlarm(app, later);
        Alarms.addAlarm(app, alarm(hour + 1, minute, 0, false));
        Alarm next = alarm(hour + 2, minute, 0, true);
        Alarms.addAlarm(app, next);
        // addAlarm reschedules: the enabled alarm two hours ahead beats the one three hours ahead,
        // and the disabled one-hour alarm is passed over.
        assertEquals(next.id, scheduledId());
        // next.time is read after addAlarm, which fills it in with the time that gets scheduled.
        assertEquals(next.time, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // A snooze ten minutes away comes before all three alarms, so it takes over the schedule
        // even though it belongs to the latest alarm.
        long snooze = System.currentTimeMillis() + 10 * 60000L;
        Alarms.saveSnoozeAlert(app, later.id, snooze);
        assertEquals(later.id, scheduledId());
        assertEquals(snooze, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // the snooze notification's tap drops the snooze
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Posts a notification under the alarm's id so the test can see CANCEL_SNOOZE remove it.
        nm.notify(later.id, new Notification());
        new AlarmReceiver().onReceive(app, new Intent(Alarms.CANCEL_SNOOZE).putExtra(Alarms.ALARM_ID, later.id));
        // With the snooze dropped, the schedule falls back to the earliest enabled alarm.
        assertEquals(next.id, scheduledId());
        assertNull(shadowOf(nm).getNotification(later.id));

        // Deleting the scheduled alarm moves the schedule on to the next one; deleting the last
        // enabled alarm leaves nothing scheduled.
        Alarms.deleteAlarm(app, next.id);
        assertEquals(later.id, scheduledId());
        Alarms.deleteAlarm(app, later.id);
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anAlarmGoingOffShowsTheAlertAndSwitchesAOneOffAlarmOff() {
        Calendar now = Calendar.getInstance();
        // Five minutes ahead with no repeat days; it is fired through the scheduled PendingIntent
        // rather than by calling the receiver directly.
        Alarm oneOff = alarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) + 5, 0, true);
        oneOff.label = "Tea";
        Alarms.addAlarm(app, oneOff);

        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        // Idling runs the receiver work posted to the main looper before the test checks what it
        // started.
        shadowOf(Looper.getMainLooper()).idle();

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlertFullScreen.class.getName(), alert.getComponent().getClassName());
        // The alarm arrives as a Parcelable inside a Bundle extra, both stored under the same key,
        // so it takes two lookups to unpack.
        Alarm shown = alert.getBundleExtra(Alarms.ALARM_INTENT_EXTRA).getParcelable(Alarms.ALARM_INTENT_EXTRA);
        assertEquals(oneOff.id, shown.id);
        assertEquals("Tea", shown.label);
        // Once it has fired, the one-off alarm is stored as disabled and nothing else is
        // scheduled.
        assertFalse(Alarms.getAlarm(app.getContentResolver(), oneOff.id).enabled);
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void twoAlarmsForTheSameMinuteBothRingOneAfterTheOther() {
        Calendar now = Calendar.getInstance();
        Alarm tea = alarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, true);
        Alarm standup = alarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, true);
        Alarms.addAlarm(app, tea);
        Alarms.addAlarm(app, standup);
        // that minute has come: both were due at its start and neither has rung
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // With a null selection the update writes this minute's start into every row, so both
        // alarms become due at a time already past.
        ContentValues due = new ContentValues();
        due.put(AlarmProvider.ALARM_TIME, now.getTimeInMillis());
        app.getContentResolver().update(AlarmProvider.CONTENT_URI, due, null, null);
        // setNextAlert reschedules from the stored times that were just written.
        Alarms.setNextAlert(app);

        Set<Integer> rung = new HashSet<>();
        // Two rounds: after each firing, the other alarm must still be scheduled and still be due.
        for (int i = 0; i < 2; i++) {
            // AlarmManager delivers now only what is due now
            assertTrue(alarmManager.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis());
            alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            Alarm shown = shadowOf(app).getNextStartedActivity().getBundleExtra(Alarms.ALARM_INTENT_EXTRA)
                    .getParcelable(Alarms.ALARM_INTENT_EXTRA);
            // The ids are collected in a set, so the check ignores which alarm rang first.
            rung.add(shown.id);
        }
        assertEquals(new HashSet<>(Arrays.asList(tea.id, standup.id)), rung);
        assertFalse(Alarms.getAlarm(app.getContentResolver(), tea.id).enabled);
        assertFalse(Alarms.getAlarm(app.getContentResolver(), standup.id).enabled);
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }
}
