/*
 * Keeps four timer end times as epoch-millisecond longs in one private SharedPreferences file, one
 * key per timer, and reports a timer as running by comparing its stored end with the wall clock.
 * The get, set, init and isTimerPlayed groups differ only in the key they pass to getTime or
 * setTime, so a change to one group usually belongs in all four. The remaining helpers format a
 * clock field and show the end-of-timer toast.
 */
package com.pribeza.shortalarm.deskclock;

import android.content.Context;
import android.widget.Toast;

import com.pribeza.shortalarm.R;

/**
 * The quick timer's and the three widget timers' end times, in ms, kept in prefs "musicalarm"
 * under SettingsActivity.KEY_TIME..KEY_TIME3. A timer runs while its end time lies ahead.
 */
public class Utils {

    /**
     * A key never written reads as 0, which every isTimerPlayed variant treats as stopped because
     * 0 lies in the past.
     */
    private static long getTime(Context context, String key) {
        return context.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE).getLong(key, 0);
    }

    /**
     * commit writes synchronously, so a getTime call made right after it already sees the new
     * value; its boolean result is not checked.
     */
    private static void setTime(Context context, String key, long time) {
        context.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(key, time).commit();
    }

    public static long getEndTime(Context context) {
        return getTime(context, SettingsActivity.KEY_TIME);
    }

    public static long getEndTime1(Context context) {
        return getTime(context, SettingsActivity.KEY_TIME1);
    }

    public static long getEndTime2(Context context) {
        return getTime(context, SettingsActivity.KEY_TIME2);
    }

    public static long getEndTime3(Context context) {
        return getTime(context, SettingsActivity.KEY_TIME3);
    }

    public static void setEndTime(Context context, long time) {
        setTime(context, SettingsActivity.KEY_TIME, time);
    }

    public static void setEndTime1(Context context, long time) {
        setTime(context, SettingsActivity.KEY_TIME1, time);
    }

    public static void setEndTime2(Context context, long time) {
        setTime(context, SettingsActivity.KEY_TIME2, time);
    }

    public static void setEndTime3(Context context, long time) {
        setTime(context, SettingsActivity.KEY_TIME3, time);
    }

    /**
     * Zero marks a stopped timer: any current clock reading is greater, so the matching
     * isTimerPlayed returns false.
     */
    public static void initEndTime(Context context) {
        setEndTime(context, 0);
    }

    public static void initEndTime1(Context context) {
        setEndTime1(context, 0);
    }

    public static void initEndTime2(Context context) {
        setEndTime2(context, 0);
    }

    public static void initEndTime3(Context context) {
        setEndTime3(context, 0);
    }

    /**
     * The comparison is strict, so at the exact end millisecond the timer already counts as over:
     * an end of 1000 with a clock of 1000 gives false.
     */
    public static boolean isTimerPlayed(Context context) {
        return getEndTime(context) > System.currentTimeMillis();
    }

    public static boolean isTimerPlayed1(Context context) {
        return getEndTime1(context) > System.currentTimeMillis();
    }

    public static boolean isTimerPlayed2(Context context) {
        return getEndTime2(context) > System.currentTimeMillis();
    }

    public static boolean isTimerPlayed3(Context context) {
        return getEndTime3(context) > System.currentTimeMillis();
    }

    /** Two digits: 5 gives "05", 14 gives "14". */
    public static String transferTime(int time) {
        // Only values below 10 get a leading zero, so 100 stays "100" rather than being cut to two
        // digits.
        return time < 10 ? "0" + time : String.valueOf(time);
    }

    /** Tells the user that the timer has ended. */
    public static void showEndPopup(Context context) {
        Toast.makeText(context, R.string.timer_end, Toast.LENGTH_LONG).show();
    }
}
