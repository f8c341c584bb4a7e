package com.pribeza.shortalarm.deskclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pribeza.shortalarm.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One alarm, as stored by AlarmProvider; hour and minutes are the clock time it goes off. id is -1
 * while the alarm is not stored.
 */
public final class Alarm implements Parcelable {

    /** The key handed to the ad SDK (a stand-in here, see stubs/com/admixer). */
    public static String ADMIX_KEY = "shortalarm";

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    /** When it goes off next, in ms, as worked out when it was added or set. */
    public long time;
    public boolean vibrate;
    public String label;
    /** null means the default alarm sound. */
    public Uri alert;

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /** A new alarm at the current time, off, with no repeat days. */
    public Alarm() {
        Calendar c = Calendar.getInstance();
        id = -1;
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        daysOfWeek = new DaysOfWeek(0);
    }

    public Alarm(Cursor c) {
        id = c.getInt(c.getColumnIndexOrThrow(AlarmProvider._ID));
        enabled = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.ENABLED)) == 1;
        hour = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.HOUR));
        minutes = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.MINUTES));
        daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndexOrThrow(AlarmProvider.DAYS_OF_WEEK)));
        time = c.getLong(c.getColumnIndexOrThrow(AlarmProvider.ALARM_TIME));
        vibrate = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.VIBRATE)) == 1;
        label = c.getString(c.getColumnIndexOrThrow(AlarmProvider.MESSAGE));
        String alertString = c.getString(c.getColumnIndexOrThrow(AlarmProvider.ALERT));
        alert = alertString == null ? null : Uri.parse(alertString);
    }

    private Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        alert = p.readParcelable(null);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeParcelable(alert, flags);
    }

    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    /**
     * Days of the week an alarm repeats on: bit 0 is Monday through bit 6 for Sunday, so 0x1f is
     * Monday to Friday and 0 means no repeat.
     */
    public static final class DaysOfWeek {

        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public void set(DaysOfWeek dow) {
            mDays = dow.mDays;
        }

        public int getCoded() {
            return mDays;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        /**
         * Days from c's day to the next set day, 0 when c's day is set, -1 when none is set.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Calendar counts Sunday as 1 and Monday as 2; here Monday is 0 and Sunday 6.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayCount = 0;
            while (dayCount < 7 && (mDays & (1 << ((today + dayCount) % 7))) == 0) {
                dayCount++;
            }
            return dayCount;
        }

        /** The set days as short day names, or R.string.never. */
        public String toString(Context context) {
            if (mDays == 0) {
                return context.getString(R.string.never);
            }
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder sb = new StringBuilder();
            for (int day = 0; day < 7; day++) {
                if ((mDays & (1 << day)) != 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    // Monday is Calendar.MONDAY (2); Sunday wraps round to Calendar.SUNDAY (1).
                    sb.append(names[(day + 1) % 7 + 1]);
                }
            }
            return sb.toString();
        }
    }
}
