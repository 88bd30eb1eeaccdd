/*
 * Robolectric tests of the settings screen reached from the main screen's button. Before each test
 * the box's cw_wire.json is installed, the button is enabled, and SettingActivity is built from
 * the intent the click starts. The manager's rotation and resolution live in static fields of
 * ICastManager. tearDown therefore sets both back to 0 through the manager while the main screen
 * still exists, then cleans up and restores the saved static values.
 */
package com.cw.bytefly;

import static com.cw.bytefly.TestSupport.NO_OTA_SERVER;
import static com.cw.bytefly.TestSupport.cleanUp;
import static com.cw.bytefly.TestSupport.idle;
import static com.cw.bytefly.TestSupport.install;
import static com.cw.bytefly.TestSupport.startMain;
import static com.cw.bytefly.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * JUnit builds a new instance for each test, so these hold the static values as they were
     * before that test.
     */
    private final String rotation = ICastManager.wire_mirror_rotation;
    private final String resolution = ICastManager.wire_screen_resolution;
    private MainActivity main;
    private SettingActivity setting;

    /** Opens the settings from the main screen's button, with the box's cw_wire.json in place. */
    @Before
    public void openSettings() throws Exception {
        install("/system/etc/cw_wire.json");
        ShadowSystemProperties.override("sys.cw.bytefly.setting", "true");
        main = startMain(NO_OTA_SERVER, true).get();
        main.findViewById(R.id.button).performClick();
        // Passed through started so cleanUp destroys the settings screen too.
        setting = started(Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
    }

    @After
    public void tearDown() {
        ICastManager manager = ICastManager.getInstance();
        manager.set_wire_mirror_rotation("0");
        manager.set_wire_screen_resolution("0");
        manager.onStart(main);
        cleanUp();
        // Restored last, after the manager's own reset, so nothing later overwrites the saved
        // values.
        ICastManager.wire_mirror_rotation = rotation;
        ICastManager.wire_screen_resolution = resolution;
    }

    @Test
    public void chosenRotationAndResolutionAreStoredShownAndReadByTheMainScreenOnBack() {
        TextView rotationText = setting.findViewById(R.id.text_wire_mirror_rotation);
        TextView resolutionText = setting.findViewById(R.id.text_wire_screen_resolution);
        assertEquals("0", rotationText.getText().toString());
        assertEquals("1280 X 720", resolutionText.getText().toString());

        setting.findViewById(R.id.button_wire_mirror_rotation).performClick();
        // Item 2 of the rotation list is 180 and item 1 of the resolution list is 1920 X 1080.
        // Rotation is stored as its degrees, resolution as the item's index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        setting.findViewById(R.id.button_wire_screen_resolution).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("180", rotationText.getText().toString());
        assertEquals("1920 X 1080", resolutionText.getText().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setting);
        assertEquals("180", preferences.getString("wire_mirror_rotation", null));
        assertEquals("1", preferences.getString("wire_screen_resolution", null));

        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(setting.isFinishing());
        // Back finishes the screen at once, but the static rotation only changes once the main
        // looper has run, after idle below.
        assertEquals("0", ICastManager.wire_mirror_rotation);
        idle(10);
        assertEquals("180", ICastManager.wire_mirror_rotation);
        assertEquals("1", ICastManager.wire_screen_resolution);
    }

    @Test
    public void closesWhenMirroringStarts() {
        assertFalse(setting.isFinishing());
        // Mirroring starting closes the settings screen once the looper runs the event's work.
        ICastManager.getInstance().icastCallback(ICastManager.ICAST_EVENT_START_MIRROR, 0, 0, 0);
        idle(10);
        assertTrue(setting.isFinishing());
    }
}
