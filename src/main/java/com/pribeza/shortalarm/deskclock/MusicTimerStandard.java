/*
 * Lets the user pick a countdown length on a 24-hour TimePicker, where the hour and minute fields
 * are read as a duration rather than a clock time, and shows the clock time at which it would end.
 * Pressing Start records the end time through Utils, registers a one-shot alarm for that clock
 * time through Alarms, and closes the screen. mSettingHour and mSettingMinute mirror the picker
 * and are the only source of the duration. Picker edits, the quick-add buttons and initScreen all
 * write these fields and then refresh the screen through updateScreen. While a timer runs,
 * onResume starts a Handler loop that re-renders the stop time, and onPause cancels it.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.admixer.AdViewListener;
import com.pribeza.shortalarm.R;

import java.util.Calendar;

/**
 * Implements OnTimeChangedListener so that every picker edit flows into the duration fields and
 * refreshes the screen.
 */
public class MusicTimerStandard extends Activity implements TimePicker.OnTimeChangedListener {
	public static final int INFORMATION = 0;
	public static final int AD_COUNT = 5;

	private static final String LOG_TAG = "ICAN";
	private int mSettingHour;
	private int mSettingMinute;

	private Button mSetting;
	private Button mStart;
	private Button mPause;
	private Button mRestart;
	private Button mInit;
	private Button mNoAd;

	private Button mFiveMinutes;
	private Button mTenMinutes;
	private Button mThirtyMinutes;
	
	
	private TextView mMainDuring;
	private TextView mMainStopTime;
	private TimePicker timePicker;
	private Handler mHandler;

	/**
	 * Last minute value seen by updateIngScreen; being static, it persists across instances of
	 * this activity.
	 */
	private static int mIngMinutes = -1;
	private int mId;
	private final int REQ_SETTINGTIME = 101;
	private int firstStart;

	private LinearLayout buttonLayout;
	private LinearLayout mannerModeLayout;

	private LayoutInflater layoutInflater;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		setContentView(R.layout.standard_mode_activity);

		layoutInflater = getLayoutInflater();
		
		timePicker = (TimePicker) findViewById(R.id.timepicker);

		buttonLayout = (LinearLayout) findViewById(R.id.ad_layout);

		mSetting = (Button) findViewById(R.id.main_manner_setting);
		mStart = (Button) findViewById(R.id.main_manner_start);
		mPause = (Button) findViewById(R.id.main_manner_pause);
		mRestart = (Button) findViewById(R.id.main_manner_restart);
		mInit = (Button) findViewById(R.id.main_manner_init);
		
		
		mFiveMinutes = (Button) findViewById(R.id.five_minutes);
		mTenMinutes = (Button) findViewById(R.id.ten_minutes); 
		mThirtyMinutes = (Button) findViewById(R.id.thirty_minutes);
		
		

		mMainDuring = (TextView) findViewById(R.id.main_manner_during);
		mMainStopTime = (TextView) findViewById(R.id.main_manner_stoptime);

		// The 24-hour view lets the hour field be read directly as hours of duration, from 0 to
		// 23.
		timePicker.setIs24HourView(true);
		timePicker.setSaveFromParentEnabled(false);
		timePicker.setSaveEnabled(true);
		timePicker.setOnTimeChangedListener(this);

		setClickEvent();

