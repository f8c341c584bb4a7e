/*
 * Turns the app's own broadcast actions into media-key presses or an app launch for the music app
 * chosen in the "musicalarm" preferences. Actions are matched by prefix. Toggle, previous, next
 * and stop become key events sent straight to the stored package and receiver class, while music
 * launches the chosen app. When no app is stored, music opens the default player. If the launch
 * throws, MusicAppListActivity is opened so the user can pick an app.
 */
package com.pribeza.shortalarm.deskclock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;

public class MusicButtonReceiver extends BroadcastReceiver {

	/*
	 * Actions handled by this receiver
	 */
	public static String KEY_TOGGLE = "com.pribeza.shortalarm.deskclock.key_toggle";
	/**
	 * All five actions are compared with startsWith, and none is a prefix of another, so at most
	 * one branch matches.
	 */
	public static String KEY_PRE = "com.pribeza.shortalarm.deskclock.key_pre";
	public static String KEY_NEXT = "com.pribeza.shortalarm.deskclock.key_next";
	public static String KEY_STOP = "com.pribeza.shortalarm.deskclock.key_stop";
	public static String KEY_MUSIC = "com.pribeza.shortalarm.deskclock.key_music";

	/**
	 * Set at the start of each onReceive so sendMediaKey can reach pressKey without passing the
	 * context.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;

		String action = intent.getAction();

		if (action.startsWith(KEY_TOGGLE)) {
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		} else if (action.startsWith(KEY_PRE)) {
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		} else if (action.startsWith(KEY_NEXT)) {
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		} else if (action.startsWith(KEY_STOP)) {
			SharedPreferences pf = context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
			// When nothing has been chosen, this sentinel string comes back instead of a real
			// package name.
			String packageName = pf.getString("packageName", "android.intent.action.MUSIC_PLAYER");

			// These players are stopped with play/pause instead of stop
			if (packageName.startsWith("com.mnet.app") || packageName.startsWith("com.evonit.mymusicon") || packageName.startsWith("com.mnet.app")) {
				sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			} else {
				sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
			}

		} else if (action.startsWith(KEY_MUSIC)) {
			SharedPreferences pf = context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
			String packageName = pf.getString("packageName", "android.intent.action.MUSIC_PLAYER");
			try {
				if ("android.intent.action.MUSIC_PLAYER".equals(packageName)) {
					// No app selected: open the default music player
					Intent i = new Intent("android.intent.action.MUSIC_PLAYER");
					// NEW_TASK is required when starting an activity from a receiver's context,
					// which is not an Activity.
					i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} else {
					// Returns null when the package is not installed or has no launcher activity;
					// the start then fails and the catch below opens the picker.
					Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
					context.startActivity(i);
				}
			} catch (Exception e) {
				// Launch failed: let the user pick a music app
				Intent i = new Intent(context, MusicAppListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			}

		}

	}

	private void sendMediaKey(int keyCode) {
		pressKey(mContext, keyCode);
	}

	/**
	 * Sends a media key down/up pair to the selected music app's receiver.
	 */

	public void pressKey(Context context, int key) {
		// Reads the selection stored by MusicAppsAdapter. activityName is the media-button
		// receiver class for receiver entries.
		SharedPreferences pf = context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
		String releasePackageName = pf.getString("packageName", "android.intent.action.MUSIC_PLAYER");
		String releaseActivityName = pf.getString("activityName", "android.intent.action.MUSIC_PLAYER");

		// Only an explicitly stored empty package stops here; the missing-key default is non-empty
		// and goes on.
		if (releasePackageName.length() == 0) {
			return;
		}

		// An explicit component delivers the key only to the chosen app's receiver instead of
		// every media-button receiver.
		ComponentName component = new ComponentName(releasePackageName, releaseActivityName);

		long eventTime = SystemClock.uptimeMillis();
		// A full press is a down event followed by an up event with the same key code and repeat
		// count 0. Each event is timestamped with uptimeMillis, the time base KeyEvent uses.
		Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, key, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		downIntent.setComponent(component);
		context.sendOrderedBroadcast(downIntent, null);

		long eventTime2 = SystemClock.uptimeMillis();
		Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent upEvent = new KeyEvent(eventTime2, eventTime2, KeyEvent.ACTION_UP, key, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		upIntent.setComponent(component);
		context.sendOrderedBroadcast(upIntent, null);
	}
}
