/*
 * Runs in one of two modes chosen by the "simple" extra: alarm mode loads the alarm into mAlarm
 * and saves it through Alarms.setAlarm on every change, while slot mode leaves mAlarm null, writes
 * prefs "simeple_shortalarm" and asks the widgets to redraw. Preferences that do not fit the mode
 * are removed in onCreate, so clicks on time, repeat or delete only happen in alarm mode, where
 * mAlarm is set.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.pribeza.shortalarm.R;

/**
 * Edits one alarm (extra Alarms.ALARM_ID): time, label, repeat days, ringtone, vibrate, delete.
 * With the int extra "simple" it edits the quick timer's settings instead (0) or a widget slot's
 * (1 to 3): ringtone, vibrate, and for a slot its length and the widgets' background. Each change
 * is saved as it is made.
 */
public class SetAlarm extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final int REQUEST_REPEAT = 1;
	private static final String KEY_TIME = "time";
	private static final String KEY_LABEL = "label";
	private static final String KEY_REPEAT = "repeat";
	private static final String KEY_ALERT = "alert";
	private static final String KEY_VIBRATE = "vibrate";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_BACKGROUND = "background";
	private static final String KEY_DELETE = "delete";

	/** The slots' length keys in prefs "simeple_shortalarm", and the defaults the widgets use. */
	private static final String[] DURATION_KEYS = {null, "widget1_duration", "widget2_duration", "widget3_duration"};
	/**
	 * Indexed by slot, so slot 2 reads "widget2_duration" with default 10; index 0 is never read
	 * because the quick timer shows no length.
	 */
	private static final int[] DURATION_DEFAULTS = {0, 5, 10, 30};

	/** -1 when an alarm is edited, else the quick-timer slot. */
	private int mSimple;
	private Alarm mAlarm;
	private SharedPreferences mSimplePrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.alarm_prefs);
		// Attached before the mode removes any of these, so all five can still be looked up.
		for (String key : new String[]{KEY_LABEL, KEY_ALERT, KEY_VIBRATE, KEY_DURATION, KEY_BACKGROUND}) {
			findPreference(key).setOnPreferenceChangeListener(this);
		}
		CheckBoxPreference vibrate = (CheckBoxPreference) findPreference(KEY_VIBRATE);

		mSimple = getIntent().getIntExtra("simple", -1);
		if (mSimple == -1) {
			// An id of -1, or one with no stored row, gives null and the screen closes at once.
			mAlarm = Alarms.getAlarm(getContentResolver(), getIntent().getIntExtra(Alarms.ALARM_ID, -1));
			if (mAlarm == null) {
				finish();
				return;
			}
			remove(KEY_DURATION, KEY_BACKGROUND);
			((EditTextPreference) findPreference(KEY_LABEL)).setText(mAlarm.label);
			vibrate.setChecked(mAlarm.vibrate);
			updateSummaries();
		} else {
			mSimplePrefs = getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);
			remove(KEY_TIME, KEY_LABEL, KEY_REPEAT, KEY_DELETE);
			vibrate.setChecked(mSimplePrefs.getBoolean("simple_vibrate", false));
			// Slot 0 is the quick timer itself, so the widget-only settings go.
			if (mSimple == 0) {
				remove(KEY_DURATION, KEY_BACKGROUND);
			} else {
				showValue(KEY_DURATION, mSimplePrefs.getInt(DURATION_KEYS[mSimple], DURATION_DEFAULTS[mSimple]));
				// The background defaults to 1 when nothing has been stored.
				showValue(KEY_BACKGROUND, mSimplePrefs.getInt("widget_background", 1));
			}
		}
	}

	private void remove(String... keys) {
		for (String key : keys) {
			getPreferenceScreen().removePreference(findPreference(key));
		}
	}

	private void showValue(String key, int value) {
		ListPreference pref = (ListPreference) findPreference(key);
		pref.setValue(String.valueOf(value));
		// getEntry looks up the label for the value just set; a value not among the entry values
		// gives no label.
		pref.setSummary(pref.getEntry());
	}

	/**
	 * For example hour 23 with minutes 75 shows 0 and 15, since (23 + 75 / 60) % 24 is 0 and 75 %
	 * 60 is 15.
	 */
	private void updateSummaries() {
		// An hour past 23 or minutes past 59 show as the clock time they carry to.
		findPreference(KEY_TIME).setSummary(Utils.transferTime((mAlarm.hour + mAlarm.minutes / 60) % 24)
				+ " : " + Utils.transferTime(mAlarm.minutes % 60));
		findPreference(KEY_LABEL).setSummary(mAlarm.getLabelOrDefault(this));
		findPreference(KEY_REPEAT).setSummary(mAlarm.daysOfWeek.toString(this));
	}

	private void saveAlarm() {
		// setAlarm recomputes the next time and reschedules, so every edit also re-arms the alarm.
		Alarms.setAlarm(this, mAlarm);
		updateSummaries();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// mAlarm is set only in alarm mode; there each change is copied into it and saved at once,
		// and returning true lets the preference keep the new value too.
		if (mAlarm != null) {
			if (KEY_LABEL.equals(key)) {
				mAlarm.label = (String) newValue;
			} else if (KEY_VIBRATE.equals(key)) {
				mAlarm.vibrate = (Boolean) newValue;
			} else if (KEY_ALERT.equals(key)) {
				mAlarm.alert = Uri.parse((String) newValue);
			}
			saveAlarm();
			return true;
		}

		SharedPreferences.Editor editor = mSimplePrefs.edit();
		if (KEY_VIBRATE.equals(key)) {
			editor.putBoolean("simple_vibrate", (Boolean) newValue);
		} else if (KEY_ALERT.equals(key)) {
			// The quick timer's first Start must not overwrite this choice with the default sound.
			editor.putString("simple_alarm", (String) newValue);
			editor.putBoolean("simple_alarm_first", false);
		} else {
			ListPreference pref = (ListPreference) preference;
			// The list value is looked up to show its label, then stored as an int: slot 3 with
			// value "30" writes widget3_duration = 30, while the background key is shared by all
			// slots.
			pref.setSummary(pref.getEntries()[pref.findIndexOfValue((String) newValue)]);
			editor.putInt(KEY_DURATION.equals(key) ? DURATION_KEYS[mSimple] : "widget_background",
					Integer.parseInt((String) newValue));
		}
		// commit finishes writing before the widgets are asked to redraw.
		editor.commit();
		Alarms.updateWidgets(this);
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		if (KEY_TIME.equals(key)) {
			// The picker opens at the carried clock time, as the summary shows it; the time chosen
			// replaces hour and minutes with in-range values.
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mAlarm.hour = hourOfDay;
					mAlarm.minutes = minute;
					saveAlarm();
				}
			}, (mAlarm.hour + mAlarm.minutes / 60) % 24, mAlarm.minutes % 60, DateFormat.is24HourFormat(this)).show();
			return true;
		} else if (KEY_REPEAT.equals(key)) {
			Intent intent = new Intent(this, RepeatSelect.class);
			// The coded repeat bits go out and come back in onActivityResult under the same extra.
			intent.putExtra(RepeatSelect.REPEAT, mAlarm.daysOfWeek.getCoded());
			startActivityForResult(intent, REQUEST_REPEAT);
			return true;
		} else if (KEY_DELETE.equals(key)) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.delete_alarm))
					.setMessage(getString(R.string.delete_alarm_confirm))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deleting also drops the alarm's snooze and reschedules before the
							// screen closes.
							Alarms.deleteAlarm(SetAlarm.this, mAlarm.id);
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The ringtone picker's result goes on to its preference through here.
		super.onActivityResult(requestCode, resultCode, data);
		// Cancel leaves the repeat days as they were; a result without the extra gives 0, no
		// repeat.
		if (requestCode == REQUEST_REPEAT && resultCode == RESULT_OK) {
			mAlarm.daysOfWeek = new Alarm.DaysOfWeek(data.getIntExtra(RepeatSelect.REPEAT, 0));
			saveAlarm();
		}
	}
}
