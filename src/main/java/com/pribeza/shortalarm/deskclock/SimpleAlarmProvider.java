/*
 * Drives a home-screen widget for a single short timer. Each update builds the widget layout anew
 * in linkButtons and hands it to pushUpdate, which applies it to the given widget ids. When ids
 * are null, as for the app's own update broadcast, it updates every widget of this provider.
 * linkButtons reads the background choice and stored duration from the "simeple_shortalarm" file
 * and asks Utils whether the timer is running. From that it sets the broadcasts to TimerReceiver,
 * the on/off icon, and the text: the duration label when idle, the end time when running.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.pribeza.shortalarm.R;

import java.util.Calendar;

/**
 * 단순 알람처리
 */
public class SimpleAlarmProvider extends AppWidgetProvider 
{

	/**
	 * Lazily created shared instance, separate from the instances the system creates for each
	 * broadcast.
	 */
	private static SimpleAlarmProvider sInstance;
	/**
	 * Overwritten on every pushUpdate with the context passed in.
	 */
	private static Context mContext;

	static synchronized SimpleAlarmProvider getInstance() {
		if (sInstance == null) {
			sInstance = new SimpleAlarmProvider();
		}
		return sInstance;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// super.onReceive is not called, so each standard widget action is dispatched here by
		// hand; actions not listed are ignored.
		String action = intent.getAction();

		if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
		{
			Bundle extras = intent.getExtras();
			if (extras != null) 
			{
				int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds != null && appWidgetIds.length > 0) 
				{
					// Updates only when the broadcast carries a non-empty id list.
					this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
				}
			}
		}
		else if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
		{
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) 
			{
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				this.onDeleted(context, new int[] { appWidgetId });
			}
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) 
		{
			this.onEnabled(context);
		} 
		else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) 
		{
			this.onDisabled(context);
		}
		else if("com.pribeza.shortalarm.widget_update".equals(action))
		{
			// The app's own broadcast passes null ids, which pushUpdate turns into an update of
			// every widget of this provider.
			this.onUpdate(context, AppWidgetManager.getInstance(context), null);
		}
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.alarm_appwidget);
		linkButtons(context, views);//버튼링크 설정
		pushUpdate(context, appWidgetIds, views);//위젯뷰 업그레이드 
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	

	public void linkButtons(Context context, RemoteViews views) {
		
		// All PendingIntents here use request code 0 and flags 0 and differ only by action.
		// Intents sharing an action therefore resolve to the same PendingIntent.
		Intent settingIntent = new Intent(context,  TimerReceiver.class);
		settingIntent.setAction("com.pribeza.shortalarm.deskclock.timersetting1");
		views.setOnClickPendingIntent(R.id.timer, PendingIntent.getBroadcast(context, 0, settingIntent, 0));
		
		// Resolve the correct background
		SharedPreferences sharedPref= context.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);
		// 0 hides both backgrounds, 1 (the default) shows the first, and any other value shows the
		// second.
		int background = sharedPref.getInt("widget_background", 1);

		if (background == 0) {
			// No background
			views.setViewVisibility(R.id.appwidget_bg, View.GONE);
			views.setViewVisibility(R.id.appwidget_bg2, View.GONE);
		} else if (background == 1) {
			views.setViewVisibility(R.id.appwidget_bg, View.VISIBLE);
			views.setViewVisibility(R.id.appwidget_bg2, View.GONE);
		} else {
			views.setViewVisibility(R.id.appwidget_bg, View.GONE);
			views.setViewVisibility(R.id.appwidget_bg2, View.VISIBLE);
		}
		
		
		// While the timer runs, the settings and on/off buttons both send timerend1; while idle,
		// both send timerstart1.
		if (Utils.isTimerPlayed1(context)) {
			
			Intent intent = new Intent(context, TimerReceiver.class);
			
			intent.setAction("com.pribeza.shortalarm.deskclock.timerend1");		
			views.setOnClickPendingIntent(R.id.alarm_setting, PendingIntent.getBroadcast(context, 0, intent, 0));
			
			Intent onoffIntent = new Intent(context, TimerReceiver.class);
			onoffIntent.setAction("com.pribeza.shortalarm.deskclock.timerend1");
			views.setOnClickPendingIntent(R.id.alarm_onoff, PendingIntent.getBroadcast(context, 0, onoffIntent, 0));
			
		}else{
			
			Intent intent = new Intent(context, TimerReceiver.class);
			
			intent.setAction("com.pribeza.shortalarm.deskclock.timerstart1");		
			views.setOnClickPendingIntent(R.id.alarm_setting, PendingIntent.getBroadcast(context, 0, intent, 0));
			
			Intent onoffIntent = new Intent(context, TimerReceiver.class);
			onoffIntent.setAction("com.pribeza.shortalarm.deskclock.timerstart1");
			views.setOnClickPendingIntent(R.id.alarm_onoff, PendingIntent.getBroadcast(context, 0, onoffIntent, 0));
			
		}
		
		if(!Utils.isTimerPlayed1(context)){
			views.setImageViewResource(R.id.alarm_onoff, R.drawable.ic_indicator_off);
			
			// The duration, 5 when unset, is matched as text against the values array to find its
			// label; if "10" sits at values[2], the widget shows entries[2]. With no match, the
			// first label is shown.
			String alarmtime = sharedPref.getInt("widget1_duration", 5) +"";
			String[] times = context.getResources().getStringArray(R.array.snooze_duration_entries);
			String[] values = context.getResources().getStringArray(R.array.snooze_duration_values);
			int idx = 0;
			
			for(int k=0; k<values.length; k++){
				
				if(values[k].equals(alarmtime)){
					
					idx = k;
					break;
				}
			}
			
		
			views.setTextViewText(R.id.timer,
					times[idx]);
		
			
				
		}else{
			views.setImageViewResource(R.id.alarm_onoff, R.drawable.ic_indicator_on);

			
			
		
			views.setTextViewText(R.id.timer,
					setTimeText(context));
			
		}
	
	}

	
	/** 당신의 위젯뷰를 거기 있다고 App에게 말하십시오**/
	private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
		mContext = context;
		// Update specific list of appWidgetIds if given, otherwise default to all
		final AppWidgetManager gm = AppWidgetManager.getInstance(context);
		if (appWidgetIds != null) {
			gm.updateAppWidget(appWidgetIds, views);
		} else {
			gm.updateAppWidget(new ComponentName(context, getClass()), views);
		}
	}
	

	
	 /**
	  * Formats the running timer's end time as "~H : M" on the 24-hour clock, passing each part
	  * through Utils.transferTime.
	  */
	 private String setTimeText(Context context)
		{
					long endTime = Utils.getEndTime1(context);
					Calendar c = Calendar.getInstance(); 
					c.setTimeInMillis(endTime);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);

				return "~"+ Utils.transferTime(hour) + " : " + Utils.transferTime(minute);
			
		}
	    
}
