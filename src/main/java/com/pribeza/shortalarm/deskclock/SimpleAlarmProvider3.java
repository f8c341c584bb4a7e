/*
 * Renders the third timer widget in the same way as the second, but with its own actions ending in
 * 3, the "widget3_duration" preference (default 30 minutes) and Utils.isTimerPlayed3 as the
 * running state. onReceive routes widget broadcasts to onUpdate, which builds a new RemoteViews,
 * lets linkButtons set the background, the tap actions and the shown text, and lets pushUpdate
 * deliver it. Taps go as broadcasts to TimerReceiver, which starts, stops or opens the settings
 * for timer 3, so the action strings here and the constants there must stay equal.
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

public class SimpleAlarmProvider3 extends AppWidgetProvider {

    /**
     * Single shared object made on first call to getInstance; broadcasts themselves are handled by
     * objects the system creates.
     */
    private static SimpleAlarmProvider3 sInstance;
    /**
     * Holds the context from the most recent pushUpdate.
     */
    private static Context mContext;

    /**
     * Synchronized so two threads calling first still get one instance.
     */
    static synchronized SimpleAlarmProvider3 getInstance() {
        if (sInstance == null) {
            sInstance = new SimpleAlarmProvider3();
        }
        return sInstance;
    }

/** 
      * ウィジェットから呼ばれる関数。 
      * 
      */ 
     @Override 
     public void onReceive(Context context, Intent intent) { 
         // Dispatches the standard widget broadcasts, plus the app's own
         // "com.pribeza.shortalarm.widget_update" action, to the matching callbacks.
         final String action = intent.getAction(); 
         if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) { 
             final Bundle extras = intent.getExtras(); 
             if (extras != null) { 
                 final int[] appWidgetIds = extras.getIntArray( 
                         AppWidgetManager.EXTRA_APPWIDGET_IDS); 
                 // A missing or empty id array means nothing to update, so the broadcast is
                 // ignored.
                 if ((appWidgetIds != null) && (appWidgetIds.length > 0)) { 
                     this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds); 
                 } 
             } 
             
         } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) { 
              final Bundle extras = intent.getExtras(); 
              if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) { 
                  // The deleted broadcast names one widget, put into a one-element array as
                  // onDeleted expects.
                  final int[] appWidgetIds = new int[] { extras.getInt( 
                          AppWidgetManager.EXTRA_APPWIDGET_ID) }; 
                  this.onDeleted(context, appWidgetIds); 
              } 
             
         } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) { 
              this.onEnabled(context); 
             
         } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) { 
             this.onDisabled(context); 

		 } else if ("com.pribeza.shortalarm.widget_update".equals(action)) {
			 // null ids make pushUpdate refresh every placed instance of this provider, since the
			 // custom action names no widget.
			 this.onUpdate(context, AppWidgetManager.getInstance(context), null);
		 }
         
     } 

 /** 
      * ウィジェット処理実態。  
      * 
      */ 
   @Override 
     public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
             int[] appWidgetIds) { 

	   super.onUpdate(context, appWidgetManager, appWidgetIds);
	   defaultAppWidget(context, appWidgetManager, appWidgetIds);
     } 

	/**
	 * Builds the widget views, links their buttons and pushes them to the
	 * given widgets.
	 */
	public void defaultAppWidget(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Each update starts from a freshly built layout that replaces the old views, so
        // linkButtons must set every tap action, visibility and text on it.
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.alarm_appwidget);

        linkButtons(context, views);
        pushUpdate(context, appWidgetIds, views);
	}

	/**
	 * Link up the widget's button actions using {@link PendingIntent}s and
	 * shows either the configured duration or the timer's end time.
	 */
	public void linkButtons(Context context, RemoteViews views) {
		Intent intent = null;

		 // Tapping the time text opens the timer settings
		 intent = new Intent(context, TimerReceiver.class);
		 intent.setAction("com.pribeza.shortalarm.deskclock.timersetting3");
		 views.setOnClickPendingIntent(R.id.timer,
				  PendingIntent.getBroadcast(context, 0, intent, 0));

		SharedPreferences option = context.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);
		// 0 hides both backgrounds, 1 (the default when nothing is stored) shows appwidget_bg, any
		// other number shows appwidget_bg2.
		int bg = option.getInt("widget_background", 1);
		if(bg == 0){
			views.setViewVisibility(R.id.appwidget_bg, View.GONE);
			views.setViewVisibility(R.id.appwidget_bg2, View.GONE);

		}else if(bg == 1){
			views.setViewVisibility(R.id.appwidget_bg, View.VISIBLE);
			views.setViewVisibility(R.id.appwidget_bg2, View.GONE);
		}else{
			views.setViewVisibility(R.id.appwidget_bg, View.GONE);
			views.setViewVisibility(R.id.appwidget_bg2, View.VISIBLE);

		}


		// A running timer makes both the setting button and the indicator send timerend3; an idle
		// one makes both send timerstart3.
		if(Utils.isTimerPlayed3(context)){
			intent = new Intent(context, TimerReceiver.class);
			intent.setAction("com.pribeza.shortalarm.deskclock.timerend3");
			views.setOnClickPendingIntent(R.id.alarm_setting,
					PendingIntent.getBroadcast(context, 0, intent, 0));

			intent = new Intent(context, TimerReceiver.class);
			intent.setAction("com.pribeza.shortalarm.deskclock.timerend3");
			views.setOnClickPendingIntent(R.id.alarm_onoff,
					PendingIntent.getBroadcast(context, 0, intent, 0));

		}else{
			intent = new Intent(context, TimerReceiver.class);
			intent.setAction("com.pribeza.shortalarm.deskclock.timerstart3");
			views.setOnClickPendingIntent(R.id.alarm_setting,
					PendingIntent.getBroadcast(context, 0, intent, 0));

			intent = new Intent(context, TimerReceiver.class);
			intent.setAction("com.pribeza.shortalarm.deskclock.timerstart3");
			views.setOnClickPendingIntent(R.id.alarm_onoff,
					PendingIntent.getBroadcast(context, 0, intent, 0));
		}

		// When idle, the indicator shows off and the text shows the chosen duration; when running,
		// it shows on and the end time.
		if(!Utils.isTimerPlayed3(context)){
			views.setImageViewResource(R.id.alarm_onoff, R.drawable.ic_indicator_off);
			// The minute count is turned into text so it can be looked up in
			// snooze_duration_values and shown as the matching snooze_duration_entries label.
			// Example: the default 30 gives "30"; if "30" is values[4], durations[4] is displayed.
			String duration = option.getInt("widget3_duration", 30)+"";
			String[] durations = context.getResources().getStringArray(R.array.snooze_duration_entries);
			String[] values = context.getResources().getStringArray(R.array.snooze_duration_values);
			// With no match the loop leaves index at 0, so the first label appears.
			int index = 0;
			for(int i =0; i < values.length; i++){
				if(values[i].equals(duration)){
					index = i;
					break;
				}
			}
			views.setTextViewText(R.id.timer, durations[index]);
		}else{
			views.setImageViewResource(R.id.alarm_onoff, R.drawable.ic_indicator_on);
			views.setTextViewText(R.id.timer, setTimeText(context));
		}

	}


	/**
	 * Push given widget update to surface.
	 *
	 * @param context Context to use when updating widget.
	 * @param appWidgetIds Specific widgets to update, otherwise null to update
	 *            all.
	 * @param views Fully-inflated {@link RemoteViews} to push as an update.
	 */
	private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
		mContext = context;
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		// System broadcasts give concrete ids; the null from the custom action updates all
		// instances of this class by ComponentName.
		if (appWidgetIds != null) {
			gm.updateAppWidget(appWidgetIds, views);
		} else {
			ComponentName thisWidget = new ComponentName(context, getClass());
			gm.updateAppWidget(thisWidget, views);
		}
	}

	/**
	 * Builds "~" + transferTime(hour) + " : " + transferTime(minute) from the stored end time of
	 * timer 3, using the 24-hour hour in the default time zone; an end at 18:40 gives "~" +
	 * transferTime(18) + " : " + transferTime(40).
	 */
	private String setTimeText(Context context){
		long endTime = Utils.getEndTime3(context);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(endTime);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		return "~"+Utils.transferTime(hour)+" : "+Utils.transferTime(minute);
	}
}
