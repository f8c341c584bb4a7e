/*
 * Shows a full-screen alert for the alarm carried in the launching intent's "intent.extra.alarm"
 * bundle, starts the AlarmKlaxon sound service, and lets the user snooze or dismiss it by button,
 * hardware key, broadcast, dialog or ad click. onCreate loads the alarm, reconciles its label with
 * the stored copy, builds the layout and registers mReceiver, which onDestroy unregisters. Dismiss
 * paths clear any of four one-shot alarm ids in the "musicalarm" preferences that match the shown
 * alarm, cancel its notification and stop the sound. Snooze instead saves a later alert and posts
 * an ongoing notification, setting mIsSnooze so the next onPause skips the one-shot cleanup.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.admixer.AdViewListener;
import com.pribeza.shortalarm.R;

import java.util.Calendar;

/**
 * Full screen alarm alert. Shows the alarm passed in the launching intent and
 * lets the user snooze or dismiss it.
 */
public class AlarmAlertFullScreen extends Activity {

    /**
     * Snooze length in minutes, used when the "snooze_duration" preference is unset.
     */
    private static final String DEFAULT_SNOOZE = "10";
    /**
     * Default for the volume key setting; 2 makes those keys dismiss in dispatchKeyEvent.
     */
    private static final String DEFAULT_VOLUME_BEHAVIOR = "2";
    /**
     * Intent extra key; when true, onCreate skips the flags that turn on and keep on the screen.
     */
    protected static final String SCREEN_OFF = "screen_off";

    protected Alarm mAlarm;
    /**
     * Parsed "volume_button_setting": 1 snoozes, 2 dismisses, and any other value makes volume,
     * camera and focus keys do nothing.
     */
    private int mVolumeBehavior;
    /**
     * Set by snooze() so the onPause that follows skips its cleanup; onPause resets it.
     */
    private boolean mIsSnooze = false;
    /**
     * Whether the screen was on when the alert was created; a killed alarm turns the window
     * brightness off only when this is false.
     */
    private boolean bStartScreenOn;

    /**
     * Container in the alarm_alert layout that receives the ad view; valid only after updateLayout
     * has set the content.
     */
    private LinearLayout linearLayout;

