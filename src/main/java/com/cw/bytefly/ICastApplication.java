/*
 * Loads native-lib when the class initializes, then on startup makes sure a config folder exists
 * under the app files directory and passes that files directory to native launch.
 */
package com.cw.bytefly;

import android.app.Application;

import java.io.File;

public class ICastApplication extends Application {
    static {
        System.loadLibrary("native-lib");
    }

    public void onCreate() {
        super.onCreate();
        String fsDir = getFilesDir().getPath();
        String configDir = fsDir + File.separator + "config";
        File dir = new File(configDir);
        if (!dir.exists())
          System.out.println("created my dir: " + dir.mkdir());
        launch(fsDir);
    }

       public native void launch(String fsDir);
      
}
