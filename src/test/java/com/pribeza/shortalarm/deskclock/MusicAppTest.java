/*
 * Registers a player in the package manager shadow and presets the "musicalarm" preferences
 * directly, then drives MusicAppListActivity, MusicAppSelectActivity and MusicButtonReceiver.
 * openPicker waits until the list activity starts the picker, builds the picker and lays out its
 * list by hand so that rows exist as children. The tests check the rows, what a row tap stores,
 * and the key broadcasts sent to the stored receiver.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.pribeza.shortalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs 14 and 15: choosing the music app and sending it media keys. */
@RunWith(RobolectricTestRunner.class)
public class MusicAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same file name as the app code; the tests read and preset its packageName,
     * activityName and isSelectMusic keys.
     */
    private final SharedPreferences musicalarm = app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

    /** An installed player with a media-button receiver. */
    private void installPlayer() {
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.MediaButtonReceiver";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        player.activityInfo.applicationInfo.packageName = "com.example.player";
        // nonLocalizedLabel gives the row the text "Player" without needing a string resource.
        player.activityInfo.nonLocalizedLabel = "Player";
        player.filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);
    }

    /** Runs the list screen until it opens the picker, then returns the picker's laid-out list. */
    private ListView openPicker(Intent listIntent) throws Exception {
        MusicAppListActivity list = Robolectric.buildActivity(MusicAppListActivity.class, listIntent).setup().get();
        Intent select = null;
        // Polls up to 100 times, 50 ms apart, about five seconds in all; if nothing is started,
        // select stays null and the assertion below throws.
        for (int i = 0; i < 100 && select == null; i++) {
            Thread.sleep(50);
            select = shadowOf(list).getNextStartedActivity();
        }
        assertEquals(MusicAppSelectActivity.class.getName(), select.getComponent().getClassName());

        MusicAppSelectActivity selectActivity = Robolectric.buildActivity(MusicAppSelectActivity.class, select).setup().get();
        ListView apps = selectActivity.findViewById(R.id.musicAppsListView);
        // Measuring with 0 specs leaves the size unspecified; laying out at 800 by 1200 makes the
        // ListView create its visible rows, so getChildAt returns them.
        apps.measure(0, 0);
        apps.layout(0, 0, 800, 1200);
        return apps;
    }

    @Test
    public void theListShowsMediaButtonAppsWithIconsAndStoresTheTappedOne() throws Exception {
        installPlayer();
        ListView apps = openPicker(new Intent(app, MusicAppListActivity.class));
        // the stock music player is offered after the installed ones
        assertEquals(2, apps.getAdapter().getCount());
        assertEquals("com.android.music", ((AppInfo) apps.getAdapter().getItem(1)).packageName);
        CheckedTextView row = (CheckedTextView) apps.getChildAt(0);
        assertEquals("Player", row.getText().toString());
        Drawable icon = row.getCompoundDrawables()[0];
        assertTrue(icon instanceof FastBitmapDrawable);
        // The icon is a FastBitmapDrawable scaled to ICON_SIZE.
        assertEquals(MusicAppListActivity.ICON_SIZE, icon.getIntrinsicWidth());

        // A row tap stores the player's package and receiver class, sets isSelectMusic and
        // finishes the picker.
        row.performClick();
        assertEquals("com.example.player", musicalarm.getString("packageName", null));
        assertEquals("com.example.player.MediaButtonReceiver", musicalarm.getString("activityName", null));
        assertTrue(musicalarm.getBoolean("isSelectMusic", false));
        // The list's context is the picker activity itself.
        assertTrue(((Activity) apps.getContext()).isFinishing());
    }

    @Test
    public void musicKeysGoToTheChosenAppAsAKeyPress() {
        // The chosen app is preset directly, so the picker is not involved.
        musicalarm.edit().putString("packageName", "com.example.player")
                .putString("activityName", "com.example.player.MediaButtonReceiver").commit();
        new MusicButtonReceiver().onReceive(app, new Intent(MusicButtonReceiver.KEY_NEXT));
        // Idling makes sure broadcasts posted to the main looper have gone out before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // One key press is two broadcasts, down and then up, each aimed explicitly at the stored
        // receiver component.
        assertEquals(2, sent.size());
        int[] actions = {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP};
        for (int i = 0; i < 2; i++) {
            assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.get(i).getAction());
            assertEquals(new ComponentName("com.example.player", "com.example.player.MediaButtonReceiver"),
                    sent.get(i).getComponent());
            KeyEvent key = sent.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
            assertEquals(actions[i], key.getAction());
        }
    }

    @Test
    public void openingAnAppThatCannotStartFallsBackToThePickerInAFreshProcess() throws Exception {
        // a fresh process: no music-app list has been built
        MusicAppListActivity.mMusicAppslist = null;
        installPlayer();
        // The stored package is not installed, so opening it cannot start.
        musicalarm.edit().putString("packageName", "com.example.gone").commit();
        new MusicButtonReceiver().onReceive(app, new Intent(MusicButtonReceiver.KEY_MUSIC));
        // Instead of a player, the receiver starts the list screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicAppListActivity.class.getName(), started.getComponent().getClassName());

        // The list, rebuilt from nothing, still offers the installed player first, and tapping it
        // stores that player.
        CheckedTextView row = (CheckedTextView) openPicker(started).getChildAt(0);
        assertEquals("Player", row.getText().toString());
        row.performClick();
        assertEquals("com.example.player", musicalarm.getString("packageName", null));
    }
}
