package com.pribeza.shortalarm.deskclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

/**
 * Stores alarms through AlarmProvider and has AlarmManager send AlarmReceiver the next one to go
 * off. One snooze at a time is kept in prefs "musicalarm".
 */
public class Alarms {

    /** AlarmManager sends this to AlarmReceiver, with the alarm's id in ALARM_ID. */
    public static final String ALARM_ALERT_ACTION = "com.pribeza.shortalarm.alarm_alert";
    /** The snooze notification's tap. */
    public static final String CANCEL_SNOOZE = "com.pribeza.shortalarm.cancel_snooze";
    /** Redraws the three timer widgets. */
    public static final String WIDGET_UPDATE = "com.pribeza.shortalarm.widget_update";
    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
    public static final String ALARM_ID = "alarm_id";

    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";

    /** Stores the alarm, sets alarm.id and returns when it goes off. */
    public static long addAlarm(Context context, Alarm alarm) {
        alarm.time = calculateAlarm(alarm);
        Uri uri = context.getContentResolver().insert(AlarmProvider.CONTENT_URI, createContentValues(alarm));
        alarm.id = (int) ContentUris.parseId(uri);
        setNextAlert(context);
        return alarm.time;
    }

    /** Saves a stored alarm and returns when it goes off. An alarm switched off loses its snooze. */
    public static long setAlarm(Context context, Alarm alarm) {
        alarm.time = calculateAlarm(alarm);
        context.getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarm.id),
                createContentValues(alarm), null, null);
        if (!alarm.enabled) {
            disableSnoozeAlert(context, alarm.id);
        }
        setNextAlert(context);
        return alarm.time;
    }

    /** Removes the alarm and its snooze; -1 removes nothing. */
    public static void deleteAlarm(Context context, int alarmId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarmId), null, null);
        disableSnoozeAlert(context, alarmId);
        setNextAlert(context);
    }

    /** The stored alarm, or null. */
    public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarmId),
                null, null, null, null);
        Alarm alarm = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        return alarm;
    }

    /** Every stored alarm, earliest time of day first. */
    public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
        return contentResolver.query(AlarmProvider.CONTENT_URI, null, null, null,
                AlarmProvider.HOUR + ", " + AlarmProvider.MINUTES);
    }

    /** The alarm goes off again at time. */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        prefs(context).edit().putInt(PREF_SNOOZE_ID, id).putLong(PREF_SNOOZE_TIME, time).commit();
        setNextAlert(context);
    }

    /** Drops the snooze when it belongs to this alarm. */
    static void disableSnoozeAlert(Context context, int id) {
        if (prefs(context).getInt(PREF_SNOOZE_ID, -1) == id) {
            prefs(context).edit().remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME).commit();
        }
    }

    /**
     * Has AlarmManager send AlarmReceiver the earliest of the enabled alarms and the snooze, or
     * cancels when there is none, then redraws the widgets. An enabled alarm whose time has passed
     * has not rung yet: AlarmManager delivers it at once.
     */
    public static void setNextAlert(Context context) {
        int nextId = -1;
        long nextTime = Long.MAX_VALUE;
        Cursor cursor = getAlarmsCursor(context.getContentResolver());
        while (cursor.moveToNext()) {
            Alarm alarm = new Alarm(cursor);
            if (!alarm.enabled) {
                continue;
            }
            if (alarm.time < nextTime) {
                nextTime = alarm.time;
                nextId = alarm.id;
            }
        }
        cursor.close();

        int snoozeId = prefs(context).getInt(PREF_SNOOZE_ID, -1);
        long snoozeTime = prefs(context).getLong(PREF_SNOOZE_TIME, 0);
        if (snoozeId != -1 && snoozeTime < nextTime) {
            nextTime = snoozeTime;
            nextId = snoozeId;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ALARM_ALERT_ACTION)
                .putExtra(ALARM_ID, nextId);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (nextId == -1) {
            am.cancel(operation);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, nextTime, operation);
        }
        updateWidgets(context);
    }

    static void updateWidgets(Context context) {
        context.sendBroadcast(new Intent(WIDGET_UPDATE).setPackage(context.getPackageName()));
    }

    /**
     * Today at hour:minutes with seconds 0; minutes past 59 and hours past 23 carry over. If that
     * is not after now, the next day; with repeat days, the next day that is set.
     */
    static long calculateAlarm(Alarm alarm) {
        Calendar c = Calendar.getInstance();
        c.setLenient(true);
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, alarm.hour);
        c.add(Calendar.MINUTE, alarm.minutes);
        if (c.getTimeInMillis() <= now) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        int addDays = alarm.daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c.getTimeInMillis();
    }

    private static ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(AlarmProvider.ENABLED, alarm.enabled ? 1 : 0);
        values.put(AlarmProvider.HOUR, alarm.hour);
        values.put(AlarmProvider.MINUTES, alarm.minutes);
        values.put(AlarmProvider.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
        values.put(AlarmProvider.ALARM_TIME, alarm.time);
        values.put(AlarmProvider.VIBRATE, alarm.vibrate ? 1 : 0);
        values.put(AlarmProvider.MESSAGE, alarm.label);
        values.put(AlarmProvider.ALERT, alarm.alert == null ? null : alarm.alert.toString());
        return values;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
