/*
 * Tests the alert screen AlarmAlertFullScreen and the AlarmKlaxon service it asks for, with one
 * enabled, vibrating alarm stored before each test. Robolectric only records service starts, so
 * each test takes the recorded AlarmKlaxon intent and builds the service itself. It keeps each
 * built service in a list that teardown destroys. Checks read the klaxon's private MediaPlayer by
 * reflection, along with the shadow vibrator, audio, notification, alarm and telephony services.
 * The ways out covered are dismiss, snooze, a volume key, an incoming call, the ten-minute timeout
 * and the intro screen's dismiss dialog; each is expected to stop the sound and close a screen.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pribeza.shortalarm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/** Job 7 and the ringing half of job 1: the alert screen, the klaxon and their ways out. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The music stream is set to 3 before each test, so later checks can tell the klaxon's level
     * from the starting one and see it put back.
     */
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Holds every klaxon built by startKlaxon, so teardown can destroy it even when an assertion
     * failed midway.
     */
    private final List<ServiceController<AlarmKlaxon>> klaxons = new ArrayList<>();
    private Alarm alarm;

    @Before
    public void storeAlarm() {
        alarm = new Alarm();
        alarm.enabled = true;
        alarm.label = "Wake up";
        alarm.vibrate = true;
        alarm.alert = Uri.parse("content://media/internal/audio/media/7");
        // Storing gives the alarm its database id. Later checks compare that id against the
        // notification, the snooze intent and the intro screen.
        Alarms.addAlarm(app, alarm);
        // ShadowMediaPlayer needs media info registered for a data source before it can play it.
        // This gives the alarm's sound a length of 60 seconds and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm.alert), new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    /**
     * The alarm travels as a parcel inside a Bundle, and the Bundle and the outer extra both use
     * the same key.
     */
    private static Intent withAlarm(Intent intent, Alarm alarm) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Alarms.ALARM_INTENT_EXTRA, alarm);
        return intent.putExtra(Alarms.ALARM_INTENT_EXTRA, bundle);
    }

    private AlarmAlertFullScreen showAlert() {
        return Robolectric.buildActivity(AlarmAlertFullScreen.class,
                withAlarm(new Intent(app, AlarmAlertFullScreen.class), alarm)).setup().get();
    }

    /** Runs the klaxon that the alert asked for, as the system would. */
    private ServiceController<AlarmKlaxon> startKlaxon() {
        // Consumes the recorded start, so a second call sees the next one. The test that restarts
        // the klaxon peeks at the intent first instead.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmKlaxon.class.getName(), started.getComponent().getClassName());
        return startKlaxon(started);
    }

    private ServiceController<AlarmKlaxon> startKlaxon(Intent started) {
        // startCommand passes flags 0 and start id 1, as for a first start.
        ServiceController<AlarmKlaxon> klaxon = Robolectric.buildService(AlarmKlaxon.class, started).create().startCommand(0, 1);
        klaxons.add(klaxon);
        return klaxon;
    }

    /** isPlayingAlarm() is static: no klaxon may outlive its test. */
    @After
    public void stopKlaxons() {
        for (ServiceController<AlarmKlaxon> klaxon : klaxons) {
            klaxon.destroy();
        }
    }

    private static MediaPlayer player(ServiceController<AlarmKlaxon> klaxon) {
        // The klaxon keeps its player in a private field, so reflection is used to inspect it.
        return ReflectionHelpers.getField(klaxon.get(), "mMediaPlayer");
    }

    private void assertStopsKlaxon(ServiceController<AlarmKlaxon> klaxon) {
        // Under Robolectric a stop request does not run onDestroy, so the klaxon is destroyed
        // here. The checks then look at what onDestroy left: no playing flag, no vibration and the
        // starting volume of 3.
        assertEquals(AlarmKlaxon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        klaxon.destroy();
        assertFalse(AlarmKlaxon.isPlayingAlarm());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theAlertPlaysTheAlarmSoundUntilDismissed() {
        AlarmAlertFullScreen alert = showAlert();
        assertEquals("Wake up", ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        ServiceController<AlarmKlaxon> klaxon = startKlaxon();
        assertTrue(AlarmKlaxon.isPlayingAlarm());
        assertEquals(DataSource.toDataSource(app, alarm.alert), shadowOf(player(klaxon)).getDataSource());
        assertTrue(player(klaxon).isPlaying());
        assertTrue(player(klaxon).isLooping());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // With no volume stored in the preferences, the klaxon raises the stream from 3 to 10.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The alert also records the ringing alarm in IntroActivity's static field.
        assertEquals(alarm.id, IntroActivity.mAlarm.id);

        alert.findViewById(R.id.dismiss).performClick();
        assertTrue(alert.isFinishing());
        assertStopsKlaxon(klaxon);
    }

    @Test
    public void theDatabaseLabelWinsOverTheOneHandedIn() {
        // Only the in-memory copy changes after storing. The title still reading "Wake up" shows
        // that the screen reloads the alarm by its id.
        alarm.label = "Old";
        assertEquals("Wake up", ((TextView) showAlert().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void earphoneCheckPlaysAtSpeakerVolumeWithoutAHeadset() {
        app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit()
                .putInt("volume", 12).putInt("speaker_volume", 4).putBoolean("earphone_check", true).commit();
        showAlert();
        // Peeked rather than taken, so the same start intent can run a second klaxon once a
        // headset is plugged in.
        Intent started = shadowOf(app).peekNextStartedService();
        ServiceController<AlarmKlaxon> klaxon = startKlaxon();
        // Without a wired headset, the klaxon uses speaker_volume, 4, rather than volume, 12.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The first klaxon is destroyed before the second start, so only one klaxon runs at a
        // time.
        klaxon.destroy();

        audio.setWiredHeadsetOn(true);
        startKlaxon(started);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anIncomingCallKillsTheSoundAndClosesTheAlert() {
        AlarmAlertFullScreen alert = showAlert();
        ServiceController<AlarmKlaxon> klaxon = startKlaxon();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Idling the main looper delivers the call-state change to listeners before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(klaxon.get()).isStoppedBySelf());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void fadeInRaisesTheSoundFromSilence() {
        app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit().putBoolean("volume_fade_in", true).commit();
        showAlert();
        ServiceController<AlarmKlaxon> klaxon = startKlaxon();
        // Fade-in starts the player silent. After 5 seconds of looper time the left channel is
        // near half volume, and after 35 seconds in total it is at full volume.
        assertEquals(0f, shadowOf(player(klaxon)).getLeftVolume(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0.5f, shadowOf(player(klaxon)).getLeftVolume(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1f, shadowOf(player(klaxon)).getLeftVolume(), 0f);
    }

    @Test
    public void tenMinutesUnansweredKillsTheSoundAndClosesTheAlert() {
        AlarmAlertFullScreen alert = showAlert();
        ServiceController<AlarmKlaxon> klaxon = startKlaxon();
        // Running ten minutes of delayed main-looper work fires any timeout posted when ringing
        // began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(shadowOf(klaxon.get()).isStoppedBySelf());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void snoozePostsTheNotificationAndRingsAgainLater() {
        AlarmAlertFullScreen alert = showAlert();
        ServiceController<AlarmKlaxon> klaxon = startKlaxon();
        long before = System.currentTimeMillis();
        alert.findViewById(R.id.snooze).performClick();

        // With no snooze length stored, the toast names 10 minutes.
        assertEquals(app.getString(R.string.alarm_alert_snooze_set, 10), ShadowToast.getTextOfLatestToast());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted under the alarm's id, so it can be found by that id.
        assertNotNull(shadowOf(nm).getNotification(alarm.id));
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The next ring must fall within the minute that begins ten minutes after the click.
        assertTrue(next.triggerAtTime >= before + 10 * 60000L && next.triggerAtTime < before + 11 * 60000L);
        // The scheduled PendingIntent must carry the alarm's id under ALARM_ID.
        assertEquals(alarm.id, shadowOf(next.operation).getSavedIntent().getIntExtra(Alarms.ALARM_ID, -1));
        assertTrue(alert.isFinishing());
        assertStopsKlaxon(klaxon);
    }

    @Test
    public void volumeKeysDismissByDefault() {
        AlarmAlertFullScreen alert = showAlert();
        // With no preference stored, releasing a volume key dismisses the alert. The klaxon is
        // never built in this test, but a stop request is still sent.
        alert.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(alert.isFinishing());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void whileAnAlarmRingsTheIntroOnlyOffersDismiss() {
        // the quick timer's alarm is ringing
        app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).edit().putInt("simpleAlarm", alarm.id).commit();
        // An end time one minute ahead marks the quick timer as still running.
        Utils.setEndTime(app, System.currentTimeMillis() + 60000);
        showAlert();
        startKlaxon();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The intro shows a dialog instead of moving on, and no activity start is recorded before
        // its button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(intro).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stop is sent as an intent with the ALARM_ALERT action, limited to this package.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals("com.pribeza.shortalarm.deskclock.ALARM_ALERT", stop.getAction());
        assertEquals(app.getPackageName(), stop.getPackage());
        assertNull(Alarms.getAlarm(app.getContentResolver(), alarm.id));
        // The default here is 0, so reading -1 shows the key was written back as -1 rather than
        // removed.
        assertEquals(-1, app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).getInt("simpleAlarm", 0));
        assertEquals(0, Utils.getEndTime(app));
        assertTrue(intro.isFinishing());
    }
}
