/*
 * Runs the full-screen receiver screen. It switches Wi-Fi on if it is off and asks for storage
 * permissions. Once they are granted, init binds the ICastManager singleton to mHandler and a
 * TextureView, so mirror sessions can be drawn on screen. The background image and the version
 * label's size, colour, box and position come from bracketed key lines in config files at system
 * and sdcard paths, and each lookup re-reads the files. Messages posted to mHandler switch between
 * the idle info screen and the mirror view, fit the view to the sender's frame and show the
 * verification state. Two broadcast receivers are registered once in onStart and unregistered,
 * under the mReceiversRegistered guard, on back-press exit or in onDestroy.
 */
package com.cw.bytefly;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenliu.versionchecklib.callback.OnCancelListener;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.cw.bytefly.update_test.CoolOta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "ByteFly";
    /**
     * Passed to requestPermissions and compared again in onRequestPermissionsResult, so only this
     * request's answer decides whether init runs.
     */
    private static final int mRequestCode = 100;
    Button mButton;
    TextureView mICastView;
    TextView uuidText;
    TextView verText;
    /**
     * Stays null until init runs after permissions are granted, which is why onResume and
     * onDestroy test it before use.
     */
    ICastManager mICastManager;
    ImageView maininfoView;
    /**
     * Each reader tries the first path of a pair and falls back to the sdcard copy only when that
     * file does not exist; the ui.conf pair is searched before the cw_ui.conf pair.
     */
    private String UI_CONFIG_PATH_ONE = "/vendor/tvconfig/ui.conf";
    private String UI_CONFIG_PATH_TWO = "/sdcard/ui.conf";
    private String CW_UI_CONFIG_PATH_ONE = "/system/etc/cw_ui.conf";
    private String CW_UI_CONFIG_PATH_TWO = "/sdcard/cw_ui.conf";
    /**
     * Reassigned by every config lookup before use, so no value carries over from one call to the
     * next.
     */
    FileReader mfr, ufr;
    /**
     * Filled by initview. A ui background takes precedence over the bytefly.conf one, and this
     * path holds whichever was found, or stays empty when neither file names an image.
     */
    String oem_bg_path = "";
    boolean have_oem_bg = false;
    boolean have_ui_bg = false;
    /**
     * Action that handlerReceiver filters on; receiving it rebinds the manager to this activity's
     * handler.
     */
    public static final String DOG_HANDLER_RECEIVE = "action_dog_handler_receive";

    /**
     * Keeps onStart from registering the receivers twice, and keeps onBackPressed and onDestroy
     * from unregistering them twice.
     */
    private boolean mReceiversRegistered = false;
    /**
     * The whole array is requested at once whenever any one entry is missing.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Rebuilt by initPermission with the permissions not yet granted; only its size is checked.
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Makes the window fullscreen and inflates the layout. If Wi-Fi is off, it turns Wi-Fi on and
     * then blocks the UI thread for two seconds before the permission step. Views are looked up
     * later in init, which runs either directly from initPermission or from the permission
     * callback.
     */
    @Override
    protected void onCreate(Bundle saveBundle) {
        Log.d(TAG,"MainActivity onCreate====> ");

        super.onCreate(saveBundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        initPermission();
    }

    /**
     * Runs only after setContentView, because it finds views by id. The manager gets mHandler
     * before its onStart call, so events it posts can reach the activity. The version label is
     * then styled from config, the settings button is wired, the surface listener is set and the
     * update check starts.
     */
    public void init() {
        Log.d(TAG,"MainActivity init====> ");
        mICastManager = ICastManager.getInstance();
        mICastManager.setCallbackHandler(mHandler);
        mICastManager.onStart(this);
        // Must precede setSurfaceTextureListener below, since initview is where mICastView is
        // assigned.
        initview();
        mButton = findViewById(R.id.button);
        uuidText = findViewById(R.id.uuidText);
        verText = findViewById(R.id.verText);
        verText.setText("v"+getVersionName());
        Log.d(TAG, "onCreate: onCreate222");
        // An empty string means the key is absent or unreadable. The value is used as raw pixels,
        // so a config line carrying [32] gives a 32 px label.
        if (!readVersionTextSize().equals("")) {

            verText.setTextSize(TypedValue.COMPLEX_UNIT_PX,Float.parseFloat(readVersionTextSize()));

        }
        // Width and height are applied only as a pair and parsed as whole pixels; a non-numeric
        // value makes parseInt throw.
        if (!readVersionTextWidth().equals("") && !readVersionTextHeight().equals("")) {
            verText.setWidth(Integer.parseInt(readVersionTextWidth()));
            verText.setHeight(Integer.parseInt(readVersionTextHeight()));
        }
        // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for anything it does not recognise.
        if (!readVersionTextColor().equals("")) {
            verText.setTextColor(Color.parseColor(readVersionTextColor()));
        }
        // Pixel coordinates are turned into constraint biases by dividing by the screen size. For
        // example, x = 960 on a 1920-pixel-wide screen gives a horizontal bias of 0.5. Bias
        // spreads the free space around the view, so the label is not placed exactly at that
        // pixel.
        if(!readVersionTextX().equals("")&&!readVersionTextY().equals("")){
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) verText.getLayoutParams();
            float xP = Float.parseFloat( readVersionTextX())/getScreenWidth(this);
            float yP = Float.parseFloat(readVersionTextY())/getScreenHeight(this);
            layoutParams.horizontalBias=xP;
            layoutParams.verticalBias=yP;
            verText.setLayoutParams(layoutParams);
        }
        // The settings button is shown only when this system property reads exactly "true"; when
        // the property is unset, the default "false" leaves the button as the layout defines it.
        if(SystemProperties.get("sys.cw.bytefly.setting", "false").equals("true")){
            mButton.setVisibility(View.VISIBLE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG,"onClick=====>SettingActivity");
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SettingActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The manager receives a Surface only once the texture exists, and a new Surface is
        // wrapped around each texture that becomes available.
        mICastView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Log.d(TAG,"onSurfaceTextureAvailable====>setSurface=====>");
                mICastManager.setSurface(new Surface(surfaceTexture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself when the
            // view is torn down.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // The update check runs each time init runs, right after the views are set up.
        CoolOta coolOta = new CoolOta(this);
        Log.d(TAG,"coolOta checkUpdate=====>");
        coolOta.checkUpdate();
    }

    /**
     * Any single denial among the results counts as refusal. A result for another request code, or
     * an empty result array from a cancelled request, leaves the flag false, and then init runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean hasPermissionDismiss = false;//有权限没有通过
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }
        // On denial init() is never called, so mICastManager stays null and onResume skips
        // startUsbScan.
        if (hasPermissionDismiss) {
            Log.d(TAG,"hasPermissionDismiss is false");
        } else {
            //进入到首页
            Log.d(TAG,"hasPermissionDismiss is true one");
            init();
        }
    }

    /**
     * Collects the permissions that are not yet granted. If any are missing, init waits for
     * onRequestPermissionsResult; if none are missing, init runs at once.
     */
    private void initPermission() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            Log.d(TAG,"hasPermissionDismiss is true two");
            init();
        }
    }

    /**
     * The ui.conf family is searched first, and bytefly.conf is read only when it gives nothing.
     * Each reader is called a second time to store the value it found. The wire-model property
     * picks the built-in image: "ios", compared without case and also the default, selects
     * line_ios, and any other value selects line_info. A configured file path overrides both.
     */
    private void initview() {
        if (readUiBg().equals("")) {
            have_ui_bg = false;
            if (readOEMbg().equals("")) {
                have_oem_bg = false;
                oem_bg_path = "";
            } else {
                have_oem_bg = true;
                oem_bg_path = readOEMbg();
            }
        } else {
            have_ui_bg = true;
            oem_bg_path = readUiBg();
        }
        mICastView = findViewById(R.id.icast_view);
        maininfoView = findViewById(R.id.maininfo);
        if (SystemProperties.get("sys.bytefly.wire.model", "ios").equalsIgnoreCase("ios")) {
            // Both flags lead to the same file, because oem_bg_path already holds whichever path
            // was found.
            if (have_ui_bg) {
                maininfoView.setImageURI(Uri.fromFile(new File(oem_bg_path)));
            } else if (have_oem_bg) {
                maininfoView.setImageURI(Uri.fromFile(new File(oem_bg_path)));
            } else {
                maininfoView.setImageResource(R.drawable.line_ios);
            }
        } else {
            if (have_ui_bg) {
                maininfoView.setImageURI(Uri.fromFile(new File(oem_bg_path)));
            } else if (have_oem_bg) {
                maininfoView.setImageURI(Uri.fromFile(new File(oem_bg_path)));
            } else {
                maininfoView.setImageResource(R.drawable.line_info);
            }
        }
    }

    // Config entries are lines holding a key followed by its value in [brackets].
    @SuppressLint("SdCardPath")
    public String readOEMbg() {
        // Opens bytefly.conf from the system path, or from sdcard when that file does not exist.
        // The first line that contains icast_bg returns the text between its first [ and its first
        // ]. Any exception, such as a missing file or a line lacking a bracket, is swallowed, and
        // the method returns an empty string.
        try {
            String value = "";
            File configFile = new File("/system/etc/bytefly.conf");
            if (configFile.exists()) {
                mfr = new FileReader("/system/etc/bytefly.conf");
            } else {
                mfr = new FileReader("/sdcard/bytefly.conf");
            }

            BufferedReader br = new BufferedReader(mfr);
            String line;
            while ((line = br.readLine()) != null) {
                // Matching is by substring, so the key may sit anywhere on the line and the first
                // such line wins. For example, icast_bg = [/data/bg.png] yields /data/bg.png.
                if (line.contains("icast_bg")) {
                    // If ] comes before [, substring throws, and the catch turns this into the
                    // empty result.
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    Log.d("icast_bg", "icast_bg path " + value);
                    br.close();
                    return value;
                }
            }
            br.close();
            mfr.close();
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Searches ui.conf for icast_bg first, then cw_ui.conf when the first file has no match or
     * fails. Each pair prefers its system path and falls back to sdcard only when the system file
     * is absent. Every readVersionText method below repeats this two-stage search with its own
     * key.
     */
    @SuppressLint("SdCardPath")
    public String readUiBg() {
        try {
            String value = "";
            File configFile = new File(UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_bg")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    Log.d("icast_bg", "icast_bg path " + value);
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }

        // This second stage is reached after either no match or an exception in the first, so
        // cw_ui.conf can supply a key that ui.conf lacks.
        try {
            String value = "";
            File configFile = new File(CW_UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(CW_UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(CW_UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_bg")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    Log.d("icast_bg", "icast_bg path " + value);
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the icast_ver_size value, so a config line with [28] gives "28". init parses it as a
     * float pixel size.
     */
    @SuppressLint("SdCardPath")
    public String readVersionTextSize() {
        try {
            String value = "";
            File configFile = new File(UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_size")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }

        try {
            String value = "";
            File configFile = new File(CW_UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(CW_UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(CW_UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_size")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns icast_ver_color exactly as written between the brackets, for Color.parseColor in
     * init.
     */
    @SuppressLint("SdCardPath")
    public String readVersionTextColor() {
        try {
            String value = "";
            File configFile = new File(UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_color")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }

        try {
            String value = "";
            File configFile = new File(CW_UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(CW_UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(CW_UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_color")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns icast_ver_x, a pixel x position that init divides by the screen width to get a
     * horizontal bias.
     */
    @SuppressLint("SdCardPath")
    public String readVersionTextX() {
        try {
            String value = "";
            File configFile = new File(UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_x")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }

        try {
            String value = "";
            File configFile = new File(CW_UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(CW_UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(CW_UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_x")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns icast_ver_y, a pixel y position that init divides by the screen height to get a
     * vertical bias.
     */
    @SuppressLint("SdCardPath")
    public String readVersionTextY() {
        try {
            String value = "";
            File configFile = new File(UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_y")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }

        try {
            String value = "";
            File configFile = new File(CW_UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(CW_UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(CW_UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_y")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns icast_ver_w as a string; init parses it as whole pixels and uses it only when
     * icast_ver_h is also present.
     */
    @SuppressLint("SdCardPath")
    public String readVersionTextWidth() {
        try {
            String value = "";
            File configFile = new File(UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_w")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }

        try {
            String value = "";
            File configFile = new File(CW_UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(CW_UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(CW_UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_w")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns icast_ver_h, the label height in whole pixels, which init uses only together with
     * icast_ver_w.
     */
    @SuppressLint("SdCardPath")
    public String readVersionTextHeight() {
        try {
            String value = "";
            File configFile = new File(UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_h")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }

        try {
            String value = "";
            File configFile = new File(CW_UI_CONFIG_PATH_ONE);
            if (configFile.exists()) {
                ufr = new FileReader(CW_UI_CONFIG_PATH_ONE);
            } else {
                ufr = new FileReader(CW_UI_CONFIG_PATH_TWO);
            }


            BufferedReader br = new BufferedReader(ufr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("icast_ver_h")) {
                    value = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    br.close();
                    return value;
                }
            }
            br.close();
            ufr.close();
        } catch (Exception e) {
        }
        return "";
    }



    /**
     * Pixel height of the default display, used as the divisor for the label's vertical bias.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
    /**
     * Pixel width of the default display, used as the divisor for the label's horizontal bias.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"MainActivity onPause====>");
        super.onPause();
    }

    /**
     * Restarts USB scanning on every resume once init has created the manager; before permissions
     * are granted the manager is null and this step is skipped.
     */
    @Override
    protected void onResume() {
        Log.d(TAG,"MainActivity onResume====>");
        super.onResume();
        Log.d(TAG, "onResume: startUsbScan111");
        if (mICastManager != null)
            mICastManager.startUsbScan();
        Log.d(TAG, "onResume: startUsbScan222");
    }

    /**
     * msg.what codes handled by mHandler, which init passes to the manager as its callback
     * handler.
     */
    private static final int START_BYTE = 0;
    private static final int SET_MEDIA_METRICS = 1;
    private static final int STOP_BYTE = 2;
    private static final int DEVICE_REGISTER = 3;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is tied to
     * the main thread's looper and can touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public void handleMessage(Message msg) {
            int arg1 = msg.arg1;
            int arg2 = msg.arg2;
            Bundle data;
            int arg3;
            switch (msg.what) {
                // Announces the start with a broadcast, hides the idle screen's image, texts and
                // optional button, and reveals the mirror view.
                case START_BYTE:
                    sendBroadcast(new Intent(SettingActivity.DOG_EVENT_START_RECEIVE));
                    maininfoView.setVisibility(View.INVISIBLE);
                    uuidText.setVisibility(View.INVISIBLE);
                    verText.setVisibility(View.INVISIBLE);
                    if(SystemProperties.get("sys.cw.bytefly.setting", "false").equals("true")){
                        mButton.setVisibility(View.INVISIBLE);
                    }
                    mICastView.setVisibility(View.VISIBLE);
                    Log.d(TAG, "ICAST_EVENT_START_MIRROR");
                    break;
                // arg1 and arg2 carry the source width and height. The rotation in degrees travels
                // in the bundle under "arg3", because a Message has only two int fields.
                case SET_MEDIA_METRICS:
                    data = msg.getData();
                    arg3 = data.getInt("arg3");
                    Log.d(TAG,"rotation====>"+arg3);
                    setMetrics(arg1, arg2, arg3);
                    break;
                // Reverses the start case: the mirror view is hidden and the idle screen
                // reappears, including the button when the settings property is on.
                case STOP_BYTE:
                    mICastView.setVisibility(View.INVISIBLE);
                    maininfoView.setVisibility(View.VISIBLE);
                    uuidText.setVisibility(View.VISIBLE);
                    verText.setVisibility(View.VISIBLE);
                    if(SystemProperties.get("sys.cw.bytefly.setting", "false").equals("true")){
                        mButton.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "ICAST_EVENT_STOP_MIRROR");
                    break;
                // arg1 is the verification status that showUuid maps to label text.
                case DEVICE_REGISTER:
                    Log.d(TAG,"handleMessage: "+msg.arg1);
                    showUuid(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reacts to ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends, for example, when Home is
     * pressed, by calling onStop directly.
     */
    BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                Log.d(TAG, "onReceive: homeReceiver");
                onStop();

            }
        }
    };

    /**
     * Rebinds the manager singleton to mHandler and starts it with the application context, then
     * hides the mirror view. The info views are left as they are.
     */
    BroadcastReceiver handlerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DOG_HANDLER_RECEIVE.equals(intent.getAction())) {
                Log.d(TAG, "handlerReceiver onReceive: =====>");
                mICastManager = ICastManager.getInstance();
                mICastManager.setCallbackHandler(mHandler);
                mICastManager.onStart(getApplication().getApplicationContext());
                mICastView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Returns null when the package is not found, so the label would read "vnull".
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Base address for both the version query and the download link; the url field of the server
     * reply is appended to it.
     */
    private String getBaseUrl() {
        return "https://ota-server.example:8000";
    }

    /**
     * Set from the force_update field of the server reply and read when the user cancels the
     * dialog.
     */
    private boolean mForceUpdate = false;

    /**
     * Sends the package name and current version name as query parameters. The reply must be JSON
     * with force_update, url and message fields. url is appended to the base address, and message
     * becomes the dialog content.
     */
    private void checkUpdate() {
        String api = getBaseUrl() + "/appmgr?request=new&package=" + getPackageName();
        api = api + "&version=" + getVersionName();
        AllenVersionChecker.getInstance()
                .requestVersion()
                .setRequestUrl(api)
                .request(new RequestVersionListener() {
                    @Nullable
                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        String title = getString(R.string.update_title);
                        String message = getString(R.string.update_content);
                        String message_update_content_error = getString(R.string.update_content_error);
                        // Bad JSON or any missing field falls through to the null return.
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            mForceUpdate = jsonObject.getBoolean("force_update");
                            String url = jsonObject.getString("url");
                            String m = jsonObject.getString("message");
                            return UIData.create().setDownloadUrl(getBaseUrl()+ url)
                                    .setTitle(title)
                                    .setContent(m);
                        } catch (Exception e) {

                        }
                        return null;
                    }

                    @Override
                    public void onRequestVersionFailure(String message) {
                    }
                })
                .setForceRedownload(true)
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        if (mForceUpdate)//如果是强制更新就退出app
                            MainActivity.this.finish();
                    }
                }).executeMission(this);
    }

    /**
     * Registers both receivers on the first start only; later starts find the flag set and skip
     * registration.
     */
    @Override
    protected void onStart() {
        Log.d(TAG,"MainActivity onStart====>");
        super.onStart();
        if (!mReceiversRegistered) {
            //对自定义广播进行注册
            IntentFilter filter = new IntentFilter();
            filter.addAction(DOG_HANDLER_RECEIVE);
            registerReceiver(handlerReceiver, filter);
            registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            mReceiversRegistered = true;
        }
    }

    /**
     * While the mirror view is visible, Back only hides it and calls mResetUsb, so the app stays
     * open. Otherwise it stops the manager, unregisters the receivers, finishes and ends the
     * process with System.exit(0).
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG,"MainActivity onBackPressed====>");
        // A null view counts as invisible, so pressing Back before init runs takes the exit path.
        int state = mICastView == null ? View.INVISIBLE : mICastView.getVisibility();
        Log.d(TAG,"onBackPressed getVisibility====> "+state);
        if (state == View.VISIBLE) {
            Log.d(TAG, "onBackPressed: stop===>");
            mICastView.setVisibility(View.INVISIBLE);
            mICastManager.mResetUsb();
        } else {
            Log.d(TAG, "onBackPressed: finish===>");
            if (mICastManager != null)
                mICastManager.onStop();
            if (mReceiversRegistered) {
                if (handlerReceiver != null)
                    unregisterReceiver(handlerReceiver);
                if (homeReceiver != null)
                    unregisterReceiver(homeReceiver);
                mReceiversRegistered = false;
            }
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG,"MainActivity onStop====>");
        super.onStop();
    }

    /**
     * Stops the manager if init ran. Receivers are unregistered only while the flag says they are
     * registered, so a back-press exit followed by destroy does not unregister them twice.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG,"MainActivity onDestroy====>");
        super.onDestroy();
        if (mICastManager != null) {
            mICastManager.onStop();
            finish();
        }
        if (mReceiversRegistered) {
            if (handlerReceiver != null)
                unregisterReceiver(handlerReceiver);
            if (homeReceiver != null)
                unregisterReceiver(homeReceiver);
            mReceiversRegistered = false;
        }
    }

    /**
     * Fits the source frame inside the view while keeping its aspect ratio. For example, a
     * 1920x1080 view showing a 1080x1920 source at rotation 0 gives fitHeight 3413, which exceeds
     * 1080, so xw = 1080*1080/1920 = 607 and xh = 1080. The scales are then 607/1920 = 0.316 and
     * 1.0.
     */
    private void setMetrics(int width, int height, int rotation) {
        int ww = mICastView.getWidth();
        int wh = mICastView.getHeight();
        // For quarter turns the view's width and height are swapped before fitting. A 1920x1080
        // source at rotation 90 in that view gives xw 1080 and xh 607, and the scales, divided by
        // the unswapped 1920 and 1080, are both about 0.56.
        if (rotation == 90 || rotation == 270) {
            int tmp = ww;
            ww = wh;
            wh = tmp;
        }

        int xw = ww;
        int xh = wh;
        float fitHeight = height * ((float) ww / width);
        if (wh > fitHeight) {
            xh = (int) fitHeight;
        } else {
            xw = width * wh / height;
        }
        // The rotation is applied around the view's pivot, and the scale factors are relative to
        // the view's current laid-out size.
        mICastView.setRotation(rotation);
        if (mICastManager.isAndroidDevice()) {
            mICastView.setScaleX((xw + 0.0f) / mICastView.getWidth());
            mICastView.setScaleY((xh + 0.0f) / mICastView.getHeight());
        } else {
            mICastView.setScaleX((xw + 0.0f) / mICastView.getWidth());
            mICastView.setScaleY((xh + 0.0f) / mICastView.getHeight());
        }
    }
    /**
     * Status 1 shows the uuid and appends _NG to the version. Status 2 asks for an Internet
     * connection and appends _NR. Any other status clears the uuid text and restores the plain
     * version.
     */
    @SuppressLint("SetTextI18n")
    private void showUuid(int status){

        String uuid = mICastManager.getUuid();

        if (status==1){
            uuidText.setText(uuid);
            verText.setText("v"+getVersionName()+"_NG");
            Log.d(TAG,"Verify failed=======>");
            Log.d(TAG,"mac===>uuid===>"+uuid);
        }else if(status==2){
            uuidText.setText("Please connect to the Internet");
            verText.setText("v"+getVersionName()+"_NR");
            Log.d(TAG,"Verify no register=======>");
        }else {
            uuidText.setText("");
            verText.setText("v"+getVersionName());
            Log.d(TAG,"Verify success=======>");
        }
    }

    /**
     * Opens the raw resource and copies it byte for byte to the target path through copyStreamTo.
     */
    private void copyFileFromRaw(int fileRAWID, String targetPathString) {
        InputStream ins = getResources().openRawResource(fileRAWID);
        copyStreamTo(ins, targetPathString);

    }

    /**
     * Creating the FileOutputStream truncates or creates the target. A FileNotFoundException or
     * IOException is only printed, so the caller gets no signal that the copy failed.
     */
    private void copyStreamTo(InputStream ins, String targetPathString) {
        File file = new File(targetPathString);
        FileOutputStream fous;
        try {
            fous = new FileOutputStream(file);
            byte[] buffer; // buffer 字节
            int byteCount = 0; // 读取的字节数
            // The buffer is sized from available(), at least 4 KiB, which may be less than the
            // whole stream; the loop keeps reading until -1.
            buffer = new byte[Math.max(ins.available(), 4096)];
            while ((byteCount = ins.read(buffer)) != -1) {
                fous.write(buffer, 0, byteCount);
            }

            fous.flush();
            fous.close();
            ins.close();
        } catch (FileNotFoundException e) {
            e
                    .printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies nine raw resources into the app's private files directory, each under its resource
     * name.
     */
    private void copyScrBinary() {
        copyFileFromRaw(R.raw.scr42, this.getFilesDir().getPath() + "/scr42");
        copyFileFromRaw(R.raw.scr44, this.getFilesDir().getPath() + "/scr44");
        copyFileFromRaw(R.raw.scr51, this.getFilesDir().getPath() + "/scr51");
        copyFileFromRaw(R.raw.scr60, this.getFilesDir().getPath() + "/scr60");
        copyFileFromRaw(R.raw.scr70, this.getFilesDir().getPath() + "/scr70");
        copyFileFromRaw(R.raw.scr71, this.getFilesDir().getPath() + "/scr71");
        copyFileFromRaw(R.raw.scr80, this.getFilesDir().getPath() + "/scr80");
        copyFileFromRaw(R.raw.scr90, this.getFilesDir().getPath() + "/scr90");
        copyFileFromRaw(R.raw.scr100, this.getFilesDir().getPath() + "/scr100");
    }
}
