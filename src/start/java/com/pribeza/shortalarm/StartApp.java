/*
 * Drives the app's screens as one JUnit run in Robolectric. It starts with the write-settings
 * app-op refused and storage denied, then loops for at most ten steps over the current activity.
 * In each step it taps a visible permission explanation, grants the latest runtime permission
 * request, allows a write-settings or overlay settings screen, or launches the next activity that
 * was started. The walk ends when an activity starts nothing more, and that screen is saved as a
 * PNG. print and printTexts dump the visible texts each time a new activity comes up.
 */
package com.pribeza.shortalarm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start (see README): runs the app in Robolectric as a user does. It launches the activity
 * that the manifest names as the launcher, plays the system's part for each permission screen as
 * a user who allows it, follows the app from screen to screen, prints each one and saves a
 * picture of the last under target/start/. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new install: nothing allowed yet.
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // The write-settings app-op and the storage permission both start out refused, so the app
        // has to go through its permission path.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The start intent comes from the package manager, so the walk begins at whatever activity
        // the manifest marks as the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        // Remembers the request already granted, because getLastRequestedPermission keeps
        // returning the same object until the app makes a new request.
        ShadowActivity.PermissionsRequest answered = null;
        // Tracks the last activity printed, so a step that stays on the same activity does not
        // print it again.
        Activity shown = null;
        // The ten-step cap stops the walk if the screens keep starting one another.
        for (int step = 0; step < 10 && activity != null; step++) {
            if (activity != shown) {
                print(activity);
                shown = activity;
            }
            ShadowActivity shadow = shadowOf(activity);
            View explanation = activity.findViewById(R.id.permission_layout);
            // Only a visible explanation is tapped; a gone or invisible one means the app is not
            // asking at this point.
            if (explanation != null && explanation.getVisibility() == View.VISIBLE) {
                System.out.println("  user taps: the permission explanation's button");
                activity.findViewById(R.id.button_permission_confirm).performClick();
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Compared by identity: a different request object is a new question from the app.
            if (request != null && request != answered) {
                answered = request;
                System.out.println("  system asks, user allows: " + String.join(", ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // Every requested permission is reported as granted, which matches the
                // grantPermissions call above, so the callback and any later permission check
                // agree.
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                // Idling runs whatever the callback posted to the main looper, such as the next
                // start, before the next step looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            // getNextStartedActivity removes the intent from the shadow's queue, so each start is
            // handled once.
            Intent started = shadow.getNextStartedActivity();
            if (started == null) {
                save(activity);
                return;
            }
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction())
                    || Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                System.out.println("  system screen " + started.getAction() + ": user allows");
                // The grant is recorded in the matching shadow before the result is delivered, so
                // a check made while handling the result sees it as allowed.
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                    ShadowSettings.setCanDrawOverlays(true);
                } else {
                    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                            AppOpsManager.MODE_ALLOWED);
                }
                // receiveResult delivers RESULT_OK to the activity's onActivityResult, matched to
                // the request that started this intent.
                shadow.receiveResult(started, Activity.RESULT_OK, null);
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            // An intent with no component is the system permission dialog; its grant is handled in
            // the request branch, so the intent is only dropped here.
            if (started.getComponent() == null) {
                // the system's permission dialog, answered above
                continue;
            }
            // Any other start is an activity of the app, and it becomes the current screen.
            activity = launch(started);
        }
        // This is reached only when the ten steps ran out; the current screen is saved in that
        // case too.
        if (activity != null) {
            save(activity);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Works only for explicit intents, since it loads the component's class by name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // let the screen lay itself out and draw its frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView. An invisible or gone
     * view is skipped together with its children, and a TabLayout prints its tab titles instead of
     * its children. The indent is passed down unchanged, so the output stays flat.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println(indent + "tab: " + tabs.getTabAt(i).getText());
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; there is one file per activity
        // class name, and it is overwritten on each run.
        File out = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        // The result of mkdirs is not checked; if the folder is missing, FileOutputStream throws.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }
}
