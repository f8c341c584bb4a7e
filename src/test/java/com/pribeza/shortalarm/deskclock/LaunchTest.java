/*
 * Each test starts from the fresh-install state that newInstall builds, with write-settings
 * refused, storage denied and the intro's explanation already tapped. The test then feeds the
 * system's answers back into IntroActivity one at a time: a result for the write-settings screen,
 * a permission callback for storage, and a result for the overlay screen. The checks look at what
 * the intro starts next, or at whether it finishes.
 */
package com.pribeza.shortalarm.deskclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.pribeza.shortalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowSettings;

/** Job 1: the permission chain from the launcher to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppOpsManager appOps;
    private IntroActivity intro;

    @Before
    public void newInstall() {
        appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A fresh install must show the explanation before its button is pressed.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.permission_layout).getVisibility());
        intro.findViewById(R.id.button_permission_confirm).performClick();
    }

    /**
     * Sets the write-settings app-op for this app's uid and package: MODE_ERRORED stands for
     * refused and MODE_ALLOWED for allowed.
     */
    private void allowWriteSettings(int mode) {
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The next activity started, past the system's own permission dialog. */
    private Intent nextStarted() {
        // Each call takes the intent off the shadow's queue.
        Intent intent = shadowOf(intro).getNextStartedActivity();
        // A runtime permission request also shows up as a started intent, with no component and
        // the request-permissions action. Only one such intent is skipped, so two in a row would
        // return the second.
        return intent.getComponent() == null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())
                ? shadowOf(intro).getNextStartedActivity() : intent;
    }

    @Test
    public void allowingEachPermissionOpensTheMainScreen() {
        Intent writeSettings = nextStarted();
        // The first system screen is write-settings, aimed at this package through a package: URI.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        assertEquals("package:com.pribeza.shortalarm", writeSettings.getDataString());
        // The app-op is set before the result arrives, so the intro sees the grant while handling
        // the result.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(intro).receiveResult(writeSettings, Activity.RESULT_OK, null);

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Storage is requested only after write-settings comes back allowed.
        assertArrayEquals(storage, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        // The grant is recorded in the shadow before the callback runs, so a recheck inside the
        // callback sees it as granted.
        intro.onRequestPermissionsResult(IntroActivity.READ_EXTERNAL_STORAGE_PERMMISSION, storage,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent overlay = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(intro).receiveResult(overlay, Activity.RESULT_OK, null);

        // the ad stand-in has no ad, so the intro goes on to the main screen
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The intro stays open after it starts the main screen.
        assertFalse(intro.isFinishing());
    }

    @Test
    public void refusingWriteSettingsCloses() {
        // A cancelled write-settings result, with the app-op still refused, makes the intro
        // finish.
        shadowOf(intro).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void refusingStorageCloses() {
        // Write-settings is allowed first so the chain reaches the storage request, where the
        // denial ends the intro.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(intro).receiveResult(nextStarted(), Activity.RESULT_OK, null);
        intro.onRequestPermissionsResult(IntroActivity.READ_EXTERNAL_STORAGE_PERMMISSION,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(intro.isFinishing());
    }
}
