/*
 * Lets the user pick a timer length as hours and minutes on a 24-hour TimePicker, nudge it by 5,
 * 10 or 30 minutes, and start it as a one-off alarm. The picker's change listener copies its hour
 * and minute into mSettingHour and mSettingMinute, which every display and start computation
 * reads. Starting stores an end time through Utils, saves an alarm at that clock time, records the
 * alarm's id in the musicalarm preferences and finishes the activity. While Utils reports the
 * timer as running, a Handler runnable ticks once a second between onResume and onPause, and the
 * init button deletes the stored alarm instead of resetting the picker.
 */
package com.pribeza.shortalarm.deskclock.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pribeza.shortalarm.R;
import com.pribeza.shortalarm.deskclock.Alarm;
import com.pribeza.shortalarm.deskclock.Alarms;
import com.pribeza.shortalarm.deskclock.Log;
import com.pribeza.shortalarm.deskclock.SetAlarm;
import com.pribeza.shortalarm.deskclock.Utils;

import java.util.Calendar;

public class MusicTimerStandardFragment extends Fragment implements TimePicker.OnTimeChangedListener{

    public static final int INFORMATION = 0;
    private TimePicker timePicker;
    private Button mSetting;
    private Button mStart;
    private Button mPause;
    private Button mRestart;
    private Button mInit;
    private TextView mMainDuring;
    private TextView mMainStopTime;
    private Button mFiveMinutes;
    private Button mTenMinutes;
    private Button mThirtyMinutes;
    private int mSettingHour;
    private int mSettingMinute;
    private int mId;
    private Handler mHandler;
    /**
     * Static, so it is shared by every instance and kept when the fragment is recreated; it holds
     * the value updateIngScreen derived on its previous call.
     */
    private static int mIngMinutes = -1;

    /**
     * Refreshes the text, then reschedules itself one second later only while Utils still reports
     * the timer as running, so the loop ends by itself once the timer stops.
     */
    private Runnable mUpdateIngScreen = new Runnable() {
        public void run() {
            updateIngScreen();
            if (Utils.isTimerPlayed(getContext())) {
                mHandler.postDelayed(mUpdateIngScreen, 1000);
            } else {
                mHandler.removeCallbacks(mUpdateIngScreen);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instantiate a handler that will be used to post deferred
        // runnables to the UI thread.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("MusicTimerStandardFragment onCreateView: ");

        View view = inflater.inflate(R.layout.standard_mode_activity,container,false);
        timePicker = (TimePicker)view.findViewById(R.id.timepicker);

        mSetting = (Button) view.findViewById(R.id.main_manner_setting);
        mStart = (Button) view.findViewById(R.id.main_manner_start);
        mPause = (Button) view.findViewById(R.id.main_manner_pause);
        mRestart = (Button) view.findViewById(R.id.main_manner_restart);
        mInit = (Button) view.findViewById(R.id.main_manner_init);
        mFiveMinutes = (Button) view.findViewById(R.id.five_minutes);
        mTenMinutes = (Button) view.findViewById(R.id.ten_minutes);
        mThirtyMinutes = (Button) view.findViewById(R.id.thirty_minutes);
        mMainDuring = (TextView) view.findViewById(R.id.main_manner_during);
        mMainStopTime = (TextView) view.findViewById(R.id.main_manner_stoptime);

        // The picker holds a duration, not a clock time; the 24-hour view gives hours 0 to 23 with
        // no AM/PM field.
        timePicker.setIs24HourView(true);
        // State saving is left to the picker itself rather than its parent; the values set just
        // below still reset it to 0:00 each time the view is created.
        timePicker.setSaveFromParentEnabled(false);
        timePicker.setSaveEnabled(true);
        timePicker.setOnTimeChangedListener(this);
        setClickEvent();


        // Both branches start the duration at 0:00, which leaves Start disabled until a non-zero
        // length is chosen, as setStartButton checks on resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mSettingHour = 0;
            timePicker.setHour(mSettingHour);
            mSettingMinute = 0;
            timePicker.setMinute(mSettingMinute);
        }else{

            mSettingHour = 0;
            timePicker.setCurrentHour(mSettingHour);
            mSettingMinute = 0;
            timePicker.setCurrentMinute(mSettingMinute);
        }

        Alarms.setNextAlert(getContext());

        mSetting.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                Intent i = new Intent(getContext(), SetAlarm.class);
                i.putExtra("simple", INFORMATION);
                startActivity(i);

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


        return view;
    }


    /**
     * Adds to the duration and carries one hour when the minutes reach 60, e.g. 0:55 plus 10 gives
     * 65, then 5 with the hour raised to 1:05. A single subtraction covers sums below 120, which
     * the 5, 10 and 30 passed here keep to since the minute is at most 59. The picker's minute is
     * written before the hour field is raised, and the hour is written last.
     */
    protected void setAddMinutes(int minutes) {

        mSettingMinute = mSettingMinute + minutes;

        if (mSettingMinute >= 60) {

            mSettingMinute = mSettingMinute - 60;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                timePicker.setMinute(mSettingMinute);
            }else{
                timePicker.setCurrentMinute(mSettingMinute);
            }

            mSettingHour = mSettingHour+1;

        } else {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                timePicker.setMinute(mSettingMinute);
            }else{
                timePicker.setCurrentMinute(mSettingMinute);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timePicker.setHour(mSettingHour);
        }else{

            timePicker.setCurrentHour(mSettingHour);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void setClickEvent() {

        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Compute the end time of the timer from the selected duration.
                long alarmEndTime = System.currentTimeMillis()
                        + getDuringMinute() * 60 * 1000L;
                Utils.setEndTime(getContext(), alarmEndTime);
                Toast.makeText(getContext(), R.string.start_timer, Toast.LENGTH_SHORT).show();

                saveAlarm();

                // Finishing the host activity ends this screen; when the fragment is resumed
                // later, the ticker starts if the timer is running.
                getActivity().finish();

            }
        });

        mInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While running, the button reads Delete (see setInitButtonText) and asks before
                // removing the saved alarm; otherwise it reads Revert and resets the duration to
                // 0:00 at once.
                if (Utils.isTimerPlayed(getContext())) {

                    deleteAlarm();

                } else {

                    initScreen();

                }

            }
        });

    }

    /**
     * Total duration in minutes, e.g. 1 hour 30 gives 90.
     */
    private int getDuringMinute() {

        return mSettingHour * 60 + mSettingMinute;
    }

    /**
     * Writes the duration and projected stop time. While running, the stop time comes from the
     * stored end time, duringMinute is set to 100 only so the visibility check below keeps it
     * shown, and the duration line is left as it was. Otherwise duringMinute holds seconds: 1:30
     * gives 90 minutes, 5400 seconds, an end 5,400,000 ms from now, and the text 90 with the
     * plural string.
     */
    private void setTimeText() {

        Long endTime;
        Calendar stopTime;

        long now = System.currentTimeMillis();
        int duringMinute;

        if (Utils.isTimerPlayed(getContext())) {

            endTime = Utils.getEndTime(getContext());
            duringMinute = 100;

        } else {

            duringMinute = getDuringMinute() * 60;
            endTime = now + duringMinute * 1000L;

        }

        stopTime = Calendar.getInstance();
        stopTime.setTimeInMillis(endTime);

        int hour = stopTime.get(Calendar.HOUR_OF_DAY);
        int minute = stopTime.get(Calendar.MINUTE);
        if (!Utils.isTimerPlayed(getContext())) {
            // Dividing by 60 turns the seconds back into minutes; 0 and 1 take the singular
            // string.
            if (duringMinute / 60 <= 1) {
                mMainDuring.setText((duringMinute / 60) + " " + getResources().getText(R.string.during_time_manner_singular));
            } else {
                mMainDuring.setText((duringMinute / 60) + " " + getResources().getText(R.string.during_time_manner));
            }
        }
        // Hour and minute come from a Calendar in the default time zone, so an end past midnight
        // shows the next day's hour, e.g. 23:50 plus 20 minutes gives hour 0 and minute 10.
        mMainStopTime.setText(getResources().getText(R.string.stop_time) + " " + Utils.transferTime(hour) + " : "
                + Utils.transferTime(minute));

        // With no duration chosen the stop time would just be the current time, so it is hidden.
        if (duringMinute <= 0) {
            mMainStopTime.setVisibility(View.INVISIBLE);
        } else {
            mMainStopTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Text and buttons are rebuilt from the current fields and the Utils running state each
        // time the fragment becomes visible.
        updateScreen();
        /**
         * Check if timers are still running. If so, then start UI update
         * callbacks.
         */

        if (Utils.isTimerPlayed(getActivity())) {
            // Short delay before the first tick; the runnable then keeps itself going once a
            // second.
            mHandler.postDelayed(mUpdateIngScreen, 10);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticker so it does not touch the views while the fragment is paused; onResume
        // starts it again.
        mHandler.removeCallbacks(mUpdateIngScreen);
    }


    /**
     * Casts the stored end time to int and derives a value from it; setTimeText runs only when
     * that value differs from the one kept in mIngMinutes from the previous call, so an unchanged
     * end time turns later ticks into no-ops.
     */
    private void updateIngScreen() {

        long endTime = Utils.getEndTime(getContext());
        int during = (int)endTime;
        int minute = during/60%60;

        if (mIngMinutes != minute) {

            setTimeText();

        }
        mIngMinutes = minute;
    }

    /**
     * Called on resume, on every picker change and after a reset, so the text and both buttons
     * always follow the latest duration and running state.
     */
    private void updateScreen() {


        setTimeText();
        setStartButton();
        setInitButtonText();


    }

    /**
     * Only Start is shown; restart and pause stay hidden. Start is enabled for a non-zero duration
     * when no timer runs, disabled for 0:00, and left as it was when a duration is set while a
     * timer runs.
     */
    private void setStartButton() {

        mRestart.setVisibility(View.INVISIBLE);
        mStart.setVisibility(View.VISIBLE);
        mPause.setVisibility(View.INVISIBLE);

        if (mSettingHour > 0 || mSettingMinute > 0) {
            if (!Utils.isTimerPlayed(getContext())) {
                mStart.setEnabled(true);
            }
        } else {
            mStart.setEnabled(false);
        }


    }

    private void setInitButtonText() {

        // The label matches what the init click does: Delete while a timer runs, Revert otherwise.
        if (Utils.isTimerPlayed(getContext())) {
            mInit.setText(R.string.delete);
        } else {
            mInit.setText(R.string.revert);
        }


    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {


        // The picker is the source of the duration: its values replace the fields and the display
        // is recomputed.
        mSettingHour = hourOfDay;
        mSettingMinute = minute;

        updateScreen();

    }

    /**
     * Save alarm
     */
    private long saveAlarm() {

        // Builds an enabled one-off alarm at the clock time the timer ends; id -1 sends it down
        // the add path below.
        Alarm alarm = new Alarm();

        alarm.id = -1;
        alarm.enabled = true;

        Calendar calendar = Calendar.getInstance();
        // The timer's end as a clock time: minutes carry into the hour, which wraps at 24.
        calendar.add(Calendar.MINUTE, getDuringMinute());

        // E.g. started at 22:50 with 1:30 chosen, the alarm is set for 00:20.
        alarm.hour = calendar.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = calendar.get(Calendar.MINUTE);

        alarm.daysOfWeek = new Alarm.DaysOfWeek(0);

        SharedPreferences sp = getContext().getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);

        // Vibrate defaults to off when the simeple_shortalarm preferences have no value for it.
        alarm.vibrate =sp.getBoolean("simple_vibrate",
                false);
        boolean first = sp.getBoolean("simple_alarm_first",true);

        // On the first save the default alarm ringtone is used and remembered, and the flag is
        // cleared, so later saves read the stored string; if that string is absent the alert stays
        // null.
        if (first) {
            alarm.alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("simple_alarm", alarm.alert.toString());
            ed.putBoolean("simple_alarm_first", false);
            ed.apply();
        } else {
            if (sp.getString("simple_alarm", null) == null) {
                alarm.alert = null;
            } else {
                alarm.alert =Uri.parse(sp.getString("simple_alarm", null));
            }
        }

        alarm.label = getString(R.string.simple);
        long time = 0;

        if (alarm.id == -1) {

            // alarm.id is read back after addAlarm and stored under simpleAlarm in the musicalarm
            // preferences, the key deleteAlarm later reads to find this alarm.
            time = Alarms.addAlarm(getContext(), alarm);
            mId = alarm.id;



            SharedPreferences settings = getContext().getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();
            ed.putInt("simpleAlarm", mId);
            ed.apply();

        } else {

            time = Alarms.setAlarm(getContext(), alarm);

        }
        return time;
    }

    /**
     * Delete alarm
     */
    private void deleteAlarm() {

        // Cancel leaves everything as is. On OK the stored id is read (-1 if none), the key is
        // reset to -1 so no later delete reuses it, the screen is reset, and only then is the
        // alarm deleted by that id.
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.delete_alarm))
                .setMessage(getString(R.string.delete_alarm_confirm))
                .setPositiveButton(android.R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                SharedPreferences sp = getContext().getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

                                int id = sp.getInt("simpleAlarm", -1);

                                SharedPreferences.Editor ed = sp.edit();
                                ed.putInt("simpleAlarm", -1);
                                ed.apply();


                                initScreen();

                                Alarms.deleteAlarm(getContext(), id);
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Clears the stored end time through Utils first, then sets the duration back to 0:00 in both
     * the fields and the picker; the final updateScreen disables Start since the duration is zero.
     */
    private void initScreen() {
        Utils.initEndTime(getContext());

        mSettingHour = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timePicker.setHour(mSettingHour);
        }else{

            timePicker.setCurrentHour(mSettingHour);
        }

        mSettingMinute = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timePicker.setMinute(mSettingMinute);
        }else{

            timePicker.setCurrentMinute(mSettingMinute);
        }
        updateScreen();
    }
}