    // Handles the alarm killed, snooze and dismiss broadcasts.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Snooze and dismiss act on whichever alarm is shown, while the remaining registered
            // action, alarm_killed, is acted on only when its alarm id matches mAlarm.
            if (action.equals("com.pribeza.shortalarm.deskclock.ALARM_SNOOZE")) {
                snooze(context);
            } else if (action.equals("com.pribeza.shortalarm.deskclock.ALARM_DISMISS")) {
                dismiss(context, false);
            } else {
                Bundle bundle = intent.getBundleExtra("intent.extra.alarm");
                Alarm alarm = bundle.getParcelable("intent.extra.alarm");
                if ((mAlarm != null) && (alarm != null) && (mAlarm.id == alarm.id)) {

                    // A kill caused by a call only finishes, leaving the notification and window
                    // untouched; other kills go through dismiss with isKilled true.
                    if (intent.getBooleanExtra("alarm_killed.call", false)) {
                        dismissFromCall();
                    } else {
                        dismiss(context, true);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getBundleExtra("intent.extra.alarm");
        mAlarm = bundle.getParcelable("intent.extra.alarm");
        // Runs before the klaxon is started and the title is set, so both use the label from the
        // stored alarm.
        checkTitle();

        // Start the alarm sound service for this alarm.
        Intent klaxon = new Intent(this, AlarmKlaxon.class);
        Bundle klaxonBundle = new Bundle();
        klaxonBundle.putParcelable("intent.extra.alarm", mAlarm);
        klaxon.putExtra("intent.extra.alarm", klaxonBundle);
        klaxon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(klaxon);

        // Get the volume/camera button behavior setting
        final String vol =
                PreferenceManager.getDefaultSharedPreferences(this)
                .getString("volume_button_setting",
                        DEFAULT_VOLUME_BEHAVIOR);
        // The preference must hold an integer string, or parseInt throws and creation fails.
        mVolumeBehavior = Integer.parseInt(vol);

        // Must come before setContentView in updateLayout, since the platform rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Read before FLAG_TURN_SCREEN_ON can wake the display, so it reflects the screen state at
        // alarm time.
        if(pm.isScreenOn()) {
            bStartScreenOn = true;
        }else
        {
            bStartScreenOn = false;
        }
        // allow the window to be shown when the keyguard is on
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A relaunch from onUserLeaveHint sets SCREEN_OFF, so that alert shows over the keyguard
        // without forcing the screen on again.
        if(!getIntent().getBooleanExtra(SCREEN_OFF, false))
            win.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        updateLayout();

        linearLayout = (LinearLayout) findViewById(R.id.ad_alert);
        // Needs linearLayout from the line above; addBannerView adds directly to it.
        addBannerView();

        // Register to get the alarm killed/snooze/dismiss intent.
        IntentFilter filter = new IntentFilter("com.pribeza.shortalarm.deskclock.alarm_killed");
        filter.addAction("com.pribeza.shortalarm.deskclock.ALARM_SNOOZE");
        filter.addAction("com.pribeza.shortalarm.deskclock.ALARM_DISMISS");

        registerReceiver(mReceiver, filter);
        Alarms.setNextAlert(AlarmAlertFullScreen.this);
    }

    /**
     * Clears the one-shot alarm id stored under "simpleAlarm" when it equals the shown alarm's id:
     * resets the key to -1, deletes the alarm through Alarms and resets its end time through
     * Utils. A missing key reads as -1, so nothing happens unless the alarm id is -1.
     */
    private void deleteSimpleAlarm() {
        SharedPreferences preferences = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        int id = preferences.getInt("simpleAlarm", -1);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes the reset synchronously before the alarm row is deleted.
        if (mAlarm != null && mAlarm.id == id) {
            editor.putInt("simpleAlarm", -1);
            editor.commit();
            Alarms.deleteAlarm(this, id);
            Utils.initEndTime(this);
        }
    }

    /**
     * Same as deleteSimpleAlarm for the "simpleAlarm1" slot, resetting its end time with
     * initEndTime1; callers run all four variants because the shown id may sit in any slot.
     */
    private void deleteSimpleAlarm1() {
        SharedPreferences preferences = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        int id = preferences.getInt("simpleAlarm1", -1);
        SharedPreferences.Editor editor = preferences.edit();
        if (mAlarm != null && mAlarm.id == id) {
            editor.putInt("simpleAlarm1", -1);
            editor.commit();
            Alarms.deleteAlarm(this, id);
            Utils.initEndTime1(this);
        }
    }

    /**
     * Same as deleteSimpleAlarm for the "simpleAlarm2" slot, using initEndTime2.
     */
    private void deleteSimpleAlarm2() {
        SharedPreferences preferences = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        int id = preferences.getInt("simpleAlarm2", -1);
        SharedPreferences.Editor editor = preferences.edit();
        if (mAlarm != null && mAlarm.id == id) {
            editor.putInt("simpleAlarm2", -1);
            editor.commit();
            Alarms.deleteAlarm(this, id);
            Utils.initEndTime2(this);
        }
    }

    /**
     * Same as deleteSimpleAlarm for the "simpleAlarm3" slot, using initEndTime3.
     */
    private void deleteSimpleAlarm3() {
        SharedPreferences preferences = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        int id = preferences.getInt("simpleAlarm3", -1);
        SharedPreferences.Editor editor = preferences.edit();
        if (mAlarm != null && mAlarm.id == id) {
            editor.putInt("simpleAlarm3", -1);
            editor.commit();
            Alarms.deleteAlarm(this, id);
            Utils.initEndTime3(this);
        }
    }
    /**
     * Puts the alarm's label, or its default label, in the alertTitle view; with no alarm the
     * layout's own text stays.
     */
    private void setTitle() {
        if (mAlarm == null)
            return;
        String label = mAlarm.getLabelOrDefault(this);
        ((TextView) findViewById(R.id.alertTitle)).setText(label);
    }

    /**
     * Inflates alarm_alert, wires the done, snooze and dismiss buttons and sets the title; called
     * from onCreate after the window feature request.
     */
    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View mainView = inflater.inflate(R.layout.alarm_alert, null);
        setContentView(mainView);

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done clears the one-shot slots, stops the sound and cancels this alarm's
                // notification, or every notification of the app when no alarm is known, then
                // finishes without going through dismiss.
                deleteSimpleAlarm();
                deleteSimpleAlarm1();
                deleteSimpleAlarm2();
                deleteSimpleAlarm3();
                stopService(new Intent(AlarmAlertFullScreen.this, AlarmKlaxon.class));
                if (mAlarm != null) {
                    getNotificationManager().cancel(mAlarm.id);
                } else {
                    getNotificationManager().cancelAll();
                }

                finish();
            }
        });

        Button snooze = (Button) findViewById(R.id.snooze);
        snooze.requestFocus();
        snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze(AlarmAlertFullScreen.this);
            }
        });

        // Disable the snooze button if this isn't a regular alarm;
        if (mAlarm == null) {
            snooze.setEnabled(false);
        }

        final Button dismiss = (Button) findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss clears the one-shot slots first, then dismiss() cancels the
                // notification, stops the sound and finishes.
                deleteSimpleAlarm();
                deleteSimpleAlarm1();
                deleteSimpleAlarm2();
                deleteSimpleAlarm3();

                dismiss(AlarmAlertFullScreen.this, false);
            }
        });

        setTitle();
    }

    // Schedules the snoozed alert, shows the snooze notification and closes the alert.
    private void snooze(Context context) {
        // The button is disabled when no alarm was given at layout time or onResume found the
        // alarm deleted; a snooze request then becomes a plain dismissal.
        if (!findViewById(R.id.snooze).isEnabled()) {
            dismiss(this, false);
            return;
        }

        // Set before finish so the onPause that follows keeps the one-shot alarms, which will fire
        // again after the snooze.
        mIsSnooze = true;
        final String snooze =
                PreferenceManager.getDefaultSharedPreferences(this)
                .getString("snooze_duration", DEFAULT_SNOOZE);
        int snoozeMinutes = Integer.parseInt(snooze);


        // With the default of 10 minutes this adds 1000 * 60 * 10 = 600,000 ms to the current
        // time.
        final long snoozeTime = System.currentTimeMillis()
                + (1000 * 60 * snoozeMinutes);
        Alarms.saveSnoozeAlert(AlarmAlertFullScreen.this, mAlarm.id, snoozeTime);


        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);

        // Append (snoozed) to the label.
        String label = mAlarm.getLabelOrDefault(this);
        label = getString(R.string.alarm_notify_snooze_label, label);

        // Tapping the notification broadcasts cancel_snooze with the alarm id to AlarmReceiver;
        // the id is also the request code, so each alarm gets its own PendingIntent.
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.setAction("com.pribeza.shortalarm.cancel_snooze");
        alarmIntent.putExtra("alarm_id", mAlarm.id);

        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(this, mAlarm.id, alarmIntent,
                        0);

        NotificationManager nm = getNotificationManager();
        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(label)
                .setContentText(getString(R.string.alarm_notify_snooze_text))
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent).build();
        // Posted under the alarm id, the same id dismiss and onPause pass to cancel.
        nm.notify(mAlarm.id, n);


        String displayTime = getString(R.string.alarm_alert_snooze_set,
                snoozeMinutes);

        Log.v(displayTime);

        // Display the snooze minutes in a toast.
        Toast.makeText(AlarmAlertFullScreen.this, displayTime, Toast.LENGTH_LONG)
                .show();
        // The sound is stopped only after the snooze is saved and announced, then the alert
        // closes.
        stopService(new Intent(context, AlarmKlaxon.class));
        finish();
    }
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * For a user dismissal, cancels this alarm's notification, or all of the app's when no alarm
     * is known, and stops the sound. For a kill it leaves both, and if the screen was off at
     * creation sets the window brightness to off so the display does not stay lit. Always
     * finishes.
     */
    private void dismiss(final Context context, boolean isKilled) {
        Log.i(isKilled ? "Alarm killed" : "Alarm dismissed by user");
        if (!isKilled) {
            if (mAlarm != null) {
                NotificationManager nm = getNotificationManager();
                nm.cancel(mAlarm.id);
            }else
                 getNotificationManager().cancelAll();

            // stop AlarmKlaxon
            stopService(new Intent(context, AlarmKlaxon.class));

        } else {
            if(!bStartScreenOn)
            {
                final Window win = getWindow();
                final WindowManager.LayoutParams winParams = win.getAttributes();
                winParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                win.setAttributes(winParams);
            }
        }

        finish();
    }

    private void dismissFromCall() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v("AlarmAlert.OnNewIntent()");
        // onResume will not happen, even if onPause has been called since the
        // activity was run once. In this case we need to display the new
        // message.
        Bundle bundle = intent.getBundleExtra("intent.extra.alarm");
        // Replaces the shown alarm and refreshes the title, but leaves the window flags and the
        // snooze button state as they were.
        mAlarm = bundle.getParcelable("intent.extra.alarm");
        setTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the alarm no longer exists in the content provider, snooze is disabled, so later
        // snooze requests dismiss instead.
        if ((mAlarm != null) &&
                (Alarms.getAlarm(getContentResolver(), mAlarm.id) == null)) {
            final Button snooze = (Button) findViewById(R.id.snooze);
            snooze.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        // Any pause not caused by snooze, such as leaving the screen, clears the one-shot slots
        // and the notification. On O and later only this alarm's notification is cancelled; on
        // earlier versions all of the app's are.
        if (!mIsSnooze) {
            if (mAlarm != null) {
                deleteSimpleAlarm();
                deleteSimpleAlarm1();
                deleteSimpleAlarm2();
                deleteSimpleAlarm3();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getNotificationManager().cancel(mAlarm.id);
                } else
                    getNotificationManager().cancelAll();
            }
        }else
            mIsSnooze = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No longer care about the alarm being killed.
        Log.v("AlarmAlert.onDestroy()");
        // Pairs with registerReceiver in onCreate; every instance registers once and unregisters
        // once.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        // Don't allow back to dismiss.
        return;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        int keyCode = event.getKeyCode();
        // Only volume, camera and focus keys are intercepted. Both down and up events are
        // consumed, but the action runs on up, so one press acts once.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_CAMERA &&
                keyCode != KeyEvent.KEYCODE_FOCUS) {
            return super.dispatchKeyEvent(event);
        }
        if (up) {
            switch (mVolumeBehavior) {
            case 1:
                snooze(this);
                break;

            case 2:
                dismiss(this, false);
                break;

            default:
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is left unhandled here and onBackPressed ignores it, so back never leaves the
        // alert.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onUserLeaveHint() {
        Log.v("ICAN onUserLeaveHint ");
        // Shares the alarm through IntroActivity's static field, then relaunches this screen with
        // SCREEN_OFF set, so leaving with home brings the alert back to the front.
        IntroActivity.mAlarm = mAlarm;

        // Bring the alert back to the front when the user leaves it.
        Intent newIntent = new Intent(this, AlarmAlertFullScreen.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent.extra.alarm", mAlarm);
        newIntent.putExtra("intent.extra.alarm", bundle);
        newIntent.putExtra(SCREEN_OFF, true);
        startActivity(newIntent);


        super.onUserLeaveHint();
    }

    /**
     * If a stored alarm with the same id exists and its label differs, copies the stored label
     * into mAlarm. A null label is replaced only by a non-null stored one, while a non-null label
     * is replaced even by a stored null. When no stored alarm exists, nothing changes.
     */
    private void checkTitle()
    {
        if(mAlarm==null)
            return;

        Alarm dbAlarm  = Alarms.getAlarm(getContentResolver(), mAlarm.id);
        if (dbAlarm != null) {
            if(mAlarm.label==null)
            {
                if(dbAlarm.label!=null)
                {
                    Log.e("Error : title label " + mAlarm.getLabelOrDefault(this) +" / " + dbAlarm.getLabelOrDefault(this) );
                    mAlarm.label = dbAlarm.label;
                }

            }else if(!mAlarm.label.equals(dbAlarm.label))
            {
                Log.e("Error : title labe l" + mAlarm.getLabelOrDefault(this) +" / " + dbAlarm.getLabelOrDefault(this) );
                mAlarm.label = dbAlarm.label;
            }
        }
    }
/**
 * Positive button of the dialog: on O and later cancels all of the app's notifications, then
 * dismisses as if by the user.
 */
private  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getNotificationManager().cancelAll();
            }
            dismiss(AlarmAlertFullScreen.this, false);
            finish();
        }
};
    /**
     * Builds a one-button dismiss dialog titled with the default label; the id argument is not
     * used.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AlarmAlertFullScreen.this)
                .setIcon(R.drawable.ic_launcher_alarmclock)
                .setTitle(R.string.default_label)
                .setPositiveButton(R.string.alarm_alert_dismiss_text, listener);

        return builder.create();
    }
    /**
     * Creates the ad view from Alarm.ADMIX_KEY, keeps it visible and appends it to linearLayout,
     * so onCreate must call this after linearLayout is found.
     */
    void addBannerView() {
        // Set Admixer Ad Parameters
        AdInfo info = new AdInfo(Alarm.ADMIX_KEY);
        info.setMaxRetryCountInSlot(-1);

        final AdView adView = new AdView(this);
        adView.setAdInfo(info,this);
        adView.setAlwaysShowAdView(true);

        // Listen Ad Event
        adView.setAdViewListener(new AdViewListener() {
            // Ad is downloaded
            public void onReceivedAd(String adType, AdView adView) {}

            // Ad is failed
            public void onFailedToReceiveAd(int errorCode, String errorMessage, AdView adView) {}

            // Ad is clicked
            public void onClickedAd(String landingUrl, AdView adView) {
                // Clicking the ad counts as a dismissal: the one-shot slots are cleared, the sound
                // stops and the alert closes.
                deleteSimpleAlarm();
                deleteSimpleAlarm1();
                deleteSimpleAlarm2();
                deleteSimpleAlarm3();
                dismiss(AlarmAlertFullScreen.this, false);
                finish();
            }
        });

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adView.setLayoutParams(param);
        linearLayout.addView(adView);
    }

}
