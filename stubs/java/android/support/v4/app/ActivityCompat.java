/*
 * Stand-in for the Android support library's ActivityCompat (not served here): hands on to the
 * framework's own permission request; the answer comes back in onRequestPermissionsResult.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * Always uses the framework request; the library answers directly below API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
