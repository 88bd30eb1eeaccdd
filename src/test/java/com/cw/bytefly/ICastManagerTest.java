/*
 * Tests how the ICastManager singleton takes up USB devices, builds its uuid and chooses the
 * engine's storage folder. The USB tests register devices with ShadowUsbManager, send attach,
 * permission and detach broadcasts, and read the main screen's uuid and version labels. The uuid
 * label stays empty until a surface has been handed over. The config tests write
 * /system/etc/bytefly.conf through TestSupport.write and call the manager directly. tearDown
 * detaches any device still attached and clears the surface, so the shared singleton starts the
 * next test with neither.
 */
package com.cw.bytefly;

import static com.cw.bytefly.TestSupport.NO_OTA_SERVER;
import static com.cw.bytefly.TestSupport.cleanUp;
import static com.cw.bytefly.TestSupport.handSurface;
import static com.cw.bytefly.TestSupport.idle;
import static com.cw.bytefly.TestSupport.startMain;
import static com.cw.bytefly.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import org.robolectric.shadows.ShadowEnvironment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ICastManagerTest {

    /**
     * The main screen a test started, used by tearDown to send the detach broadcast.
     */
    private MainActivity activity;
    /**
     * Set when a test ends with a device still attached, so that tearDown can detach it.
     */
    private UsbDevice attached;

    /** Leaves the manager as it was found: no surface, no device. */
    @After
    public void tearDown() {
        if (attached != null)
            activity.sendBroadcast(usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, attached));
        idle(10);
        ICastManager.getInstance().setSurface(null);
        cleanUp();
    }

    /**
     * Builds a UsbDevice with the given bus path and vendor id. The remaining fields are fixed,
     * and its serial reader returns "serial".
     */
    private static UsbDevice device(String name, int vendorId) {
        return new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "maker", "phone", "1.0", new UsbConfiguration[0],
                "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "serial";
            }
        });
    }

    private static Intent usbIntent(String action, UsbDevice device) {
        // Every intent reports permission as granted, so handlers that check
        // EXTRA_PERMISSION_GRANTED accept the device.
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
    }

    @Test
    public void onceASurfaceIsSetTheFirstAcceptedDeviceGoesToTheEngine() {
        activity = startMain(NO_OTA_SERVER, true).get();
        TextView uuid = activity.findViewById(R.id.uuidText);
        TextView version = activity.findViewById(R.id.verText);
        ShadowUsbManager usb = shadowOf(activity.getSystemService(UsbManager.class));
        // Two devices with permission are registered before any surface exists.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1234), true);
        attached = device("/dev/bus/usb/001/003", 0x18d1);
        usb.addOrUpdateUsbDevice(attached, true);
        idle(300);
        // With no surface yet, no device has reached the engine and the label stays empty.
        assertEquals("", uuid.getText().toString());

        // Once the surface arrives, a device already present is taken up without any new
        // broadcast.
        handSurface(activity);
        idle(300);
        // the stand-in engine's licence server refuses the id
        assertEquals(ICastManager.getInstance().getUuid(), uuid.getText().toString());
        assertEquals("v1.0.0_NG", version.getText().toString());
        assertTrue(ICastManager.getInstance().isAndroidDevice());
    }

    @Test
    public void grantedPermissionAttachesAndDetachFreesTheSlot() {
        activity = startMain(NO_OTA_SERVER, true).get();
        ICastManager manager = ICastManager.getInstance();
        TextView uuid = activity.findViewById(R.id.uuidText);
        ShadowUsbManager usb = shadowOf(activity.getSystemService(UsbManager.class));
        UsbDevice iphone = device("/dev/bus/usb/001/004", 0x05ac);
        // Registered without permission first, so handing over the surface takes no device.
        usb.addOrUpdateUsbDevice(iphone, false);
        handSurface(activity);
        idle(300);
        assertEquals("", uuid.getText().toString());

        usb.addOrUpdateUsbDevice(iphone, true);
        // The app's own permission-result action, carrying granted=true, is what attaches the
        // device.
        activity.sendBroadcast(usbIntent("com.cw.bytefly.USB_PERMISSION", iphone));
        idle(10);
        assertEquals(manager.getUuid(), uuid.getText().toString());
        assertFalse(manager.isAndroidDevice());

        manager.icastCallback(ICastManager.ICAST_EVENT_UUID, 0, 0, 0);
        usb.removeUsbDevice(iphone);
        attached = device("/dev/bus/usb/001/005", 0x04e8);
        usb.addOrUpdateUsbDevice(attached, true);
        idle(300);
        assertEquals("", uuid.getText().toString());
        // Detaching the first device frees the slot; the device that arrived meanwhile is then
        // taken up and its uuid shown.
        activity.sendBroadcast(usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, iphone));
        idle(300);
        assertEquals(manager.getUuid(), uuid.getText().toString());
        assertTrue(manager.isAndroidDevice());
    }

    /**
     * Reads the interface's MAC address from sysfs, lower-cased and cut to 17 characters. When the
     * interface doesn't exist, a fixed fallback value is expected instead.
     */
    private static String mac(String name) throws Exception {
        File address = new File("/sys/class/net/" + name + "/address");
        if (!address.exists())
            return "00:00:00:00:00:00";
        // For example, "AA:BB:CC:DD:EE:FF\n" becomes "aa:bb:cc:dd:ee:ff", with the trailing
        // newline dropped by substring(0, 17).
        return new String(Files.readAllBytes(address.toPath()), StandardCharsets.UTF_8).toLowerCase().substring(0, 17);
    }

    @Test
    public void uuidIsEth0MacWithEthAuthOtherwiseWlan0() throws Exception {
        ICastManager manager = ICastManager.getInstance();
        // eth_auth[true] must make the uuid eth0's address, and eth_auth[false] wlan0's.
        write("/system/etc/bytefly.conf", "eth_auth[true]\n");
        assertEquals(mac("eth0"), manager.getUuid());
        cleanUp();
        write("/system/etc/bytefly.conf", "eth_auth[false]\n");
        assertEquals(mac("wlan0"), manager.getUuid());
    }

    @Test
    public void engineStorageIsDoAuthFolderOtherwiseExternalStorage() throws Exception {
        ICastManager manager = ICastManager.getInstance();
        File doAuth = Files.createTempDirectory("do_auth").toFile();
        // do_auth[path] names the folder in which setSdCardPath must create .icast.
        write("/system/etc/bytefly.conf", "do_auth[" + doAuth + "]\n");
        manager.setSdCardPath();
        File icast = new File(doAuth, ".icast");
        assertTrue(icast.isDirectory());
        icast.delete();
        doAuth.delete();
        cleanUp();

        // With the config cleaned up, .icast is expected on external storage instead, which is
        // reported as mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = new File(Environment.getExternalStorageDirectory(), ".icast");
        // Deleted first, so the assertion proves that setSdCardPath created it.
        external.delete();
        manager.setSdCardPath();
        assertTrue(external.isDirectory());
    }
}
