package com.cw.bytefly;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/** Starts the main screen as a box does and writes the box's config files, undone by cleanUp(). */
final class TestSupport {
    /** Nothing listens there, so the OTA check of a test that is not about OTA finds no server. */
    static final String NO_OTA_SERVER = "127.0.0.1:1";
    /**
     * Order matters: the asserted request and the result arrays in the tests follow it.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Stacks, so cleanUp undoes in reverse: files before their folders, later activities first.
     */
    private static final Deque<File> written = new ArrayDeque<>();
    private static final Deque<ActivityController<?>> started = new ArrayDeque<>();

    static ActivityController<MainActivity> startMain(String remoteHost, boolean granted) {
        ShadowSystemProperties.override("sys.byteFly.remoteHost", remoteHost);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a grant the activity asks for the permissions on start.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return started(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static <T extends ActivityController<?>> T started(T controller) {
        started.push(controller);
        return controller;
    }

    /** Plays the device: the mirror view's surface becomes available. */
    static void handSurface(MainActivity activity) {
        TextureView view = activity.findViewById(R.id.icast_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1920, 1080);
    }

    static void write(String path, String text) throws Exception {
        File file = new File(path);
        Deque<File> dirs = new ArrayDeque<>();
        // Climbs to the first folder that exists; push makes the loop below create the outermost
        // folder first.
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile())
            dirs.push(dir);
        for (File dir : dirs) {
            dir.mkdir();
            // Only folders made here are recorded, so cleanUp never removes a folder that was
            // already there.
            written.push(dir);
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        written.push(file);
    }

    /** Puts a file that the box's system ships (system/etc here) at its place on the box. */
    static void install(String path) throws Exception {
        // Read from the repository's copy, relative to the working directory.
        write(path, new String(Files.readAllBytes(new File("." + path).toPath()), StandardCharsets.UTF_8));
    }

    static void idle(long millis) {
        // Moves the looper clock, so posts delayed up to millis also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background threads work, until the condition holds (10 s at most). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms sleep give the 10 s; each round also moves the looper clock 10 ms.
        for (int i = 0; i < 200; i++) {
            idle(10);
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Destroys what was started, so the manager unregisters, and removes the files written. */
    static void cleanUp() {
        while (!started.isEmpty()) {
            ActivityController<?> controller = started.pop();
            // An activity already destroyed is not driven through pause and stop again.
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        while (!written.isEmpty())
            written.pop().delete();
    }
}
