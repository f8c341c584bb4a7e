/*
 * Drives SettingsActivity's preference rows through WidgetTest.click and checks where each choice
 * lands. A choice may land in the "musicalarm" preferences the klaxon reads, the default shared
 * preferences, the system's silent-mode stream mask, the audio stream or a started activity. The
 * two volume dialogs play a preview of the default alarm sound, which ShadowMediaPlayer can only
 * play once its media info is registered. Both volume tests first set the music stream to 2, so
 * they can see the preview change it and see it put back afterwards. The theme test renders real
 * pixels to compare the brightness of text and background.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribeza.shortalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/** Job 9: the settings screen and the settings that the klaxon reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The klaxon's own preferences, separate from the default shared preferences that the snooze
     * and theme settings use.
     */
    private final SharedPreferences musicalarm = app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

    @Test
    public void theVolumeDialogPreviewsAndSavesTheLevel() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        WidgetTest.click(settings, "volume");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alarm_volume_title), shadowOf(dialog).getTitle().toString());
        ((SeekBar) dialog.findViewById(R.id.SeekBar01)).setProgress(7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the positive button saves. The level goes to "volume", and the stream returns to
        // the 2 it had before.
        assertEquals(7, musicalarm.getInt("volume", 0));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void leavingWithTheVolumeDialogOpenStopsThePreviewAndPutsTheVolumeBack() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();

        WidgetTest.click(controller.get(), "speaker_volume");
        // The preview player is private, so reflection fetches it to check that it plays and is
        // later released.
        Field field = SettingsActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer preview = (MediaPlayer) field.get(controller.get());
        assertTrue(preview.isPlaying());
        // Running the full lifecycle with the dialog still open must release the player, which
        // ShadowMediaPlayer shows as state END. It must also restore the stream.
        controller.pause().stop().destroy();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The box stands for the alarm stream's bit in the streams that silent mode mutes. */
    @Test
    public void alarmInSilentModeTogglesTheAlarmStreamsBit() {
        // With the platform's stream numbers ring 2, notification 5 and system 1, this mask is 4 +
        // 32 + 2 = 38. The alarm stream, number 4, is not in it.
        int ringNotificationSystem = (1 << AudioManager.STREAM_RING) | (1 << AudioManager.STREAM_NOTIFICATION)
                | (1 << AudioManager.STREAM_SYSTEM);
        Settings.System.putInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, ringNotificationSystem);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("alarm_in_silent_mode");
        // The box is checked while the alarm bit is clear.
        assertTrue(box.isChecked());

        WidgetTest.click(settings, "alarm_in_silent_mode");
        // The first click adds bit 16, making 54, and the second click takes it away again, back
        // to 38.
        assertEquals(ringNotificationSystem | (1 << AudioManager.STREAM_ALARM),
                Settings.System.getInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0));
        WidgetTest.click(settings, "alarm_in_silent_mode");
        assertEquals(ringNotificationSystem,
                Settings.System.getInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0));
    }

    @Test
    public void aSnoozeLengthShowsInItsRowAsSoonAsItIsPicked() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        WidgetTest.click(settings, "snooze_duration");
        // snooze_duration_values: 1 3 5 10 15 20 30 60; the stored default is 10
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is kept as a string in the default preferences.
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("snooze_duration", null));
        // The summary must change as soon as the value is picked, not only when the screen
        // reopens.
        assertEquals("5 minutes", settings.findPreference("snooze_duration").getSummary().toString());
    }

    /**
     * Weights the red, green and blue channels into a brightness from 0 for black to 255 for
     * white.
     */
    private static double luminance(int color) {
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    }

    /** Theme "0" is dark text on a light window, any other the reverse. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bothThemesKeepTheTitlesReadable() {
        for (String theme : new String[]{"0", "1"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("background_theme", theme).commit();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // A single pixel is enough to read the window background's color once the drawable is
            // bounded to it and drawn.
            Bitmap window = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Drawable background = settings.getWindow().getDecorView().getBackground();
            background.setBounds(0, 0, 1, 1);
            background.draw(new Canvas(window));
            ListView list = settings.getListView();
            // Measuring and laying out the list creates its rows, so the first row's title can be
            // read.
            list.measure(0, 0);
            list.layout(0, 0, 800, 1200);
            TextView title = list.getChildAt(0).findViewById(android.R.id.title);
            double text = luminance(title.getCurrentTextColor());
            double back = luminance(window.getPixel(0, 0));
            // The text must differ from the background by more than 100 brightness units: darker
            // for theme 0 and lighter otherwise. Black text at 0 on white at 255 passes for theme
            // 0.
            assertTrue(theme + ": text " + text + " on " + back, theme.equals("0") ? text + 100 < back : back + 100 < text);
        }
    }

    @Test
    public void fadeInAndEarphoneBoxesAreCopiedForTheKlaxon() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // One click each turns the boxes on. The values must then appear in the musicalarm
        // preferences, where they are read with a default of false.
        WidgetTest.click(settings, "volume_fade_in");
        WidgetTest.click(settings, "earphone_check");
        assertTrue(musicalarm.getBoolean("volume_fade_in", false));
        assertTrue(musicalarm.getBoolean("earphone_check", false));
    }

    @Test
    public void chooseMusicAppOpensTheMusicAppList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        WidgetTest.click(settings, "select_music_app");
        // The select_music_app row must open MusicAppListActivity.
        assertEquals(MusicAppListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
