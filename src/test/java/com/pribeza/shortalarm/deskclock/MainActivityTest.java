/*
 * Builds a fresh MainActivity for each test and drives it through its tabs, drawer menu, key
 * handling and dialogs. Started intents are checked through the activity's shadow and dialogs
 * through ShadowAlertDialog. The back-press count lives in the "information" preference file under
 * an int key of the same name, which the tests read and preset directly, and it starts at 0
 * because each test gets a fresh application.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;

import com.pribeza.shortalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: tabs, drawer, back-press counter, rating and guide dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The file name and key used here must match the ones MainActivity writes, or the count checks
     * read 0.
     */
    private static SharedPreferences information(Context context) {
        return context.getSharedPreferences("information", Context.MODE_PRIVATE);
    }

    @Test
    public void showsTheSimpleAndClockTabs() {
        MainActivity main = start();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Exactly two tabs, with simple first and clock second, in the order they were added to
        // the adapter.
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.simple), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.clock), tabs.getTabAt(1).getText());
    }

    @Test
    public void drawerItemsOpenSettingsShareAndMarket() {
        MainActivity main = start();
        NavigationView nav = main.findViewById(R.id.nav_view);

        // performIdentifierAction runs the item's action the way a tap would, without opening the
        // drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        nav.getMenu().performIdentifierAction(R.id.nav_recommend, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the start of the share text is checked against message_text; the rest is not.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.message_text)));

        nav.getMenu().performIdentifierAction(R.id.nav_no_ad, 0);
        assertEquals("market://details?id=com.pribeza.shortalarmp",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backPressesCountUpToTheRatingDialog() {
        MainActivity main = start();
        // The first back press, with the count at 0, finishes the activity and raises the count to
        // 1.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals(1, information(main).getInt("information", 0));

        // Preset to 3 so the next back press brings up the rating dialog instead of finishing; its
        // negative button then raises the count to 4.
        information(main).edit().putInt("information", 3).commit();
        MainActivity again = start();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.information_text), shadowOf(rating).getMessage().toString());
        assertFalse(again.isFinishing());
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's click handling run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, information(again).getInt("information", 0));
    }

    /**
     * The ko qualifier runs with Korean resources; the guide appears at start, and its negative
     * button keeps it from appearing on a later start.
     */
    @Test
    @Config(qualifiers = "ko")
    public void koreanUsersSeeTheGuideUntilTheyEndIt() {
        start();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());
        guide.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset clears the latest dialog, so the null check below sees only what the second start
        // shows.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
