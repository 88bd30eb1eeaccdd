/*
 * Runs the in-app OTA update end to end in Robolectric against a local OtaServer that serves a
 * random 256 KiB package. It covers six cases: install intent for a newer version, a refused
 * altered package, ignored progress saved for another URL, cancel-then-resume with a Range
 * request, nothing for the same version, and an OTA screen that checks only after permission and
 * with a network. Each test starts the server with a version, clicks the dialogs' ok and cancel
 * views, and waits on background work with TestSupport's waitFor and idle.
 */
package com.cw.bytefly;

import static com.cw.bytefly.TestSupport.STORAGE;
import static com.cw.bytefly.TestSupport.cleanUp;
import static com.cw.bytefly.TestSupport.idle;
import static com.cw.bytefly.TestSupport.startMain;
import static com.cw.bytefly.TestSupport.started;
import static com.cw.bytefly.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cw.bytefly.update_test.FileInfo;
import com.cw.bytefly.update_test.ReGetInfoUtil;
import com.cw.bytefly.update_test.UpdateAlertDialog;
import com.cw.bytefly.update_test.UpdateAlertDialogProgress;
import com.cw.bytefly.update_test.CoolOta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import ota.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class CoolOtaTest {
    /**
     * The package the server offers, kept in its own temporary directory.
     */
    private File pkg;
    /**
     * The download folder under the external storage root, where the package and its
     * ByteFly_tp.xml progress file land.
     */
    private File download;
    /**
     * The package's bytes, kept to compare against what was downloaded.
     */
    private byte[] bytes;
    private OtaServer server;

    /** A 256 KiB package, and external storage where CoolOta took it, as a box's stays put. */
    @Before
    public void setUp() throws Exception {
        pkg = new File(Files.createTempDirectory("ota").toFile(), "ByteFly.apk");
        bytes = new byte[256 * 1024];
        // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(bytes);
        Files.write(pkg.toPath(), bytes);
        // Read by reflection so that external storage is pointed at the same root CoolOta uses,
        // whatever that path is.
        Field flashRoot = CoolOta.class.getDeclaredField("FLASH_ROOT");
        flashRoot.setAccessible(true);
        File external = new File((String) flashRoot.get(null));
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        download = new File(external, "download");
        // A leftover package or progress file from an earlier test could make the download resume
        // instead of starting fresh.
        new File(download, "ByteFly.apk").delete();
        new File(download, "ByteFly_tp.xml").delete();
    }

    @After
    public void tearDown() throws Exception {
        cleanUp();
        if (server != null)
            server.close();
        pkg.delete();
        // Removes the temporary directory, which is empty once the package is deleted.
        pkg.getParentFile().delete();
    }

    private void serve(String version) throws Exception {
        // The version given is the one the server offers. Tests pass 1.0.1 for an update and 1.0.0
        // for the installed version, going by sameVersionShowsNothing.
        server = new OtaServer(pkg, version, "New ByteFly", 0);
    }

    /**
     * Waits until the latest dialog is of the given class, is showing, and has a cancel view with
     * a click listener, so a click made next reaches the dialog's handler. The test fails if this
     * doesn't happen within waitFor's time.
     */
    private static Dialog showing(Class<? extends Dialog> kind) throws InterruptedException {
        assertTrue(waitFor(() -> kind.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.cancel) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cancel).hasOnClickListeners()));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Gives the app time after its first request to act on the answer, so a dialog that was going
     * to appear would be posted before the caller asserts there is none.
     */
    private void waitForHead() throws InterruptedException {
        assertTrue(waitFor(() -> !server.requests.isEmpty()));
        Thread.sleep(300);
        idle(10);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        serve("1.0.1");
        Activity main = startMain(server.getHost(), true).get();
        // Accepting the notice should replace it with the progress dialog.
        showing(UpdateAlertDialog.class).findViewById(R.id.ok).performClick();
        showing(UpdateAlertDialogProgress.class);
        // The install intent comes at the end of the flow, after the download has finished.
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));

        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over as a content URI under the app's file provider, not as a file
        // path.
        assertEquals("content://com.cw.bytefly.fileProvider/external/download/ByteFly.apk", install.getData().toString());
        try (InputStream in = main.getContentResolver().openInputStream(install.getData())) {
            // The buffer is one byte larger than the package, so extra data would show up as a
            // larger length instead of stopping silently at a full buffer.
            byte[] read = new byte[bytes.length + 1];
            int length = 0;
            // Stops when read returns -1, or 0 once the buffer is full and the requested length
            // has reached zero.
            for (int n; (n = in.read(read, length, read.length - length)) > 0; )
                length += n;
            assertEquals(bytes.length, length);
        }
        assertArrayEquals(bytes, Files.readAllBytes(new File(download, "ByteFly.apk").toPath()));
        // Counts this process's file descriptors that point at the package, which catches a stream
        // the download or install left open.
        assertEquals("the package is left open", 0, openHandles(new File(download, "ByteFly.apk")));
    }

    /**
     * Linux-specific. Each /proc/self/fd entry is a symlink to an open file and is compared with
     * the package's real path. Entries that can't be read, such as the descriptor closed while
     * listing, count as not matching.
     */
    private static long openHandles(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void packageNotMatchingItsMd5IsNotInstalled() throws Exception {
        serve("1.0.1");
        // The package file changes after the server was created. The test expects the app to
        // report a failed verification and start no install.
        bytes[0]++;
        Files.write(pkg.toPath(), bytes);
        Activity main = startMain(server.getHost(), true).get();
        showing(UpdateAlertDialog.class).findViewById(R.id.ok).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Installation package verification failed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void savedProgressOfAnotherUrlIsNotResumed() throws Exception {
        serve("1.0.1");
        download.mkdirs();
        // A half-length file of zeros, plus a progress record saying half was received, recorded
        // for a URL on another host.
        Files.write(new File(download, "ByteFly.apk").toPath(), new byte[bytes.length / 2]);
        FileInfo saved = new FileInfo();
        saved.setUrl(new URL("http://" + TestSupport.NO_OTA_SERVER + "/OtaUpdater/Control?product=&version=1.0.0"));
        saved.setFileName("ByteFly.apk");
        saved.setVersion("1.0.1");
        saved.setFileLength(bytes.length);
        saved.setReceivedLength(bytes.length / 2);
        // One piece covers the whole package, with its next byte at the midpoint. If it were
        // resumed, the request would carry a Range starting at bytes.length / 2, which is 131072.
        saved.addPiece(0, bytes.length - 1, bytes.length / 2);
        ReGetInfoUtil.writeFileInfoXml(new File(download, "ByteFly_tp.xml"), saved);

        Activity main = startMain(server.getHost(), true).get();
        showing(UpdateAlertDialog.class).findViewById(R.id.ok).performClick();
        // Waits for three recorded requests and then some more time, so that any resumed request
        // would already be in the list.
        assertTrue(waitFor(() -> server.requests.size() >= 3));
        Thread.sleep(500);
        idle(10);
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(request -> request.contains("Range: bytes=" + bytes.length / 2)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancelBeforeTheDownloadStartedKeepsTheUpdaterAlive() throws Exception {
        serve("1.0.1");
        startMain(server.getHost(), true);
        Field installPath = CoolOta.class.getDeclaredField("mInstallFilePath");
        installPath.setAccessible(true);
        Object path = installPath.get(null);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from every thread, since a crash in the download thread
        // would otherwise not fail the test thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // as when no external storage was mounted: the download is not started
            installPath.set(null, "");
            showing(UpdateAlertDialog.class).findViewById(R.id.ok).performClick();
            showing(UpdateAlertDialogProgress.class).findViewById(R.id.cancel).performClick();
            Thread.sleep(300);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // Restored in finally so that later tests see the real path and the previous handler
            // even when an assertion failed.
            installPath.set(null, path);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        serve("1.0.0");
        startMain(server.getHost(), true);
        waitForHead();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelStopsTheDownloadAndTheNextOneResumesWithRange() throws Exception {
        serve("1.0.1");
        // the task stops within its monitor's one-second tick, so the package takes longer than that
        server.pauseMillis = 40;
        Activity main = startMain(server.getHost(), true).get();
        showing(UpdateAlertDialog.class).findViewById(R.id.ok).performClick();
        Dialog progress = showing(UpdateAlertDialogProgress.class);
        File part = new File(download, "ByteFly.apk");
        // Cancelling only after some bytes reached disk ensures there is a partial position to
        // save.
        assertTrue(waitFor(() -> part.length() > 0));
        progress.findViewById(R.id.cancel).performClick();
        File saved = new File(download, "ByteFly_tp.xml");
        assertTrue(waitFor(saved::exists));
        Thread.sleep(300);
        // The saved position must lie strictly inside the package, which shows the download
        // stopped part way.
        long position = ReGetInfoUtil.parseFileInfoXml(saved).getPieceById(0).getPosNow();
        assertTrue("position " + position, position > 0 && position < bytes.length);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Tears down the first run before a second one starts against the same server and files.
        cleanUp();

        // Removing the delay and clearing the log lets the second run finish quickly, and only its
        // own requests are checked.
        server.pauseMillis = 0;
        server.requests.clear();
        main = startMain(server.getHost(), true).get();
        showing(UpdateAlertDialog.class).findViewById(R.id.ok).performClick();
        Activity resumed = main;
        assertTrue(waitFor(() -> shadowOf(resumed).peekNextStartedActivity() != null));
        // The resumed request asks for the rest of the file. For example, with 100000 bytes saved
        // the header reads bytes=100000-262143.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                request -> request.endsWith("Range: bytes=" + position + "-" + (bytes.length - 1))));
        assertArrayEquals(bytes, Files.readAllBytes(part.toPath()));
        // The progress file must be gone once the download has completed.
        assertFalse(saved.exists());
    }

    @Test
    public void otaScreenChecksOnceGrantedAndOnlyWithANetwork() throws Exception {
        serve("1.0.1");
        // The OTA activity is built directly rather than through startMain, so the host is set
        // here.
        ShadowSystemProperties.override("sys.byteFly.remoteHost", server.getHost());
        CoolWireOtaActivity ota = started(Robolectric.buildActivity(CoolWireOtaActivity.class).setup()).get();
        // The activity must ask for exactly TestSupport's STORAGE permissions.
        assertArrayEquals(STORAGE, shadowOf(ota).getLastRequestedPermission().requestedPermissions);
        // Request code 100 with two zero results, each PERMISSION_GRANTED, answers that request as
        // granted.
        ota.onRequestPermissionsResult(100, STORAGE, new int[]{0, 0});
        showing(UpdateAlertDialog.class);
        cleanUp();

        server.requests.clear();
        ShadowDialog.reset();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the check must make no request at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ota = started(Robolectric.buildActivity(CoolWireOtaActivity.class).setup()).get();
        ota.onRequestPermissionsResult(100, STORAGE, new int[]{0, 0});
        Thread.sleep(500);
        idle(10);
        assertTrue(server.requests.isEmpty());
        // Back must still close the screen when nothing was checked.
        ota.onBackPressed();
        assertTrue(ota.isFinishing());
    }
}
