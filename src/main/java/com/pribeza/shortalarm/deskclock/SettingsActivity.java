/*
 * Shows the alarm settings screen from an XML preference resource and keeps choices in three
 * places: the private "musicalarm" file, the default preferences, and the system ringer setting.
 * onCreate picks the theme, inflates the preferences and loads the fade-in and earphone
 * checkboxes. onResume runs refresh, which rereads the silent-mode box from the system and wires
 * the snooze list. onPreferenceTreeClick launches an outside activity, writes a checkbox back, or
 * opens one of the two volume dialogs. Those dialogs share one MediaPlayer, mProgress and
 * currentVolume: they set the music stream to the stored level, loop the default alarm sound as a
 * preview, and restore the earlier music volume when they close.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.pribeza.shortalarm.R;

import java.io.IOException;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Mask for the alarm stream inside the system's ringer-streams-affected value; the stream's
	 * numeric id is used as the bit position.
	 */
	private static final int ALARM_STREAM_TYPE_BIT = 1 << AudioManager.STREAM_ALARM;
	/**
	 * Private file for the fade-in and earphone flags and both stored volume levels. It is
	 * separate from the default preferences that the XML screen and the theme key use.
	 */
	public static final String PREFS_NAME = "musicalarm";
	private static final String KEY_ALARM_IN_SILENT_MODE =
			"alarm_in_silent_mode";

	public static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";
	public static final String KEY_ALARM_SNOOZE = "snooze_duration";
	public static final String KEY_VOLUME_FADE_IN = "volume_fade_in";
	public static final String KEY_EARPHONE_CHECK = "earphone_check";

	private AlertDialog alertDialog;
	private LayoutInflater inflater;
	private View viewInDialog;
	private SeekBar seekBar;
	private CheckBoxPreference mEarhoneCheck;
	private CheckBoxPreference mVolumeFadeInPref;

	/**
	 * Music stream volume taken when a volume dialog opens; it is written back when that dialog
	 * closes or the activity is destroyed with a preview still playing.
	 */
	private int currentVolume;
	/**
	 * Slider level of the open volume dialog; it starts from the stored value, follows each slider
	 * move, and is saved only on Done.
	 */
	private int mProgress = 0;
	/**
	 * Preview player shared by both volume dialogs; it is null whenever no preview is playing.
	 */
	private MediaPlayer mMediaPlayer;
	private AudioManager audioManager;
	/**
	 * These three are looked up in refresh, so they stay null until the first onResume; clicks are
	 * matched against them by reference.
	 */
	private Preference mMessagePref;
	private Preference mNoAdePref;
	private Preference mPolicy;

	private Preference mSpeakerVolumePref;
	private Preference mVolumePref;
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_NO_AD = "no_ad";
	public static final String KEY_POLICY = "policy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must run before any views exist, so it comes before super.onCreate.
		// The theme is stored as a string: "0" selects the light theme, any other number the dark
		// one, and a non-numeric value makes parseInt throw.
		String theme = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(KEY_BACKGOUND_THEME, "0");
		if (Integer.parseInt(theme) == 0) {
			setTheme(android.R.style.Theme_Holo_Light);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
		mVolumePref = findPreference(KEY_VOLUME);
		mSpeakerVolumePref = findPreference(KEY_SPEAKER_VOLUME);
		// The casts require these two keys to be checkboxes in the XML. Their checked state is
		// then taken from the private file, not from the default preferences the XML binds to.
		mVolumeFadeInPref = (CheckBoxPreference) findPreference(KEY_VOLUME_FADE_IN);
		mEarhoneCheck = (CheckBoxPreference) findPreference(KEY_EARPHONE_CHECK);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean volumeFadeIn = settings.getBoolean(KEY_VOLUME_FADE_IN, false);
		boolean earphoneCheck = settings.getBoolean(KEY_EARPHONE_CHECK, false);
		mVolumeFadeInPref.setChecked(volumeFadeIn);
		mEarhoneCheck.setChecked(earphoneCheck);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Running refresh on every resume keeps the silent-mode box in step with changes made in
		// system settings while this screen was away.
		refresh();
	}

	/**
	 * A volume dialog still open when the screen goes: its preview stops and the music volume goes
	 * back, as when the dialog is cancelled.
	 */
	@Override
	protected void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
									   Preference preference) {
		// Only the silent-mode branch returns early; every other branch falls through to the
		// default handling at the end.
		if (preference == mMessagePref) {
			// The shared text is the recommendation string followed by the store page address on a
			// new line.
			senMessage(getText(R.string.message_text).toString() + "\n" + "https://play.google.com/store/apps/details?id=com.pribeza.shortalarm");
		}

		if (preference == mNoAdePref) {
			// Opens the store page of another package through the market scheme; startActivity
			// throws ActivityNotFoundException if no app handles it.
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pribeza.shortalarmp")));
		}

		if (preference == mPolicy) {
			Uri address = Uri.parse("http://policy.example/privacy");
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, address);
			startActivity(intent);
		}

		if (preference == mVolumePref) {
			showVolumeDialog();
		}
		if (preference == mSpeakerVolumePref) {
			showSpeakerVolumeDialog();
		}

		if (preference == mVolumeFadeInPref) {
			// The checkbox has already toggled before this callback, so isChecked is the new
			// state. It is mirrored into the private file, where onCreate reads it back.
			if (mVolumeFadeInPref.isChecked()) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(KEY_VOLUME_FADE_IN, true);
				// Commit the edits!
				editor.commit();
			} else {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(KEY_VOLUME_FADE_IN, false);
				// Commit the edits!
				editor.commit();
			}
		}

		// Same mirroring as the fade-in box, under KEY_EARPHONE_CHECK.
		if (preference == mEarhoneCheck) {
			if (mEarhoneCheck.isChecked()) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(KEY_EARPHONE_CHECK, true);
				// Commit the edits!
				editor.commit();
			} else {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(KEY_EARPHONE_CHECK, false);
				// Commit the edits!
				editor.commit();
			}
		}

		// Checked means alarms sound in silent mode, so the bit is cleared; unchecked sets it. For
		// example, 0b11110 with the bit 0b10000 becomes 0b01110 when checked. Returning true marks
		// the click as handled and skips the default handling.
		if (KEY_ALARM_IN_SILENT_MODE.equals(preference.getKey())) {
			CheckBoxPreference pref = (CheckBoxPreference) preference;
			// A missing system value reads as 0, meaning no stream follows ringer mode, which
			// refresh shows as checked.
			int ringerModeStreamTypes = Settings.System.getInt(getContentResolver(),
					Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);

			if (pref.isChecked()) {
				ringerModeStreamTypes &= ~ALARM_STREAM_TYPE_BIT;
			} else {
				ringerModeStreamTypes |= ALARM_STREAM_TYPE_BIT;
			}

			// Writing this system setting needs the write-settings permission.
			Settings.System.putInt(getContentResolver(),
					Settings.System.MODE_RINGER_STREAMS_AFFECTED,
					ringerModeStreamTypes);

			return true;
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Sends plain text through the system chooser so the user picks the target app; the chooser
	 * title comes from R.string.recommend.
	 */
	private void senMessage(String message) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, message);
		i.setType("text/plain");
		startActivity(Intent.createChooser(i, getText(R.string.recommend)));
	}

	/**
	 * Shared by both volume dialogs. Each slider move sets the live music volume at once, so the
	 * looping preview plays at the new level, and records the level in mProgress for the Done
	 * button.
	 */
	public SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			Log.e("ICAN onProgressChanged ");
			mProgress = progress;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					mProgress, 0);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private void showVolumeDialog() {

		// audioManager is first set here, so it stays null until a dialog has opened. onDestroy
		// and the slider listener only reach it after that.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored level is 10 when never saved. The music stream is set to it right away so the
		// preview starts at that level.
		mProgress = settings.getInt(KEY_VOLUME, 10);

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				mProgress, 0);

		// 알람음 재생

		try {
			// Creates the player only when none is left; each close path releases it and sets it
			// back to null.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			mMediaPlayer.setDataSource(this,
					RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_ALARM));
			// The preview plays on the music stream, which is the stream the slider changes;
			// looping keeps it sounding until the dialog closes.
			mMediaPlayer
					.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setLooping(true);
			// prepare blocks until the sound is ready. A failure here is only printed, and the
			// dialog still opens without a preview.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		viewInDialog = inflater.inflate(R.layout.seekbar, null);
		seekBar = (SeekBar) viewInDialog.findViewById(R.id.SeekBar01);
		// The slider runs from 0 to the stream's maximum, one step per volume index. For example,
		// with a maximum of 15 and a stored 10, the thumb starts two thirds along.
		seekBar.setMax(maxVolume);
		seekBar.setProgress(mProgress);
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setView(viewInDialog);
		dlg.setTitle(getString(R.string.alarm_volume_title));
		// Cancel, by back or by tapping outside, stops and frees the preview and restores the
		// earlier volume without saving mProgress.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, 0);
			}
		});

		dlg.setPositiveButton(getString(R.string.done),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 선택 완료
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Only Done saves the level. The stream still goes back to currentVolume
						// afterwards, so the choice is kept only in the file.
						editor.putInt(KEY_VOLUME, mProgress);
						// Commit the edits!
						editor.commit();


						dialog.dismiss();

						if (mMediaPlayer != null) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer = null;
						}

						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, currentVolume,
								0);
					}
				});
		AlertDialog ad = dlg.create();
		ad.show();

	}

	/**
	 * Same flow as showVolumeDialog, but the value is stored under KEY_SPEAKER_VOLUME. Both dialogs
	 * share mProgress, currentVolume and mMediaPlayer.
	 */
	private void showSpeakerVolumeDialog() {

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The speaker level also defaults to 10 and is independent of KEY_VOLUME.
		mProgress = settings.getInt(KEY_SPEAKER_VOLUME, 10);

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				mProgress, 0);

		// 알람음 재생

		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			mMediaPlayer.setDataSource(this,
					RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_ALARM));
			mMediaPlayer
					.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		viewInDialog = inflater.inflate(R.layout.seekbar, null);
		seekBar = (SeekBar) viewInDialog.findViewById(R.id.SeekBar01);
		seekBar.setMax(maxVolume);
		seekBar.setProgress(mProgress);
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setView(viewInDialog);
		dlg.setTitle(getString(R.string.speaker_alarm_volume_title));
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, 0);
			}
		});

		dlg.setPositiveButton(getString(R.string.done),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 선택 완료
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Saved under the speaker key only; KEY_VOLUME is left unchanged.
						editor.putInt(KEY_SPEAKER_VOLUME, mProgress);
						// Commit the edits!
						editor.commit();
						dialog.dismiss();

						if (mMediaPlayer != null) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer = null;
						}

						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, currentVolume,
								0);
					}
				});
		AlertDialog ad = dlg.create();
		ad.show();

	}

	private void refresh() {
		// The cast requires the silent-mode key to be a checkbox. The box is checked when the
		// alarm bit is clear, the reverse of what the click handler writes.
		CheckBoxPreference silentHourEnabled = (CheckBoxPreference)
				findPreference(KEY_ALARM_IN_SILENT_MODE);
		int ringStreamTypes = Settings.System.getInt(getContentResolver(),
				Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
		// For example, a system value of 0b00110 with alarm bit 0b10000 gives 0, so the box shows
		// checked.
		silentHourEnabled.setChecked((ringStreamTypes & ALARM_STREAM_TYPE_BIT) == 0);

		// Looked up again on each resume; the click handler compares against these references.
		mMessagePref = findPreference(KEY_MESSAGE);
		mNoAdePref = findPreference(KEY_NO_AD);
		mPolicy = findPreference(KEY_POLICY);

		final ListPreference snooze = (ListPreference)
				findPreference(KEY_ALARM_SNOOZE);
		// The summary shows the label of the chosen entry. The listener stores the new value before
		// onResume refreshes the summary from it.
		snooze.setSummary(snooze.getEntry());
		// A new listener replaces the previous one on every refresh.
		snooze.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference listPref = (ListPreference) preference;
				// Maps the chosen value back to its position to pick the matching label; for
				// example, the third value gives the third entry.
				int idx = listPref.findIndexOfValue((String) newValue);
				listPref.setSummary(listPref.getEntries()[idx]);
				listPref.setValue((String) newValue);
				// Calling onResume directly reruns all of refresh, including the silent-mode read
				// and the listener wiring, not just the summary.
				onResume();
				return true;
			}
		});

	}

	/**
	 * Of the keys below, this class uses only the two volume keys and the background theme key.
	 */
	public static final String KEY_VOLUME = "volume";

	public static final String KEY_SPEAKER_VOLUME = "speaker_volume";

	public static final String KEY_SELECT_MUSIC = "isSelectMusic";

	public static final String KEY_SIMPLE_ALARM = "simpleAlarm";
	public static final String KEY_SIMPLE_ALARM1 = "simpleAlarm1";
	public static final String KEY_SIMPLE_ALARM2 = "simpleAlarm2";
	public static final String KEY_SIMPLE_ALARM3 = "simpleAlarm3";
	public static final String KEY_TIME = "time";
	public static final String KEY_TIME1 = "time1";
	public static final String KEY_TIME2 = "time2";
	public static final String KEY_TIME3 = "time3";
	public static final String KEY_ALARM_THEME = "0";
	/**
	 * Read from the default preferences in onCreate and parsed as an integer.
	 */
	public static final String KEY_BACKGOUND_THEME = "background_theme";
	public static final String KEY_ACTIVITY_NAME = "activityName";
	public static final String KEY_TITLE = "title";
	public static final String KEY_PACKAGE_NAME = "packageName";
	public static final String KEY_BLUETOOTH = "bluetooth";
	public static final String KEY_WIFI = "wifi";


}
