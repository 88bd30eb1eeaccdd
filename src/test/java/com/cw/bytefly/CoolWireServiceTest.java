/*
 * Covers the background route to the OTA check. A BOOT_COMPLETED broadcast must start
 * CoolWireService, which goes to the foreground and, when the OTA server offers a newer version,
 * opens CoolWireOtaActivity in a new task. The boot helper makes a temporary package and a server
 * for the given version, points the app at that server, sends the broadcast, then builds and
 * creates the service from the intent the app started. One test boots offline and expects the
 * check only after a connectivity broadcast; another expects nothing for the same version.
 */
package com.cw.bytefly;

import static com.cw.bytefly.TestSupport.idle;
import static com.cw.bytefly.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cw.bytefly.service.CoolWireService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

import ota.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class CoolWireServiceTest {
    /**
     * The application Robolectric creates for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File pkg;
    private OtaServer server;

    @After
    public void tearDown() throws Exception {
        server.close();
        pkg.delete();
    }

    /** Boots the box with the OTA server offering version; returns the service BOOT_COMPLETED started. */
    private CoolWireService boot(String version) throws Exception {
        pkg = Files.createTempFile("ByteFly", ".apk").toFile();
        server = new OtaServer(pkg, version, "", 0);
        ShadowSystemProperties.override("sys.byteFly.remoteHost", server.getHost());
        // The broadcast reaches the app's registered receivers. Robolectric only records the
        // service they start, so boot creates it by hand below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoolWireService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate. The tests then expect a foreground notification and, for a newer
        // version, the OTA activity.
        return Robolectric.buildService(CoolWireService.class, started).create().get();
    }

    @Test
    public void bootStartsTheServiceInForegroundAndItOpensTheOtaScreenForANewerVersion() throws Exception {
        CoolWireService service = boot("1.0.1");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());

        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent ota = shadowOf(app).getNextStartedActivity();
        assertEquals(CoolWireOtaActivity.class.getName(), ota.getComponent().getClassName());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, so the flag is
        // checked with a mask.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ota.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void wifiTurnedOnAtBootChecksOnceTheNetworkConnects() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so that the same connected network can be restored later.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        boot("1.0.1");
        // Gives the service time to make a request it must not make while offline.
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // This broadcast is what must trigger the deferred check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(CoolWireOtaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sameVersionOpensNothing() throws Exception {
        boot("1.0.0");
        // Waits until the check reached the server, then a little longer, so that an activity
        // would have started by now if one were going to.
        assertTrue(waitFor(() -> !server.requests.isEmpty()));
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
