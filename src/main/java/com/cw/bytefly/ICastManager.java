/*
 * Manages a single USB mirroring session between this Java code and its native methods.
 * getInstance builds the singleton, whose constructor passes a storage directory and a MAC-based
 * id to native code and calls jniInit. onStart wires up USB broadcasts, preferences and the
 * rotation and resolution config, and startUsbScan begins a 100 ms polling loop. Each scan tick
 * picks one accepted device, gets USB permission if needed, opens it and hands its file descriptor
 * to the APPLE_ID or the Android native attach method. icastCallback turns events into Messages
 * for the handler set by setCallbackHandler, and stop ends polling and resets the device.
 */
package com.cw.bytefly;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ICastManager {

    /**
     * icastCallback copies its message argument unchanged into msg.what, so these codes are what
     * the callback handler sees there.
     */
    public static final int ICAST_EVENT_START_MIRROR = 0;
    public static final int ICAST_EVENT_METRICS = 1;
    public static final int ICAST_EVENT_STOP_MIRROR = 2;
    public static final int ICAST_EVENT_UUID = 3;

    private static final String TAG = "ByteFly";

    /**
     * Action of the broadcast sent through mPermissionIntent when the user answers a USB
     * permission request; usbManagerBroadcastReceiver listens for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.cw.bytefly.USB_PERMISSION";
    /**
     * The what value of the self-repeating scan message in mHandler; stop removes pending ones by
     * this code.
     */
    private static final int START_USB_SCAN = 0;

    private static ICastManager mManager;
    private Handler mCallbackHandler = null;
    private Surface mSurface = null;
    private UsbManager mUsbManager;
    /**
     * Device chosen by the last scan. While it is non-null, scanUsbDevice returns at once, and
     * only the detach broadcast for this same device clears it.
     */
    private UsbDevice mCurrentDevice = null;
    private boolean mIsAndroidDevice = false;
    private boolean mReceiverRegistered = false;
    private Context mContext;
    /**
     * Static angle derived from wire_mirror_rotation in onStart: 0, 90, 180 or 270. Any nonzero
     * value overrides the angle given to icastCallback.
     */
    private static int mirror_angle = 0;

    private PendingIntent mPermissionIntent;
    private SharedPreferences mSharedPreferences;

    /**
     * Reader shared by ethAuth and readConfigDoAuth; each call replaces it with a fresh reader on
     * bytefly.conf.
     */
    FileReader mfr;
    private JSONObject jobj;
    private String jsonContent = "";
    private static final int ADB_CLASS = 0xff;
    private static final int ADB_SUBCLASS = 0x42;
    private static final int ADB_PROTOCOL = 1;
    private static final int APPLE_ID = 0x05ac;

    /**
     * Raw config strings filled by loadWireDefaultValue; a stored preference wins over the value
     * in cw_wire.json.
     */
    public static String wire_mirror_rotation = "";
    public static String wire_screen_resolution = "";

    /**
     * Runs on the first getInstance call, before any onStart, so mContext and mSharedPreferences
     * are still null here. setSdCardPath and setUniqueId both read bytefly.conf and hand their
     * results to native code before jniInit is called.
     */
    private ICastManager() {
        setSdCardPath();
        setUniqueId();
        jniInit();
    }

    // the only way to access the manager
    public static ICastManager getInstance() {
        if (mManager == null)
            mManager = new ICastManager();
        return mManager;
    }

    // ICast/USB stuff

    // accepted USB vendor ids
    private int[] mVendorIds = {
            APPLE_ID,
            0x18d1,
            0x12d1,
            0x2717,
            0x22d9,
            0x04e8,
            0x054c,
            0x19d2,
            0x22b8,
            0x2d95,
            0x0bb8,
            0x0bb4,
            0x05c6,
            0x17ef,
    };

    /**
     * Linear search of mVendorIds that compares only the vendor id, so any product from a listed
     * vendor passes.
     */
    private boolean isValidAndroidDevice(UsbDevice device) {
        int vendorId = device.getVendorId();

        for (int i = 0; i < mVendorIds.length; i++) {
            if (vendorId == mVendorIds[i])
                return true;
        }

        return false;
    }

    /**
     * Reads the whole file one char at a time into a string; any IOException, including a missing
     * file, is printed and yields null.
     */
    public static String readJsonFile(String fileName) {
        try {
            File jsonFile = new File(fileName);
            // The text is decoded as UTF-8 through this reader.
            Reader reader = new InputStreamReader(new FileInputStream(jsonFile), "utf-8");
            int ch = 0;
            StringBuffer sb = new StringBuffer();
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sets the two static config strings. If the file cannot be read or parses to null, it returns
     * without touching them, so they keep their earlier values and preferences are not consulted.
     * Otherwise each value comes from SharedPreferences when stored there, else from the JSON key
     * of the same name. Within this class only onStart calls it, after setting mSharedPreferences.
     */
    public void loadWireDefaultValue(String confPath) {
        jsonContent = readJsonFile(confPath);
        if (jsonContent == null)
            return;
        jobj = JSON.parseObject(jsonContent);
        if (jobj == null)
            return;

        if (get_wire_mirror_rotation() != null) {

            wire_mirror_rotation = get_wire_mirror_rotation();
            Log.d(TAG, "wire_mirror_rotation one ====>" + wire_mirror_rotation);
        } else {

            // A missing key leaves the field null, which onStart maps to angle 0.
            wire_mirror_rotation = (String) jobj.get("wire_mirror_rotation");
            Log.d(TAG, "wire_mirror_rotation two ====>" + wire_mirror_rotation);
        }

        if (get_wire_screen_resolution() != null) {
            wire_screen_resolution = get_wire_screen_resolution();

            Log.d(TAG, "wire_screen_resolution one ====>" + wire_screen_resolution);
        } else {
            wire_screen_resolution = (String) jobj.get("wire_screen_resolution");

            Log.d(TAG, "wire_screen_resolution two ====>" + wire_screen_resolution);
        }

    }

    /**
     * Stores the rotation with commit, which writes synchronously. It takes effect at the next
     * loadWireDefaultValue, not on the current mirror_angle, and it needs onStart to have set
     * mSharedPreferences.
     */
    public void set_wire_mirror_rotation(String rotationval) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("wire_mirror_rotation", rotationval).commit();

    }

    public String get_wire_mirror_rotation() {
        return mSharedPreferences.getString("wire_mirror_rotation", null);
    }

    public void set_wire_screen_resolution(String res) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("wire_screen_resolution", res).commit();

    }

    public String get_wire_screen_resolution() {
        return mSharedPreferences.getString("wire_screen_resolution", null);
    }

    /**
     * Must run before scanning and callbacks: it sets the mContext and mUsbManager that scanning
     * uses, and it loads preferences before loadWireDefaultValue reads them.
     */
    public void onStart(Context context) {
        Log.d(TAG, "ICastManager onStart====>");

        mContext = context;

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        IntentFilter filter;
        // The flag keeps repeated onStart calls from registering the receiver twice; the same
        // receiver object is registered for both actions.
        if (!mReceiverRegistered) {
            filter = new IntentFilter(ACTION_USB_PERMISSION);
            mContext.registerReceiver(usbManagerBroadcastReceiver, filter);
            filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(usbManagerBroadcastReceiver, filter);
            mReceiverRegistered = true;
        }

        // requestPermission fires this pending broadcast with the same action; the receiver then
        // reads the device and the granted flag from its extras.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION), 0);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        loadWireDefaultValue("/system/etc/cw_wire.json");
        // Maps the rotation string to mirror_angle: "90", "180" and "270" pass through, and
        // anything else, including null or the empty initial value, gives 0.
        if (wire_mirror_rotation != null) {
            if (wire_mirror_rotation.equals("90")) {
                mirror_angle = 90;
            } else if (wire_mirror_rotation.equals("180")) {
                mirror_angle = 180;
            } else if (wire_mirror_rotation.equals("270")) {
                mirror_angle = 270;
            } else {
                mirror_angle = 0;
            }
        } else {

            mirror_angle = 0;
        }
        // Only "0" or "1" reach setWireRes, and null gives 0. Any other string, such as the empty
        // initial value left when cw_wire.json is unreadable, leads to no setWireRes call at all.
        if (wire_screen_resolution != null) {
            if (wire_screen_resolution.equals("0")) {
                setWireRes(0);
            } else if (wire_screen_resolution.equals("1")) {
                setWireRes(1);
            }
        } else {
            setWireRes(0);
        }
    }

    /**
     * Unregisters the receiver, then stops polling and resets the current device; any exception
     * raised along the way is swallowed.
     */
    public void onStop() {
        Log.d(TAG, "ICastManager onStop====>");
        try {
            if (mReceiverRegistered) {
                mContext.unregisterReceiver(usbManagerBroadcastReceiver);
                mReceiverRegistered = false;
            }
            stop();
        } catch (Exception e) {

        }
    }

    public void setCallbackHandler(Handler handler) {
        mCallbackHandler = handler;
    }

    /**
     * APPLE_ID is accepted first; any other vendor must appear in mVendorIds.
     */
    private boolean isValidDevice(UsbDevice device) {
        int vendorId = device.getVendorId();

        if (vendorId == APPLE_ID)
            return true;
        return isValidAndroidDevice(device);
    }

    /**
     * One scan tick. It returns early while a device is held or no surface is set. Otherwise it
     * takes the first accepted device in the map's iteration order, then either opens it now or
     * asks for permission and leaves the rest to usbManagerBroadcastReceiver.
     */
    private void scanUsbDevice() {

        // only one device at a time
        if (mCurrentDevice != null || mSurface == null)
            return;

        HashMap<String, UsbDevice> deviceList;
        deviceList = mUsbManager.getDeviceList();
        UsbDevice device;
        String serialNumber = null;
        for (Iterator<UsbDevice> iter = deviceList.values().iterator(); iter.hasNext();) {
            device = iter.next();
            serialNumber = device.getSerialNumber();
            if (isValidDevice(device)) {
                mCurrentDevice = device;
                break;
            }
        }

        // mCurrentDevice is set even while permission is pending, so later ticks skip scanning
        // until that device is detached.
        if (mCurrentDevice != null) {
            if (mUsbManager.hasPermission(mCurrentDevice)) {
                Log.d(TAG, "hasPermission is true " );
                openAndAttachDevice(mCurrentDevice);

            } else {
                Log.d(TAG, "hasPermission is false " );
                mUsbManager.requestPermission(mCurrentDevice, mPermissionIntent);
            }
        }

    }

    /**
     * Handles both registered actions; any exception inside is caught and logged.
     */
    private final BroadcastReceiver usbManagerBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.d(TAG, "INTENT ACTION: " + action);

                if (ACTION_USB_PERMISSION.equals(action)) {
                    Log.d(TAG, "onUsbPermission");
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // On a grant the device is checked again and opened. On a denial
                    // mCurrentDevice stays set, so scanning does not retry until a detach.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {

                            if (isValidDevice(device)) {
                                openAndAttachDevice(device);
                            }
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }

                // Clearing mCurrentDevice lets the next scan tick pick a device again.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(TAG, "onDeviceDisconnected");
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (mCurrentDevice.equals(device)) {
                        mCurrentDevice = null;
                    }
                }

            } catch (Exception e) {

                Log.d(TAG, "Exception: " + e);
            }

        }
    };

    /**
     * Created without a Looper, so it runs on the thread that first called getInstance.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == START_USB_SCAN) {
                scanUsbDevice();
                // Re-posts itself, so scanning repeats every 100 ms until stop removes the pending
                // message.
                mHandler.sendEmptyMessageDelayed(START_USB_SCAN, 100);
            }
        }
    };

    /**
     * Passes the opened descriptor on; a failed open, shown by a negative fd, drops the attach
     * silently and leaves mCurrentDevice set.
     */
    private void openAndAttachDevice(UsbDevice device) {
        int fd = openDevice(device);
        if (fd < 0)
            return;
        onDeviceAttached(device, device.getDeviceName(), fd);
    }

    /**
     * Returns the raw file descriptor of a new UsbDeviceConnection, or -1 when the open fails; the
     * connection object itself is not kept.
     */
    private int openDevice(UsbDevice device) {
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null)
            return -1;

        return connection.getFileDescriptor();
    }

    /**
     * Stores the surface and passes it to native code; a non-null surface is what lets
     * scanUsbDevice and onDeviceAttached proceed.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
        setSurfaceNative(surface);
    }

    /**
     * Builds a Message: message becomes what, arg1 and arg2 pass through, and the bundle key arg3
     * carries the angle.
     */
    public void icastCallback(int message, int arg1, int arg2, int mirror_options) {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        msg.arg1 = arg1;

        msg.arg2 = arg2;

        // Maps mirror_options so that 7 becomes 270, 4 becomes 90 and every other value becomes 0.
        // For example, with mirror_angle 0 an input of 7 sends arg3 = 270, while with mirror_angle
        // 180 arg3 is 180 whatever the input.
        if (mirror_options == 7) {
            mirror_options = 270;
        } else if (mirror_options == 4) {
            mirror_options = 90;

        }else{

            mirror_options = 0;

        }
        if (mirror_angle == 0) {
         
            bundle.putInt("arg3", mirror_options);
        } else {
            bundle.putInt("arg3", mirror_angle);
        }

        msg.what = message;
        msg.setData(bundle);
        // Needs setCallbackHandler to have been called first, since mCallbackHandler starts as
        // null.
        mCallbackHandler.sendMessage(msg);
    }

    public boolean isAndroidDevice() {
        return mIsAndroidDevice;

    }

    /**
     * Drops the attach if no surface is set at this point. Otherwise the vendor id picks the
     * native path, and that choice is recorded for isAndroidDevice.
     */
    private void onDeviceAttached(UsbDevice device, String devname, int fd) {
        Log.d(TAG, "onDeviceAttached: " + devname);

        if (mSurface == null)
            return;
        if (device.getVendorId() == APPLE_ID) {
            mIsAndroidDevice = false;
            appleDeviceAttached(devname, fd);
        } else {
            mIsAndroidDevice = true;
            androidDeviceAttached(devname, fd);
        }
    }

    /**
     * Reads the whole file in 1024-char chunks; BUFLEN only sizes the initial buffer.
     */
    private String loadFileAsString(String filename) throws IOException {
        final int BUFLEN = 1000;
        StringBuffer b = new StringBuffer(BUFLEN);
        Reader r = new BufferedReader(new FileReader(filename));
        int i;
        char[] buf = new char[1024];
        while ((i = r.read(buf)) != -1) {
            b.append(String.valueOf(buf, 0, i));
        }
        r.close();
        return b.toString();
    }

    @SuppressLint("SdCardPath")
    public boolean ethAuth() {
        try {

            String strLine = "";
            String result = "";

            if (new File("/system/etc/bytefly.conf").exists()) {

                mfr = new FileReader("/system/etc/bytefly.conf");
            } else {
                mfr = new FileReader("/sdcard/bytefly.conf");
            }
            BufferedReader bfr = new BufferedReader(mfr);

            while ((strLine = bfr.readLine()) != null) {

                if (strLine.contains("eth_auth")) {
                    // For example, eth_auth=[true] returns true, while eth_auth=[TRUE] yields TRUE
                    // and the loop goes on to later lines.
                    result = strLine.substring(strLine.indexOf("[") + 1, strLine.indexOf("]"));
                    if (result.equals("true")) {
                        bfr.close();
                        return true;

                    }
                }
            }

            bfr.close();
            mfr.close();

            return false;
        } catch (Exception e) {

            return false;
        }

    }

    @SuppressLint("SdCardPath")
    public String readConfigDoAuth() {
        try {

            String strLine = "";
            String result = "";

            if (new File("/system/etc/bytefly.conf").exists()) {

                mfr = new FileReader("/system/etc/bytefly.conf");
            } else {
                mfr = new FileReader("/sdcard/bytefly.conf");
            }
            BufferedReader bfr = new BufferedReader(mfr);

            while ((strLine = bfr.readLine()) != null) {

                if (strLine.contains("do_auth")) {
                    result = strLine.substring(strLine.indexOf("[") + 1, strLine.indexOf("]"));
                    bfr.close();
                    return result;

                }
            }

            bfr.close();
            mfr.close();

            return "";
        } catch (Exception e) {

            return "";
        }

    }

    public String getDoAuth() {

        return readConfigDoAuth();

    }

    /**
     * On Android Q and later it reads the MAC from sysfs, using eth0 for any name other than
     * wlan0. If that read throws IOException, or on older releases, it scans the network
     * interfaces by name instead.
     */
    public String getMacAddress(Context context, String eth) {
        String phoneMac;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                if (eth.equals("wlan0")) {
                    // substring(0, 17) keeps the aa:bb:cc:dd:ee:ff form and drops anything after
                    // it, such as a trailing newline.
                    phoneMac = loadFileAsString("/sys/class/net/wlan0/address")
                            .toLowerCase()
                            .substring(0, 17);
                } else {
                    phoneMac = loadFileAsString("/sys/class/net/eth0/address")
                            .toLowerCase()
                            .substring(0, 17);

                }
                return phoneMac;
            } catch (IOException ex) {

                ex.printStackTrace();
            }
        }
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) {

                    // interface without a hardware address
                } else {
                    StringBuilder buf = new StringBuilder();
                    // Each byte becomes two hex digits and a colon, so bytes 0A 1B give 0A:1B:;
                    // the last colon is then removed and the text lowercased to 0a:1b.
                    for (byte b : address)
                        buf.append(String.format("%02X:", b));
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    phoneMac = buf.toString().toLowerCase();
                    Log.d(TAG, "interfaceName=" + networkInterface.getName()
                            + ", " + "mac=" + phoneMac);
                    if (networkInterface.getName().equals(eth)) {
                        if (phoneMac != null) {
                            return phoneMac;
                        }
                    }

                }
            }
            // When no interface has the requested name, it returns the all-zero string; only a
            // SocketException from enumeration leads to null.
            return "00:00:00:00:00:00";
        } catch (SocketException ex) {

            ex.printStackTrace();
        }
        return null;
    }

    /**
     * eth_auth true picks eth0, otherwise wlan0. The result can be null and is worked out afresh
     * on each call.
     */
    public String getUuid() {
        String mac = "";

        if (ethAuth()) {
            mac = getMacAddress(mContext, "eth0");

        } else {
            mac = getMacAddress(mContext, "wlan0");
        }
        Log.d(TAG, "getUuid:<---->mac=====>" + mac);
        return mac;
    }

    public void setUniqueId() {
        Log.d(TAG, "setUniqueId====>");

        // getUuid runs twice here, each time rereading bytefly.conf and the MAC, and a null result
        // skips the native call.
        if (getUuid() != null) {
            setUniqueId(getUuid());
        }

    }

    public static boolean isSdCardExist() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Null when external storage is not mounted.
     */
    public static String getSdCardPath() {
        boolean exist = isSdCardExist();
        String sdDir = null;
        if (exist) {
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sdDir;
    }

    /**
     * Picks the native storage directory. A nonempty do_auth value is used as the base, else
     * mounted external storage, and /.icast is appended and created if absent; for example,
     * do_auth=[/data/local] gives /data/local/.icast. With neither, the native setter is not
     * called.
     */
    public void setSdCardPath() {

        if (!"".equals(getDoAuth())) {

            File f = new File(getDoAuth() + "/.icast");
            if (!f.exists() && !f.isDirectory()) {
                f.mkdirs();
            }
            setSdCardPath(getDoAuth() + "/.icast");
        } else {
            if (getSdCardPath() != null) {

                File f = new File(getSdCardPath() + "/.icast");
                if (!f.exists() && !f.isDirectory()) {
                    f.mkdirs();
                }
                setSdCardPath(getSdCardPath() + "/.icast");

            }
        }
    }

    /**
     * Starts the polling loop after 100 ms; calling it again while a loop is running adds a second
     * self-repeating message.
     */
    public void startUsbScan() {
        mHandler.sendEmptyMessageDelayed(START_USB_SCAN, 100);
    }

    /**
     * Opens a fresh connection to the held device and passes that descriptor to resetUsbDevice;
     * with no device or a failed open it does nothing.
     */
    private void resetUsb() {
        if (mCurrentDevice == null)
            return;

        int fd = openDevice(mCurrentDevice);
        if (fd < 0)
            return;
        resetUsbDevice(fd);

    }

    /**
     * mCurrentDevice is left set, so a later startUsbScan skips scanning until the device is
     * detached.
     */
    public void stop() {
        // invalidate the usb scanning handler
        mHandler.removeMessages(START_USB_SCAN);
        resetUsb();
    }

    /**
     * Public entry to resetUsb that leaves the scan loop running.
     */
    public void mResetUsb() {
        resetUsb();
    }

    public native boolean jniInit();

    public native void setSdCardPath(String dir);

    public native void setSurfaceNative(Surface surface);

    public native void androidDeviceAttached(String name, int fd);

    public native void appleDeviceAttached(String name, int fd);

    public native void resetUsbDevice(int fd);

    /**
     * Receives 0 or 1 from onStart, according to wire_screen_resolution.
     */
    public native void setWireRes(int res);

    public native void setUniqueId(String uid);
}
