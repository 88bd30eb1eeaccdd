/*
 * Checks that starting the application creates a config folder in its files directory, and that
 * the engine's native init succeeds through the ICastManager singleton.
 */
package com.cw.bytefly;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ICastApplicationTest {

    @Test
    public void startLoadsTheEngineAndMakesTheConfigFolder() {
        ICastApplication app = (ICastApplication) RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "config").isDirectory());
        // the engine's library is linked: its calls go through
        assertTrue(ICastManager.getInstance().jniInit());
    }
}
