/*
 * Decides what happens at app launch. If an alarm is ringing, it offers only a dismiss dialog.
 * Otherwise, on Android M and later, it walks through three grants in a fixed order: write access
 * to system settings, then READ_EXTERNAL_STORAGE, then drawing over other apps. Then it shows an
 * interstitial ad. onCreate, onRequestPermissionsResult and onActivityResult each pick up the
 * chain at the step after the one just answered, and a refusal reported there finishes the
 * activity. MainActivity is started for result with START from the ad listener, and that result
 * finishes this screen.
 */
package com.pribeza.shortalarm.deskclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.admixer.AdInfo;
import com.admixer.InterstitialAd;
import com.admixer.InterstitialAdListener;
import com.pribeza.shortalarm.R;

public class IntroActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the MainActivity launch; when MainActivity ends, onActivityResult finishes
     * this screen instead of letting it show again.
     */
    public static final int START = 0;
    /**
     * Request codes passed to requestPermissions and startActivityForResult and matched back in
     * onRequestPermissionsResult and onActivityResult.
     */
    public static final int READ_EXTERNAL_STORAGE_PERMMISSION = 1;
    public static final int WRITE_SETTING = 1;
    public static final int OVERLAY_SETTING = 2;

    public static InterstitialAd interstitialAd;
    /**
     * Read by the dismiss dialog: its id selects which quick-alarm slot to clear and which
     * notification to cancel.
     */
    public static Alarm mAlarm;
    public AdInfo adInfo;

    /**
     * Confirm button of the permission explanation layout: it hides the layout and opens the
     * system page where the user grants this app write access to system settings; the answer comes
     * back in onActivityResult under WRITE_SETTING.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            findViewById(R.id.permission_layout).setVisibility(View.GONE);
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, WRITE_SETTING);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        // While an alarm plays, only the managed dialog built by onCreateDialog is shown; the
        // permission chain and the ad are skipped.
        if (AlarmKlaxon.isPlayingAlarm()) {
            showDialog(1);
        } else {
            // Below M these permissions are granted at install time, so the ad is shown straight
            // away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    // The first missing grant in the chain is requested, and the next step runs
                    // from that request's callback rather than here.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_PERMMISSION);
                    } else {
                        if (!Settings.canDrawOverlays(this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_SETTING);
                        } else {
                            addInterstitialAdView();
                        }
                    }
                } else {
                    // Without write access, fixed defaults are stored first: speaker volume 10 in
                    // the musicalarm file and vibration off in the second file. commit writes them
                    // synchronously before the explanation layout appears.
                    SharedPreferences.Editor editor = getSharedPreferences("musicalarm",
                            Activity.MODE_PRIVATE).edit();
                    editor.putInt("speaker_volume", 10);
                    editor.commit();

                    SharedPreferences.Editor editor2 = getSharedPreferences("simeple_shortalarm",
                            Activity.MODE_PRIVATE).edit();
                    editor2.putBoolean("simple_vibrate", false);
                    editor2.commit();

                    // The chain then waits here until the user presses the confirm button wired
                    // below.
                    findViewById(R.id.permission_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_permission_confirm).setOnClickListener(mOnClickListener);
                }

            } else {
                addInterstitialAdView();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Blocks the calling thread for one second; if interrupted, it only prints the stack trace and
     * returns early.
     */
    private void initData() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_PERMMISSION:
                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial and finishes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The M check guards Settings.canDrawOverlays, which exists only from API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_SETTING);
                        } else {
                            addInterstitialAdView();
                        }
                    } else {
                        addInterstitialAdView();
                    }
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    //Create DataThread
    class DataThread extends Thread {
        /**
         * Runs initData's one-second sleep off the main thread, then starts MainActivity for
         * result with START.
         */
        @Override
        public void run() {
            // Load data
            initData();
            // Show main screen
            startActivityForResult(new Intent(IntroActivity.this, MainActivity.class), START);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is never read; each case re-checks the real grant state, and either continues
        // the chain or finishes.
        switch (requestCode) {
            case WRITE_SETTING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this)) {
                        finish();
                    } else {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_PERMMISSION);
                        } else {
                            if (!Settings.canDrawOverlays(this)) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, OVERLAY_SETTING);
                            } else {
                                addInterstitialAdView();
                            }
                        }
                    }
                }
                break;
            case OVERLAY_SETTING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        finish();
                    } else {
                        addInterstitialAdView();
                    }
                }
                break;

            // MainActivity has ended, so the intro closes as well rather than reappearing behind
            // it.
            case START:
                finish();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ignores id and always builds the same dialog. Its single button clears any quick-alarm
        // slot holding the ringing alarm, stops the alert and closes the screen.
        return new AlertDialog.Builder(IntroActivity.this)
                .setIcon(R.drawable.ic_launcher_alarmclock)
                .setTitle(R.string.default_label)
                .setPositiveButton(R.string.alarm_alert_dismiss_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Slots are cleared before dismiss, so Alarms.setNextAlert runs
                                // after any matching alarm has been deleted.
                                deleteSimpleAlarm();
                                deleteSimpleAlarm1();
                                deleteSimpleAlarm2();
                                deleteSimpleAlarm3();
                                dismiss(false);
                                finish();
                            }
                        }
                )
                .create();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Cancels the notification posted under the alarm's id, stops the alert service addressed by
     * its action, recomputes the next scheduled alert and closes the activity.
     */
    private void dismiss(boolean killed) {
        // Cancel the notification and stop playing the alarm
        NotificationManager nm = getNotificationManager();
        nm.cancel(mAlarm.id);
        // setPackage limits the action intent to this app, which newer Android versions require
        // before an implicit intent can stop a service.
        stopService(new Intent("com.pribeza.shortalarm.deskclock.ALARM_ALERT").setPackage(getPackageName()));
        Alarms.setNextAlert(getApplicationContext());
        finish();
    }

    /**
     * 간편알람을 삭제한다.
     **/
    private void deleteSimpleAlarm() {
        SharedPreferences settings = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        // -1 is the default for a slot that holds no alarm.
        int simpleAlarm = settings.getInt("simpleAlarm", -1);
        SharedPreferences.Editor editor = settings.edit();
        // Runs only when the ringing alarm occupies this slot. The slot is reset to -1 with a
        // synchronous commit, then the alarm is deleted and this slot's end time reset.
        if (mAlarm.id == simpleAlarm) {
            editor.putInt("simpleAlarm", -1);
            editor.commit();

            Alarms.deleteAlarm(this, simpleAlarm);
            Utils.initEndTime(this);
        }
    }
    /**
     * Same steps as deleteSimpleAlarm for the key simpleAlarm1 and initEndTime1; the next two
     * methods repeat them for simpleAlarm2 and simpleAlarm3.
     */
    private void deleteSimpleAlarm1() {
        SharedPreferences settings = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        int simpleAlarm = settings.getInt("simpleAlarm1", -1);
        SharedPreferences.Editor editor = settings.edit();
        if (mAlarm.id == simpleAlarm) {
            editor.putInt("simpleAlarm1", -1);
            editor.commit();

            Alarms.deleteAlarm(this, simpleAlarm);
            Utils.initEndTime1(this);
        }
    }
    private void deleteSimpleAlarm2() {
        SharedPreferences settings = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        int simpleAlarm = settings.getInt("simpleAlarm2", -1);
        SharedPreferences.Editor editor = settings.edit();
        if (mAlarm.id == simpleAlarm) {
            editor.putInt("simpleAlarm2", -1);
            editor.commit();

            Alarms.deleteAlarm(this, simpleAlarm);
            Utils.initEndTime2(this);
        }
    }
    private void deleteSimpleAlarm3() {
        SharedPreferences settings = getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        int simpleAlarm = settings.getInt("simpleAlarm3", -1);
        SharedPreferences.Editor editor = settings.edit();
        if (mAlarm.id == simpleAlarm) {
            editor.putInt("simpleAlarm3", -1);
            editor.commit();

            Alarms.deleteAlarm(this, simpleAlarm);
            Utils.initEndTime3(this);
        }
    }

    /**
     * Builds an interstitial ad with a five-second load timeout and starts it. MainActivity is
     * launched only from the listener, when loading fails or the ad is closed, so the intro stays
     * on screen until one of those happens.
     */
    void addInterstitialAdView() {
/* 광고 연동 시작 here */
        AdInfo adInfo = new AdInfo(Alarm.ADMIX_KEY);
        adInfo.setInterstitialTimeout(5);    //광고로딩 타임아웃 선언 보여줄 경우 선언해주세요 (스플래시 광고)
        adInfo.setTestMode(true);
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdInfo(adInfo, this);

        // The received, shown and click callbacks do nothing; only failure and close move the app
        // on.
        interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdReceived(String adType, InterstitialAd interstitialAd) {

            }

            @Override
            public void onInterstitialAdFailedToReceive(int errorCode, String errorMessage, InterstitialAd interstitialAd) {
                // Launched with START so that leaving MainActivity also finishes this screen.
                startActivityForResult(new Intent(IntroActivity.this, MainActivity.class), START);
            }

            @Override
            public void onInterstitialAdShown(String adType, InterstitialAd interstitialAd) {

            }

            @Override
            public void onLeftClicked(String adType, InterstitialAd interstitialAd) {

            }

            @Override
            public void onRightClicked(String adType, InterstitialAd interstitialAd) {

            }

            @Override
            public void onInterstitialAdClosed(InterstitialAd interstitialAd) {

                startActivityForResult(new Intent(IntroActivity.this, MainActivity.class), START);
            }
        });
        interstitialAd.startInterstitial();
/* 광고 연동 끝 here */
    }
}