		// The picker starts at 0:00. API 26 and later use setHour/setMinute, while older releases
		// use the deprecated setCurrentHour/setCurrentMinute; every picker update in this class
		// repeats this split.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mSettingHour = 0;
			timePicker.setHour(mSettingHour);
			mSettingMinute = 0;
			timePicker.setMinute(mSettingMinute);
		} else {
			mSettingHour = 0;
			timePicker.setCurrentHour(mSettingHour);
			mSettingMinute = 0;
			timePicker.setCurrentMinute(mSettingMinute);			
		}

		Alarms.setNextAlert(this);

		// The info dialog appears only when the locale's display language equals the Korean
		// literal and the stored "information" counter is 0 or less. Only the dialog's negative
		// button raises that counter, so the dialog stops appearing once the user has dismissed it
		// that way.
		if ("한국어".equals(getResources().getConfiguration().locale.getDisplayLanguage())) {
			SharedPreferences manner = getSharedPreferences("information", MODE_PRIVATE);
			firstStart = manner.getInt("information", 0);
			if (firstStart <= 0) {
				showDialog(1);
			}
		}

		addBannerView();

		mSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MusicTimerStandard.this, SetAlarm.class);
				intent.putExtra("simple", 0);
				startActivity(intent);
			}
		});
		
		mFiveMinutes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setAddMinutes(5);
			}
		});
		
		mTenMinutes.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				setAddMinutes(10);
			}
		});
		
		mThirtyMinutes.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				setAddMinutes(30);
			}
		});
	}


	/**
	 * Adds minutes with a single carry into the hour, which is enough for the 5/10/30 callers
	 * because the minute field is below 60. Example: 0:45 + 30 gives 75, which becomes 15 with the
	 * hour going to 1, so the result is 1:15. The hour is not wrapped. Setting the picker can call
	 * back into onTimeChanged, which copies the picker's values into both fields. That is why the
	 * hour is incremented after the minute update and is pushed to the picker last.
	 */
	protected void setAddMinutes(int minutes) {
		mSettingMinute += minutes;
		
		if (mSettingMinute >= 60) {
			mSettingMinute = mSettingMinute - 60;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				timePicker.setMinute(mSettingMinute);	
			} else {
				timePicker.setCurrentMinute(mSettingMinute);
			}
			
			mSettingHour++;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				timePicker.setMinute(mSettingMinute);	
			} else {
				timePicker.setCurrentMinute(mSettingMinute);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			timePicker.setHour(mSettingHour);
		} else {
			timePicker.setCurrentHour(mSettingHour);
		}
		
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher_alarmclock)
			.setTitle(R.string.information_title)
			.setMessage(R.string.information_text2)
			.setPositiveButton(R.string.dialog_go, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(MusicTimerStandard.this, SettingsActivity.class);
					startActivity(intent);
				}
			})
			.setNegativeButton(R.string.dialog_end, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences manner = getSharedPreferences("information", MODE_PRIVATE);
					SharedPreferences.Editor information = manner.edit();
					// Read-modify-write of the counter; commit writes synchronously, so the next
					// onCreate sees the new value.
					information.putInt("information", manner.getInt("information", 0) + 1);
					information.commit();
				}
			})
			.create();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	private void setClickEvent() {

		mStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// End time is now plus the duration in milliseconds, for example 1:15 gives 75
				// min, which is 4,500,000 ms. The 1000L forces long arithmetic.
				long endTime = System.currentTimeMillis() + (getDuringMinute() * 60 * 1000L);
				Utils.setEndTime(MusicTimerStandard.this, endTime);
				
				Toast.makeText(MusicTimerStandard.this, R.string.start_timer, Toast.LENGTH_SHORT).show();
				
				// saveAlarm reads the current time again, so the alarm's clock time is computed
				// separately from the end time stored above.
				saveAlarm();
				
				MusicTimerStandard.this.finish();
			}
		});

		mInit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While a timer runs, the reset button asks for confirmation and deletes the
				// alarm. Otherwise it only zeroes the picker.
				if (Utils.isTimerPlayed(MusicTimerStandard.this)) {
					deleteAlarm();
				} else {
					initScreen();					
				}
			}
		});
	}

	private void senMessage(String MSG) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, MSG);
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, getText(R.string.recommend)));
	}

	/**
	 * Total duration in minutes, for example 1:15 gives 75.
	 */
	private int getDuringMinute() {
		return (mSettingHour * 60) + mSettingMinute;
	}

	private void setTimeText() {

		long currentTime = System.currentTimeMillis();
		long endTime = 0;
		int duringTime = 0;

		// While running, the stop time comes from the stored end time. duringTime is set to a
		// positive placeholder only so that the stop-time label stays visible, and the duration
		// label is left unchanged.
		if (Utils.isTimerPlayed(this)) {

			endTime = Utils.getEndTime(this);
			duringTime = 100;
		} else {
			duringTime = getDuringMinute() * 60;
			endTime = currentTime + (duringTime * 1000L);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(endTime);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		if (!Utils.isTimerPlayed(this)) {
			// Both 0 and 1 minute use the singular string.
			if ((duringTime / 60) <= 1) {
				mMainDuring.setText((duringTime / 60) + " " + getResources().getText(R.string.during_time_manner_singular));
			} else {
				mMainDuring.setText((duringTime / 60) + " " + getResources().getText(R.string.during_time_manner));
			}
		}

		mMainStopTime.setText(getResources().getText(R.string.stop_time) + " " + Utils.transferTime(hour) + " : " + Utils.transferTime(min));

		// At a 0:00 duration the stop-time label is hidden.
		if (duringTime <= 0) {
			mMainStopTime.setVisibility(View.INVISIBLE);
		} else {
			mMainStopTime.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateScreen();

		if (Utils.isTimerPlayed(this)) {
			// The first tick fires almost at once, and the runnable then reposts itself every
			// second.
			mHandler.postDelayed(mUpdateIngScreen, 10);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "ICAN onPause");
		// Removing the callback stops the loop while the screen is not in the foreground.
		mHandler.removeCallbacks(mUpdateIngScreen);
	}

	/**
	 * Keeps repeating only while Utils reports the timer running, and stops as soon as it does
	 * not.
	 */
	private Runnable mUpdateIngScreen = new Runnable() {

		@Override
		public void run() {
			updateIngScreen();

			if (Utils.isTimerPlayed(MusicTimerStandard.this)) {
				mHandler.postDelayed(mUpdateIngScreen, 1000);
			} else {
				mHandler.removeCallbacks(mUpdateIngScreen);
			}
		}
	};

	private void updateIngScreen() {
		// The minute is derived from the stored end time, and setTimeText is called only when it
		// differs from the last value seen.
		int endTime = (int) Utils.getEndTime(this);
		int minute = endTime / 60 % 60;

		if (mIngMinutes != minute) {
			setTimeText();
		}
		mIngMinutes = minute;
	}

	private void updateScreen() {

		setTimeText();
		setStartButton();
		setInitButtonText();

	}

	/**
	 * Only Start is shown, and Pause and Restart stay hidden. Start is disabled at 0:00 and
	 * enabled only when no timer runs. If a timer runs with a non-zero duration, the enabled state
	 * is left as it was.
	 */
	private void setStartButton() {

		mRestart.setVisibility(View.INVISIBLE);
		mStart.setVisibility(View.VISIBLE);
		mPause.setVisibility(View.INVISIBLE);

		if (mSettingHour <= 0 && mSettingMinute <= 0) {
			mStart.setEnabled(false);
		} else {
			if (!Utils.isTimerPlayed(this)) {
				mStart.setEnabled(true);
			}
		}
	}

	private void setInitButtonText() {
		if (Utils.isTimerPlayed(this)) {
			mInit.setText(R.string.delete);
		} else {
			mInit.setText(R.string.revert);
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		mSettingHour = hourOfDay;
		mSettingMinute = minute;

		updateScreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Takes the duration from the "hour" and "minute" extras only on a RESULT_OK for this
		// request code.
		if (requestCode == REQ_SETTINGTIME) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				mSettingHour = bundle.getInt("hour");
				mSettingMinute = bundle.getInt("minute");
				updateScreen();
			}
		}
	}

	/**
	 * Builds a non-repeating alarm (DaysOfWeek(0)) labelled with the simple string. It returns
	 * whatever Alarms.addAlarm returns, or -1 if the call is never reached.
	 */
	private long saveAlarm() {
		long time = -1;

		Alarm alarm = new Alarm();

		alarm.id = -1;
		alarm.enabled = true;

		Calendar c = Calendar.getInstance();

		// The timer's end as a clock time: minutes carry into the hour, which wraps at 24.
		c.add(Calendar.MINUTE, getDuringMinute());
		// Example: at 23:50, a 75-minute duration gives 01:05.
		alarm.hour = c.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = c.get(Calendar.MINUTE);
		alarm.daysOfWeek = new Alarm.DaysOfWeek(0);

		// Vibrate defaults to false. On the first save, the system default alarm ringtone URI is
		// stored and the first-run flag is cleared. Later saves use the stored URI, or a null
		// alert when none is stored.
		SharedPreferences simeple = getSharedPreferences("simeple_shortalarm", MODE_PRIVATE);
		alarm.vibrate = simeple.getBoolean("simple_vibrate", false);

		if (simeple.getBoolean("simple_alarm_first", true)) {
			alarm.alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

			SharedPreferences.Editor editor = simeple.edit();
			editor.putString("simple_alarm", alarm.alert.toString());
			editor.putBoolean("simple_alarm_first", false);
			editor.commit();

		} else if (simeple.getString("simple_alarm", null) == null) {
			alarm.alert = null;
		} else {
			alarm.alert = Uri.parse(simeple.getString("simple_alarm", null));
		}

		alarm.label = getString(R.string.simple);

		// alarm.id was set to -1 above, so this branch is always taken. The id read back from the
		// alarm is saved under "simpleAlarm" so that deleteAlarm can find it.
		if (alarm.id == -1) {
			time = Alarms.addAlarm(this, alarm);

			mId = alarm.id;
			SharedPreferences settings = getSharedPreferences("musicalarm", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("simpleAlarm", mId);
			editor.commit();

		} else {
			time = Alarms.setAlarm(this, alarm);
		}

		return time;
	}

	private void deleteAlarm() {

		// On OK, the stored id is read, the key is reset to -1, and the screen is reset before the
		// alarm is deleted. Cancel changes nothing.
		new AlertDialog.Builder(this).setTitle(getString(R.string.delete_alarm)).setMessage(getString(R.string.delete_alarm_confirm))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = getSharedPreferences("musicalarm", MODE_PRIVATE);
						int simpleNumber = settings.getInt("simpleAlarm", -1);
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("simpleAlarm", -1);
						editor.commit();

						initScreen();

						Alarms.deleteAlarm(MusicTimerStandard.this, simpleNumber);

					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void initScreen() {
		// Clears the stored end time first, so the updateScreen call at the end sees no running
		// timer and shows the idle layout.
		Utils.initEndTime(this);

		mSettingHour = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			timePicker.setHour(mSettingHour);
		} else {
			timePicker.setCurrentHour(mSettingHour);
		}
		
		mSettingMinute = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			timePicker.setMinute(mSettingMinute);
		} else {
			timePicker.setCurrentMinute(mSettingMinute);
		}
		
		

		updateScreen();
	}

	/**
	 * Attaches a banner ad aligned to the bottom of the ad_layout container. If that container is
	 * missing, it only logs.
	 */
	void addBannerView() {
		AdInfo info;

		info = new AdInfo(Alarm.ADMIX_KEY);
		info.setDefaultAdTime(0);
		info.setMaxRetryCountInSlot(-1);

		AdView newAdView = new AdView(this);

		newAdView.setAdInfo(info, this);
		newAdView.setAlwaysShowAdView(true);
		newAdView.setAdViewListener(new AdViewListener() {
			@Override
			public void onClickedAd(String adType, AdView adView) {
			}

			@Override
			public void onReceivedAd(String adType, AdView adView) {
			}

			@Override
			public void onFailedToReceiveAd(int errorCode, String adType,
											AdView adView) {
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		newAdView.setLayoutParams(params);

		if (buttonLayout != null) {
			buttonLayout.addView(newAdView);
		} else {
			Log.d(LOG_TAG, "ICAN buttonLayout == null ");
		}
	}
}
