/*
 * Handles the broadcasts sent by the timer widgets' taps. While AlarmKlaxon reports an alarm
 * playing, every action only opens IntroActivity. Otherwise a start action stores an end time
 * through Utils and books an alarm through saveAlarm, an end action resets the end time and
 * removes the alarm through deleteAlarm, and a setting action opens SetAlarm with the widget
 * number as the "simple" extra. saveAlarm and deleteAlarm share the alarm id saved per widget in
 * the "musicalarm" preferences, so each start first removes the alarm saved for that widget before
 * booking a new one; durations are minutes read from "simeple_shortalarm".
 */
package com.pribeza.shortalarm.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.pribeza.shortalarm.R;

import java.util.Calendar;

public class TimerReceiver extends BroadcastReceiver {

	public static final String TIMER = "com.pribeza.shortalarm.deskclock.timer";
	/**
	 * The numbered actions end in the widget number 1 to 3; the widget providers build their
	 * intents from the same literal strings, so a change here must be made there too.
	 */
	public static final String TIMER_START1 = "com.pribeza.shortalarm.deskclock.timerstart1";
	public static final String TIMER_START2 = "com.pribeza.shortalarm.deskclock.timerstart2";
	public static final String TIMER_START3 = "com.pribeza.shortalarm.deskclock.timerstart3";

	public static final String TIMER_SETTING1 = "com.pribeza.shortalarm.deskclock.timersetting1";
	public static final String TIMER_SETTING2 = "com.pribeza.shortalarm.deskclock.timersetting2";
	public static final String TIMER_SETTING3 = "com.pribeza.shortalarm.deskclock.timersetting3";

	public static final String TIMER_END1 = "com.pribeza.shortalarm.deskclock.timerend1";
	public static final String TIMER_END2 = "com.pribeza.shortalarm.deskclock.timerend2";
	public static final String TIMER_END3 = "com.pribeza.shortalarm.deskclock.timerend3";
	/**
	 * Set on each onReceive so saveAlarm, which takes no context, can reach preferences and
	 * resources.
	 */
	private Context mcontext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mcontext = context;
		String action = intent.getAction();
		// Checked first, so while an alarm sounds, start, end and setting taps all do nothing but
		// open IntroActivity.
		if(AlarmKlaxon.isPlayingAlarm()){
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
			context.startActivity(new Intent(context, IntroActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		}else if(action.equals(TIMER)){
			Utils.showEndPopup(context);

		}else if(action.equals(TIMER_START1)){
			deleteAlarm(context, 1);

			SharedPreferences option = mcontext.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);
			// End time is now plus the duration in milliseconds; the long literal makes the last
			// multiplication long. Example: the default 5 minutes adds 5 * 60 * 1000 = 300000 ms.
			Utils.setEndTime1(context, System.currentTimeMillis()+ option.getInt("widget1_duration", 5) * 60 * 1000L);

			Toast.makeText(context, R.string.start_timer, Toast.LENGTH_SHORT).show();
			// saveAlarm reads the same preference with the same default, so the booked alarm's
			// minute matches the stored end time.
			saveAlarm(1);

		}else if(action.equals(TIMER_START2)){
			deleteAlarm(context, 2);

			SharedPreferences option = mcontext.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);
			Utils.setEndTime2(context, System.currentTimeMillis()+ option.getInt("widget2_duration", 10) * 60 * 1000L);

			Toast.makeText(context, R.string.start_timer, Toast.LENGTH_SHORT).show();
			saveAlarm(2);

		}else if(action.equals(TIMER_START3)){
			deleteAlarm(context, 3);
			SharedPreferences option = mcontext.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);
			Utils.setEndTime3(context, System.currentTimeMillis()+ option.getInt("widget3_duration", 30) * 60 * 1000L);

