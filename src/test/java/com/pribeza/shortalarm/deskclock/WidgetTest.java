/*
 * Robolectric tests that drive the app's timer widgets through TimerReceiver broadcasts and check
 * both the stored alarm state and what each widget draws. send dispatches an action and drains the
 * main looper. redraw first requires that the app broadcast widget_update, then replays the
 * widget's own update and returns its view. text and indicator read that view. lastWidgetUpdate
 * clears the recorded broadcasts, so each redraw needs a fresh widget_update sent after the
 * previous check.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pribeza.shortalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 5, 6 and 12: the timer widgets, their actions, and a slot's settings. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager: it creates widgets, finds each widget's provider and keeps the
     * last view drawn for each id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private void send(String action) {
        new TimerReceiver().onReceive(app, new Intent(action));
        // Drains the main looper so that work the receiver posted has finished before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app asks for a redraw with widget_update; Robolectric's AppWidgetManager does not apply
     * updates by component, so the widget's own update is run here as the home screen would.
     */
    private View redraw(int widget) {
        // If no widget_update was broadcast since the last check, the null return makes this line
        // throw and the test fails; the package check requires the broadcast to be addressed to
        // this app.
        assertEquals(app.getPackageName(), lastWidgetUpdate().getPackage());
        // Sends the provider the standard update intent carrying only this widget's id.
        widgets.getAppWidgetProviderFor(widget).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        return widgets.getViewFor(widget);
    }

    /**
     * Keeps the last widget_update among all recorded broadcasts, or null if there is none.
     */
    private Intent lastWidgetUpdate() {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Alarms.WIDGET_UPDATE.equals(intent.getAction())) {
                last = intent;
            }
        }
        // Clearing means the next call sees only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return last;
    }

    private String text(int widget) {
        return ((TextView) redraw(widget).findViewById(R.id.timer)).getText().toString();
    }

    /**
     * Reads the current view without redrawing, so it shows the state from the latest redraw or
     * from widget creation.
     */
    private int indicator(int widget) {
        ImageView onOff = widgets.getViewFor(widget).findViewById(R.id.alarm_onoff);
        return shadowOf(onOff.getDrawable()).getCreatedFromResId();
    }

    /** Clicks a preference as a user does, through the screen's list. */
    static void click(android.preference.PreferenceActivity activity, String key) {
        // Walks the root adapter's positions and taps the first preference whose key matches, as a
        // list tap would.
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                // Idling lets the dialog or screen that the click opens appear before the caller
                // continues.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void startAndStopButtonsRunTheSlotAndRedrawTheWidget() {
        // an hour's length always carries the minutes into the next hour
        app.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE).edit().putInt("widget2_duration", 60).commit();
        // Creating the widget runs its provider's first update, so it can be drawn before any
        // timer exists.
        int widget = widgets.createWidget(SimpleAlarmProvider2.class, R.layout.alarm_appwidget);
        assertEquals(R.drawable.ic_indicator_off, indicator(widget));

        send(TimerReceiver.TIMER_START2);
        // The started alarm's id is stored under simpleAlarm2; -1 means nothing was stored and the
        // lookup below finds nothing.
        int id = app.getSharedPreferences("musicalarm", Context.MODE_PRIVATE).getInt("simpleAlarm2", -1);
        Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(app.getString(R.string.widget2), alarm.label);
        QuickTimerTest.assertStoredAsTheClockTimeItGoesOff(alarm);
        assertTrue(Utils.isTimerPlayed2(app));
        String running = text(widget);
        // While running, the widget shows the time the alarm goes off, such as "~07 : 45".
        assertTrue(running, running.matches("~\\d\\d : \\d\\d"));
        assertEquals(R.drawable.ic_indicator_on, indicator(widget));

        send(TimerReceiver.TIMER_END2);
        assertNull(Alarms.getAlarm(app.getContentResolver(), id));
        // Once stopped, the widget shows the slot length instead: 60 from widget2_duration gives
        // "60 minutes".
        assertEquals("60 minutes", text(widget));
        assertEquals(R.drawable.ic_indicator_off, indicator(widget));
    }

    @Test
    public void backgroundSettingPicksTheWidgetBackground() {
        int widget = widgets.createWidget(SimpleAlarmProvider.class, R.layout.alarm_appwidget);
        assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.appwidget_bg).getVisibility());
        app.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE).edit().putInt("widget_background", 2).commit();
        // The redraw below passes only if this call broadcasts widget_update.
        Alarms.setNextAlert(app);
        View view = redraw(widget);
        assertEquals(View.GONE, view.findViewById(R.id.appwidget_bg).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.appwidget_bg2).getVisibility());
    }

    @Test
    public void theWidgetTextOpensTheSlotSettingsWhereANewLengthShowsOnTheWidget() {
        int widget = widgets.createWidget(SimpleAlarmProvider3.class, R.layout.alarm_appwidget);
        send(TimerReceiver.TIMER_SETTING3);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), settings.getComponent().getClassName());
        // The settings screen is told which slot to edit through the "simple" extra, which here is
        // 3.
        assertEquals(3, settings.getIntExtra("simple", -1));

        // The activity is built from the intent that was started, so it opens on slot 3.
        SetAlarm setAlarm = Robolectric.buildActivity(SetAlarm.class, settings).setup().get();
        click(setAlarm, "duration");
        // snooze_duration_values: 1 3 5 10 15 20 30 60
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        // Idling lets the chosen item be saved before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, app.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE).getInt("widget3_duration", 0));
        // This passes only if saving the new length broadcast widget_update.
        assertEquals("60 minutes", text(widget));
    }
}
