package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
    private final SharedPreferences musicalarm = app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

    @Test
    public void theListShowsMediaButtonAppsWithIconsAndStoresTheTappedOne() throws Exception {
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.MediaButtonReceiver";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        player.activityInfo.applicationInfo.packageName = "com.example.player";
        player.activityInfo.nonLocalizedLabel = "Player";
        player.filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);

        MusicAppListActivity list = Robolectric.buildActivity(MusicAppListActivity.class).setup().get();
        Intent select = null;
        for (int i = 0; i < 100 && select == null; i++) {
            Thread.sleep(50);
            select = shadowOf(list).getNextStartedActivity();
        }
        assertEquals(MusicAppSelectActivity.class.getName(), select.getComponent().getClassName());

        MusicAppSelectActivity selectActivity = Robolectric.buildActivity(MusicAppSelectActivity.class, select).setup().get();
        ListView apps = selectActivity.findViewById(R.id.musicAppsListView);
        apps.measure(0, 0);
        apps.layout(0, 0, 800, 1200);
        CheckedTextView row = (CheckedTextView) apps.getChildAt(0);
        assertEquals("Player", row.getText().toString());
        Drawable icon = row.getCompoundDrawables()[0];
        assertTrue(icon instanceof FastBitmapDrawable);
        assertEquals(MusicAppListActivity.ICON_SIZE, icon.getIntrinsicWidth());

        row.performClick();
        assertEquals("com.example.player", musicalarm.getString("packageName", null));
        assertEquals("com.example.player.MediaButtonReceiver", musicalarm.getString("activityName", null));
        assertTrue(musicalarm.getBoolean("isSelectMusic", false));
        assertTrue(selectActivity.isFinishing());
    }

    @Test
    public void musicKeysGoToTheChosenAppAsAKeyPress() {
        musicalarm.edit().putString("packageName", "com.example.player")
                .putString("activityName", "com.example.player.MediaButtonReceiver").commit();
        new MusicButtonReceiver().onReceive(app, new Intent(MusicButtonReceiver.KEY_NEXT));
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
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
    public void openingAnAppThatCannotStartFallsBackToThePicker() {
        musicalarm.edit().putString("packageName", "com.example.gone").commit();
        new MusicButtonReceiver().onReceive(app, new Intent(MusicButtonReceiver.KEY_MUSIC));
        assertEquals(MusicAppSelectActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