			Toast.makeText(context, R.string.start_timer, Toast.LENGTH_SHORT).show();
			saveAlarm(3);

		}else if(action.equals(TIMER_END1)){
			// Ending resets the stored end time through Utils and then removes the alarm booked
			// for widget 1.
			Utils.initEndTime1(context);
			deleteAlarm(context, 1);

		}else if(action.equals(TIMER_END2)){
			Utils.initEndTime2(context);
			deleteAlarm(context, 2);

		}else if(action.equals(TIMER_END3)){
			Utils.initEndTime3(context);
			deleteAlarm(context, 3);

		}else if(action.equals(TIMER_SETTING1)){
			// SetAlarm receives the widget number in the "simple" extra; CLEAR_TOP removes
			// activities above an existing SetAlarm in its task instead of stacking another.
			Intent settingIntent = new Intent(context, SetAlarm.class);
			settingIntent.putExtra("simple", 1);
			settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settingIntent);

		}else if(action.equals(TIMER_SETTING2)){
			Intent settingIntent = new Intent(context, SetAlarm.class);
			settingIntent.putExtra("simple", 2);
			settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settingIntent);

		}else if(action.equals(TIMER_SETTING3)){
			Intent settingIntent = new Intent(context, SetAlarm.class);
			settingIntent.putExtra("simple", 3);
			settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settingIntent);
		}

	}

	// Adds an alarm for the given widget's duration and remembers its id.
	private long saveAlarm(int widget) {
		SharedPreferences prefs = mcontext.getSharedPreferences(
                "simeple_shortalarm", Context.MODE_PRIVATE);

		final Alarm alarm = new Alarm();
		alarm.enabled = true;
		final Calendar c = Calendar.getInstance();
		// Without a saved "simple_alarm" string the alert stays null; otherwise the string is
		// parsed as a Uri.
		if(prefs.getString("simple_alarm", null) ==  null){
			alarm.alert = null;
		}else{
			alarm.alert = Uri.parse(prefs.getString("simple_alarm", null));
		}
		// Only the fallback branch keeps this current hour; each numbered branch overwrites it
		// after adding the duration.
		alarm.hour = c.get(Calendar.HOUR_OF_DAY);
		alarm.daysOfWeek = new Alarm.DaysOfWeek(0);
		alarm.vibrate = prefs.getBoolean("simple_vibrate", false);

		long time = 0;
		if(widget == 0){
			// Seconds are dropped, and minutes carry into the hour. For example, at 14:55 with 10
			// minutes this gives hour 15, minutes 5.
			c.add(Calendar.MINUTE, prefs.getInt("widget_duration", 5));
			alarm.hour = c.get(Calendar.HOUR_OF_DAY);
			alarm.minutes = c.get(Calendar.MINUTE);
			alarm.label = mcontext.getString(R.string.simple);

			// alarm.id is read after Alarms.addAlarm returns, so the saved id is whatever the
			// alarm holds at that point.
			time = Alarms.addAlarm(mcontext, alarm);
			SharedPreferences.Editor editor=mcontext.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit();
			editor.putInt("simpleAlarm", alarm.id);
			// commit writes synchronously, so a following deleteAlarm for this widget reads the
			// new id.
			editor.commit();

		}else if(widget == 1){
			// The default of 5 minutes matches the one used for TIMER_START1, so alarm time and
			// end time agree when nothing is stored.
			c.add(Calendar.MINUTE, prefs.getInt("widget1_duration", 5));
			alarm.hour = c.get(Calendar.HOUR_OF_DAY);
			alarm.minutes = c.get(Calendar.MINUTE);
			alarm.label = mcontext.getString(R.string.widget1);
			
			time = Alarms.addAlarm(mcontext, alarm);
			SharedPreferences.Editor editor=mcontext.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit();
			editor.putInt("simpleAlarm1", alarm.id);
			editor.commit();

		}else if(widget == 2){
			// The default of 10 matches TIMER_START2 and the second widget's display default.
			c.add(Calendar.MINUTE, prefs.getInt("widget2_duration", 10));
			alarm.hour = c.get(Calendar.HOUR_OF_DAY);
			alarm.minutes = c.get(Calendar.MINUTE);
			alarm.label = mcontext.getString(R.string.widget2);
			
			time = Alarms.addAlarm(mcontext, alarm);
			SharedPreferences.Editor editor=mcontext.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit();
			editor.putInt("simpleAlarm2", alarm.id);
			editor.commit();

		}else if(widget == 3){
			// The default of 30 matches TIMER_START3 and the third widget's display default.
			c.add(Calendar.MINUTE, prefs.getInt("widget3_duration", 30));
			alarm.hour = c.get(Calendar.HOUR_OF_DAY);
			alarm.minutes = c.get(Calendar.MINUTE);
			alarm.label = mcontext.getString(R.string.widget3);
			
			time = Alarms.addAlarm(mcontext, alarm);
			SharedPreferences.Editor editor=mcontext.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit();
			editor.putInt("simpleAlarm3", alarm.id);
			editor.commit();

		}else{
			// Any other number books the alarm for the current hour with no duration added and
			// saves no id.
			time = Alarms.setAlarm(mcontext, alarm);
		}

		return time;
	}

	// Deletes the alarm stored for the given widget and clears its saved id.
	private void deleteAlarm(Context context, int widget) {
		// Stays -1 for a widget number outside 0 to 3; -1 is also the default when no id is saved,
		// and Alarms.deleteAlarm is then called with -1.
		int id = -1;
		SharedPreferences.Editor editor=context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit();
		SharedPreferences prefs=context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
		if(widget == 0){
			id = prefs.getInt("simpleAlarm", -1);
			// Resetting the saved id in the same edit means a later end or start for this widget
			// finds no id left over from this alarm.
			editor.putInt("simpleAlarm", -1);
		}else if(widget == 1){
			id = prefs.getInt("simpleAlarm1", -1);
			editor.putInt("simpleAlarm1", -1);

		}else if(widget == 2){
			id = prefs.getInt("simpleAlarm2", -1);
			editor.putInt("simpleAlarm2", -1);

		}else if(widget == 3){
			id = prefs.getInt("simpleAlarm3", -1);
			editor.putInt("simpleAlarm3", -1);
		}
		// Runs for any widget number; for one outside 0 to 3 the edit holds no changes.
		editor.commit();
		Alarms.deleteAlarm(context, id);
	}
}
