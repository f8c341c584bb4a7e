/*
 * Sends messages to android.util.Log under the fixed tag AlarmClock, with every call gated by the
 * constant LOGV switch, and formats epoch milliseconds as a time-of-day string.
 */
package com.pribeza.shortalarm.deskclock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    public final static String LOGTAG = "AlarmClock";
    public final static boolean LOGV = true;

    /**
     * @see android.util.Log#v(String, String)
     */
    public static void v(String logMe) { if (LOGV) android.util.Log.v(LOGTAG, logMe); }

    /**
     * @see android.util.Log#i(String, String)
     */
    public static void i(String logMe) { if (LOGV) android.util.Log.i(LOGTAG, logMe); }

    /**
     * @see android.util.Log#e(String, String)
     */
    public static void e(String logMe) { if (LOGV) android.util.Log.e(LOGTAG, logMe); }


    /**
     * @see android.util.Log#e(String, String, Throwable)
     */
    public static void e(String logMe, Exception ex) {
        if (LOGV) android.util.Log.e(LOGTAG, logMe, ex);
    }

    /** @see android.util.Log#wtf(String, String) */
    public static void wtf(String logMe) { if (LOGV) android.util.Log.wtf(LOGTAG, logMe); }

    /**
     * Uses the default locale and time zone: a moment at 13:05:09.042 local time gives
     * "13:05:09.042 PM", which is the 24-hour clock followed by the AM/PM marker.
     */
    public static String formatTime(long dt) {
        return new SimpleDateFormat("HH:mm:ss.SSS aaa")
                        .format(new Date(dt));
    }
}
