package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.SeekBar;

import com.pribeza.shortalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 9: the settings that the klaxon reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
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

        assertEquals(7, musicalarm.getInt("volume", 0));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fadeInAndEarphoneBoxesAreCopiedForTheKlaxon() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        WidgetTest.click(settings, "volume_fade_in");
        WidgetTest.click(settings, "earphone_check");
        assertTrue(musicalarm.getBoolean("volume_fade_in", false));
        assertTrue(musicalarm.getBoolean("earphone_check", false));
    }

    @Test
    public void chooseMusicAppOpensTheMusicAppList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        WidgetTest.click(settings, "select_music_app");
        assertEquals(MusicAppListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
