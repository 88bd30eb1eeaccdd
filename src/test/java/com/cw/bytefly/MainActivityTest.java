/*
 * Robolectric tests that drive MainActivity the way a box would. TestSupport.startMain sets the
 * OTA host and storage state, can grant storage permissions, and builds the activity. Engine
 * events are then fed in through ICastManager.icastCallback, and the main looper is run with idle
 * so the screen's reaction can be checked. Tests share state through system properties, files
 * written under absolute paths, the ICastManager singleton and its static wire_mirror_rotation.
 * cleanUp destroys started activities and deletes written files, and the rotation test puts the
 * static field back itself.
 */
package com.cw.bytefly;

import static com.cw.bytefly.TestSupport.NO_OTA_SERVER;
import static com.cw.bytefly.TestSupport.STORAGE;
import static com.cw.bytefly.TestSupport.cleanUp;
import static com.cw.bytefly.TestSupport.idle;
import static com.cw.bytefly.TestSupport.install;
import static com.cw.bytefly.TestSupport.startMain;
import static com.cw.bytefly.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs after every test, even a failed one, so nothing one test started or wrote is left for
     * the next.
     */
    @After
    public void tearDown() {
        cleanUp();
    }

    /**
     * Reads, through Robolectric's drawable shadow, the id of the resource the idle image was made
     * from. It suits only images set from a resource, which is why the ui.conf test checks a pixel
     * instead.
     */
    private static int imageResource(MainActivity activity) {
        ImageView image = activity.findViewById(R.id.maininfo);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void idleScreenPicksTheDefaultImageByModelAndShowsSettingsOnlyWhenEnabled() {
        MainActivity activity = startMain(NO_OTA_SERVER, true).get();
        assertEquals(R.drawable.line_ios, imageResource(activity));
        assertEquals("v1.0.0", ((TextView) activity.findViewById(R.id.verText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
        // Destroys the first activity and removes its files, so the second start begins clean with
        // only the overridden properties changed.
        cleanUp();

        ShadowSystemProperties.override("sys.bytefly.wire.model", "android");
        ShadowSystemProperties.override("sys.cw.bytefly.setting", "true");
        activity = startMain(NO_OTA_SERVER, true).get();
        assertEquals(R.drawable.line_info, imageResource(activity));
        View button = activity.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uiConfSetsBackgroundAndVersionLabelStyle() throws Exception {
        String background = new File("src/main/res/drawable/line_info.png").getAbsolutePath();
        // Each setting is a name with its value in square brackets, one per line. The file is
        // written under its absolute path and removed by cleanUp.
        write("/vendor/tvconfig/ui.conf", "icast_bg[" + background + "]\nicast_ver_size[40]\nicast_ver_color[#FF0000]\n"
                + "icast_ver_w[300]\nicast_ver_h[50]\nicast_ver_x[480]\nicast_ver_y[270]\n");
        MainActivity activity = startMain(NO_OTA_SERVER, true).get();

        ImageView image = activity.findViewById(R.id.maininfo);
        // the file's colour, not line_ios's that the model would pick
        assertEquals(0xFF2E5E3E, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        TextView version = activity.findViewById(R.id.verText);
        View parent = (View) version.getParent();
        assertEquals(40f, version.getTextSize(), 0f);
        assertEquals(0xFFFF0000, version.getCurrentTextColor());
        assertEquals(300, version.getWidth());
        assertEquals(50, version.getHeight());
        // x 480 and y 270 on a 1920 x 1080 screen are a quarter of the room left around the label
        assertEquals(Math.round(0.25f * (parent.getWidth() - 300)), version.getLeft());
        assertEquals(Math.round(0.25f * (parent.getHeight() - 50)), version.getTop());
    }

    @Test
    public void storagePermissionsAreAskedAndOnlyGrantedOnesStartTheManager() {
        // Started without the storage permissions, the activity asks for both and shows no version
        // until answered.
        MainActivity asked = startMain(NO_OTA_SERVER, false).get();
        TextView version = asked.findViewById(R.id.verText);
        assertArrayEquals(STORAGE, shadowOf(asked).getLastRequestedPermission().requestedPermissions);
        assertEquals("", version.getText().toString());

        // An answer of -1 (PERMISSION_DENIED) for each permission leaves the label empty, and 0
        // (PERMISSION_GRANTED) fills it. The empty label is how the test tells that the manager
        // has not been started.
        asked.onRequestPermissionsResult(100, STORAGE, new int[]{-1, -1});
        assertEquals("", version.getText().toString());
        asked.onRequestPermissionsResult(100, STORAGE, new int[]{0, 0});
        assertEquals("v1.0.0", version.getText().toString());
        cleanUp();

        // Back after a denial: no manager was made, and the screen still closes
        MainActivity denied = startMain(NO_OTA_SERVER, false).get();
        denied.onRequestPermissionsResult(100, STORAGE, new int[]{-1, -1});
        backExits(denied);
    }

    @Test
    public void engineEventsSwitchBetweenIdleAndMirrorViews() throws Exception {
        MainActivity activity = startMain(NO_OTA_SERVER, true).get();
        ICastManager manager = ICastManager.getInstance();
        View mirror = activity.findViewById(R.id.icast_view);
        View image = activity.findViewById(R.id.maininfo);
        TextView uuid = activity.findViewById(R.id.uuidText);
        TextView version = activity.findViewById(R.id.verText);

        manager.icastCallback(ICastManager.ICAST_EVENT_START_MIRROR, 0, 0, 0);
        // Lets the main looper run whatever is due in the next 10 ms, so work the callback posted
        // to it is done before the views are checked.
        idle(10);
        assertEquals(View.VISIBLE, mirror.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, uuid.getVisibility());
        assertEquals(View.INVISIBLE, version.getVisibility());
        assertEquals("action_dog_event_start_receive", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // a portrait 1080 x 1920 source on the landscape view: fitted by height, then turned
        manager.icastCallback(ICastManager.ICAST_EVENT_METRICS, 1080, 1920, 0);
        idle(10);
        assertEquals(0f, mirror.getRotation(), 0f);
        // With flag 0 the height stays and the width is scaled to the source's shape. 1080 * 1080
        // / 1920 is integer arithmetic giving 607, not 607.5, before the float division by the
        // view's width.
        assertEquals(1080 * 1080 / 1920 / (float) mirror.getWidth(), mirror.getScaleX(), 1e-6f);
        assertEquals(1f, mirror.getScaleY(), 1e-6f);
        // Flag 4 turns the view by 90 degrees and scales it to exactly 1080 x 1920 px. Flag 7
        // below gives 270 degrees.
        manager.icastCallback(ICastManager.ICAST_EVENT_METRICS, 1080, 1920, 4);
        idle(10);
        assertEquals(90f, mirror.getRotation(), 0f);
        assertEquals(1080f / mirror.getWidth(), mirror.getScaleX(), 1e-6f);
        assertEquals(1920f / mirror.getHeight(), mirror.getScaleY(), 1e-6f);
        manager.icastCallback(ICastManager.ICAST_EVENT_METRICS, 1080, 1920, 7);
        idle(10);
        assertEquals(270f, mirror.getRotation(), 0f);

        // a rotation chosen in settings wins over the engine's
        String rotation = ICastManager.wire_mirror_rotation;
        install("/system/etc/cw_wire.json");
        manager.set_wire_mirror_rotation("180");
        // onStart is called after the change so the manager takes up the new rotation before the
        // next metrics event; 180 then wins over flag 4.
        manager.onStart(activity);
        manager.icastCallback(ICastManager.ICAST_EVENT_METRICS, 1080, 1920, 4);
        idle(10);
        assertEquals(180f, mirror.getRotation(), 0f);
        manager.set_wire_mirror_rotation("0");
        manager.onStart(activity);
        ICastManager.wire_mirror_rotation = rotation;

        manager.icastCallback(ICastManager.ICAST_EVENT_STOP_MIRROR, 0, 0, 0);
        idle(10);
        assertEquals(View.INVISIBLE, mirror.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.VISIBLE, uuid.getVisibility());
        assertEquals(View.VISIBLE, version.getVisibility());

        // A UUID event with 2 shows the message and marks the version with _NR. One with 0 clears
        // both again.
        manager.icastCallback(ICastManager.ICAST_EVENT_UUID, 2, 0, 0);
        idle(10);
        assertEquals("Please connect to the Internet", uuid.getText().toString());
        assertEquals("v1.0.0_NR", version.getText().toString());
        manager.icastCallback(ICastManager.ICAST_EVENT_UUID, 0, 0, 0);
        idle(10);
        assertEquals("", uuid.getText().toString());
        assertEquals("v1.0.0", version.getText().toString());
    }

    @Test
    public void backHidesTheMirrorFirstThenStopsAndExits() {
        MainActivity activity = startMain(NO_OTA_SERVER, true).get();
        View mirror = activity.findViewById(R.id.icast_view);
        ICastManager.getInstance().icastCallback(ICastManager.ICAST_EVENT_START_MIRROR, 0, 0, 0);
        idle(10);

        activity.onBackPressed();
        assertEquals(View.INVISIBLE, mirror.getVisibility());
        assertFalse(activity.isFinishing());

        backExits(activity);
        // A DOG_HANDLER_RECEIVE broadcast sent after the exit must leave the mirror hidden, since
        // the screen's receivers were unregistered on the way out.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.DOG_HANDLER_RECEIVE));
        idle(10);
        assertEquals(View.INVISIBLE, mirror.getVisibility());
    }

    /** Back on the idle screen unregisters, finishes and calls exit(0), which a SecurityManager stops here. */
    private static void backExits(MainActivity activity) {
        // The current manager is put back in finally, so the exit trap lasts only for this one
        // back press.
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything. Only checkExit throws, which turns System.exit into
        // an exception carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            fail("Back on the idle screen exits");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The exception stops onBackPressed at exit, so a finishing activity shows that finish ran
        // before it.
        assertTrue(activity.isFinishing());
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertTrue(registered.getBroadcastReceiver() instanceof BootCompleteReceiver);
    }
}
