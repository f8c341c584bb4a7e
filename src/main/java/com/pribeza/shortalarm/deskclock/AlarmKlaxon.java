/*
 * Each start command replaces whatever is ringing: the old sound, vibration and timers are torn
 * down and the music stream's volume restored before the new alarm's level is applied. Volume is
 * saved once per play and restored once per stop, so play and stop must stay paired. The service
 * ends through stopSelf from the timeout, a changed call state or a start without an alarm;
 * onDestroy then runs the same teardown and stops listening for calls.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Plays the alarm given in the Bundle extra "intent.extra.alarm", looping on the music stream at
 * the level chosen in SettingsActivity, and vibrates while it plays. A phone call or 10 minutes
 * unanswered kill it and send com.pribeza.shortalarm.deskclock.alarm_killed. Stopping the service
 * stops the sound and puts the stream's volume back.
 */
public class AlarmKlaxon extends Service {

    static final String ALARM_KILLED = "com.pribeza.shortalarm.deskclock.alarm_killed";
    /**
     * 10 * 60 * 1000 = 600000 ms, counted from the start of each play.
     */
    private static final long ALARM_TIMEOUT = 10 * 60 * 1000L;
    private static final int FADE_IN_STEPS = 10;
    /**
     * With repeat index 0 this loops until stop cancels the vibrator: 500 ms off, 500 ms on, again
     * and again.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{500, 500};

    /**
     * Static so other code can ask through isPlayingAlarm; it is set even when no sound could be
     * played.
     */
    private static boolean sPlaying = false;

    private Alarm mCurrentAlarm;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;
    private TelephonyManager mTelephonyManager;
    /**
     * -1 means no volume is saved, so stop leaves the stream alone.
     */
    private int mSavedVolume = -1;
    private int mFadeStep;
    private int mInitialCallState;
    private final Handler mHandler = new Handler();

    private final Runnable mTimeout = new Runnable() {
        public void run() {
            sendKillBroadcast(false);
            stopSelf();
        }
    };

    /**
     * Raises the player's own volume, not the stream's, by a tenth each second: step 3 gives 0.3,
     * and step 10 reaches full volume after 10 seconds, when it stops reposting. A null player
     * ends the chain.
     */
    private final Runnable mFadeIn = new Runnable() {
        public void run() {
            if (mMediaPlayer != null && mFadeStep < FADE_IN_STEPS) {
                mFadeStep++;
                float volume = (float) mFadeStep / FADE_IN_STEPS;
                mMediaPlayer.setVolume(volume, volume);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The listener first reports the state it found; only a change from that counts.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != mInitialCallState) {
                sendKillBroadcast(true);
                stopSelf();
            }
        }
    };

    public static boolean isPlayingAlarm() {
        return sPlaying;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Read before listening so a call already in progress when the service starts does not
        // kill the alarm; a change to another non-idle state still does.
        mInitialCallState = mTelephonyManager.getCallState();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; that, or an intent without an alarm, stops the
        // whole service, including any alarm already playing.
        Bundle bundle = intent == null ? null : intent.getBundleExtra(Alarms.ALARM_INTENT_EXTRA);
        Alarm alarm = bundle == null ? null : (Alarm) bundle.getParcelable(Alarms.ALARM_INTENT_EXTRA);
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Tearing down first restores the previous volume, so mSavedVolume captures the user's
        // level and not an earlier alarm's.
        stop();
        play(alarm);
        mCurrentAlarm = alarm;
        IntroActivity.mAlarm = alarm;
        return START_STICKY;
    }

    private void play(Alarm alarm) {
        SharedPreferences settings = getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // The level is a stream index, default 10; with the earphone check on and no wired headset
        // the speaker level is used instead.
        int level = settings.getInt(SettingsActivity.KEY_VOLUME, 10);
        if (settings.getBoolean(SettingsActivity.KEY_EARPHONE_CHECK, false)
                && !mAudioManager.isWiredHeadsetOn()) {
            level = settings.getInt(SettingsActivity.KEY_SPEAKER_VOLUME, 10);
        }
        mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);

        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(this, alarm.alert != null ? alarm.alert
                    : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(true);
            // A failing setDataSource or prepare jumps to the catch before the fade is posted; a
            // failing start leaves the fade posted, but it then finds the player null and does
            // nothing.
            mMediaPlayer.prepare();
            if (settings.getBoolean(SettingsActivity.KEY_VOLUME_FADE_IN, false)) {
                mFadeStep = 0;
                mMediaPlayer.setVolume(0, 0);
                mHandler.postDelayed(mFadeIn, 1000);
            }
            mMediaPlayer.start();
        } catch (Exception e) {
            // No playable sound: the alert still shows and vibrates.
            Log.e("AlarmKlaxon: cannot play " + alarm.alert, e);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (alarm.vibrate) {
            mVibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        mHandler.postDelayed(mTimeout, ALARM_TIMEOUT);
        sPlaying = true;
    }

    private void sendKillBroadcast(boolean call) {
        Bundle bundle = new Bundle();
        // Wrapped in a Bundle under the same key onStartCommand reads, with alarm_killed.call true
        // only when a call caused the kill.
        bundle.putParcelable(Alarms.ALARM_INTENT_EXTRA, mCurrentAlarm);
        sendBroadcast(new Intent(ALARM_KILLED)
                .putExtra(Alarms.ALARM_INTENT_EXTRA, bundle)
                .putExtra("alarm_killed.call", call));
    }

    /** Stops sound and vibration and puts the music stream's volume back. */
    private void stop() {
        sPlaying = false;
        // Both callbacks are removed so a pending timeout or fade step cannot act on the next
        // alarm.
        mHandler.removeCallbacks(mTimeout);
        mHandler.removeCallbacks(mFadeIn);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mVibrator.cancel();
        if (mSavedVolume != -1) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
            mSavedVolume = -1;
        }
    }

    @Override
    public void onDestroy() {
        stop();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}
