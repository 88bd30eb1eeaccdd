/*
 * Drives the app's launcher activity through a full start in Robolectric and prints a description
 * of the screen it ends up with, without asserting anything. The single method sets the OTA host
 * property and mounted storage, then builds the launcher activity from the package's launch
 * intent. It then answers any permission request and pushes a surface texture to the mirror view.
 * Finally it polls the main looper for about three seconds, waiting for a dialog with an ok view,
 * before reading the views.
 */
package com.cw.bytefly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

/**
 * Starts ByteFly as its users do, in Robolectric (not part of the test run): the launcher intent,
 * the storage permissions granted in answer to the app's request, a surface handed to the mirror
 * view as the device would, then prints what the screen shows. The OTA check asks the OTA server
 * stand-in (stubs/java/ota) at remoteHost, 127.0.0.1:8083 unless given.
 *
 *   mvn -q test -Dtest=ByteFlyStart [-DremoteHost=127.0.0.1:8083]
 */
@RunWith(RobolectricTestRunner.class)
public class ByteFlyStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Set before the activity is built, so any host lookup made while it starts already sees
        // this value.
        ShadowSystemProperties.override("sys.byteFly.remoteHost", System.getProperty("remoteHost", "127.0.0.1:8083"));
        // Reports external storage as mounted, so code that checks the storage state before using
        // it goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is found from the manifest's launch intent rather than named
        // directly, and the same intent is handed to the activity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // real launch would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        // Null when the activity asked for no permissions during setup; the grant step is then
        // skipped.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("asks for: " + String.join(", ", request.requestedPermissions) + " -> granted");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported as granted.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            // Pausing and resuming lets code that runs in onResume see the permissions that are
            // now granted.
            controller.pause().resume();
        }

        TextureView mirror = activity.findViewById(R.id.icast_view);
        // Calls the listener the activity installed, as the device's TextureView does when its
        // surface becomes ready.
        mirror.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), mirror.getWidth(), mirror.getHeight());
        // Runs up to 30 rounds, each advancing the main looper 100 ms and sleeping 100 ms of real
        // time, which is about three seconds. This gives background work such as the OTA check
        // time to post a dialog; the loop ends early once one is showing.
        for (int i = 0; i < 30 && !isShowing(ShadowDialog.getLatestDialog()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        ImageView background = activity.findViewById(R.id.maininfo);
        TextView version = activity.findViewById(R.id.verText);
        TextView uuid = activity.findViewById(R.id.uuidText);
        // Gives the resource id the drawable was loaded from. The next line reports any value of
        // zero or less as an image file.
        int imageId = shadowOf(background.getDrawable()).getCreatedFromResId();
        System.out.println("ByteFly screen " + mirror.getRootView().getWidth() + "x" + mirror.getRootView().getHeight() + ":");
        System.out.println("  background: " + (imageId > 0 ? activity.getResources().getResourceEntryName(imageId) : "image file"));
        System.out.println("  version label: \"" + version.getText() + "\" at " + version.getLeft() + "," + version.getTop()
                + ", " + version.getTextSize() + " px, colour #" + Integer.toHexString(version.getCurrentTextColor()));
        System.out.println("  uuid label: \"" + uuid.getText() + "\"");
        System.out.println("  settings button: " + (activity.findViewById(R.id.button).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("  mirror view: " + (mirror.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ", surface handed to the engine");
        System.out.println("  OTA notice dialog: " + (isShowing(ShadowDialog.getLatestDialog()) ? "shown" : "none"));
        // Completes the lifecycle the controller started, through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    /**
     * Counts only a showing dialog that has an ok view, so an unrelated dialog neither ends the
     * wait nor prints as the OTA notice.
     */
    private static boolean isShowing(Dialog dialog) {
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ok) != null;
    }
}
