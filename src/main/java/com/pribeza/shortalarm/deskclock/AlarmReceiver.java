package com.pribeza.shortalarm.deskclock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the alarm that AlarmManager sends when it goes off, and the snooze notification's tap.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(Alarms.ALARM_ID, -1);
        if (Alarms.CANCEL_SNOOZE.equals(intent.getAction())) {
            Alarms.disableSnoozeAlert(context, id);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
            Alarms.setNextAlert(context);
            return;
        }
        if (!Alarms.ALARM_ALERT_ACTION.equals(intent.getAction())) {
            return;
        }
        Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
        if (alarm == null) {
            Alarms.setNextAlert(context);
            return;
        }
        Alarms.disableSnoozeAlert(context, id);
        // A one-off alarm is switched off so it does not go off again tomorrow; a repeating one
        // moves on to its next day. setAlarm reschedules either way.
        if (!alarm.daysOfWeek.isRepeatSet()) {
            alarm.enabled = false;
        }
        Alarms.setAlarm(context, alarm);

        Bundle bundle = new Bundle();
        bundle.putParcelable(Alarms.ALARM_INTENT_EXTRA, alarm);
        context.startActivity(new Intent(context, AlarmAlertFullScreen.class)
                .putExtra(Alarms.ALARM_INTENT_EXTRA, bundle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
    }
}
