/*
 * Runs an OTA update check once storage permissions and a network are in place. onCreate shows the
 * layout and calls initPermission. If read and write external storage are already granted,
 * initPermission goes straight to initNetwork; otherwise it requests them and the flow continues
 * in onRequestPermissionsResult. initNetwork switches Wi-Fi on if needed and, when an active
 * connected network exists, creates a CoolOta on this activity and calls checkUpdate.
 */
package com.cw.bytefly;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;

import com.cw.bytefly.update_test.CoolOta;

import java.util.ArrayList;
import java.util.List;

public class CoolWireOtaActivity extends Activity {

    private final static String TAG = "CoolWireOtaActivity";
    private static boolean mSendBroadcast = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int mRequestCode = 100;

    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Permissions that initPermission finds missing; it is cleared on each call and only its size
     * is used.
     */
    List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cool_ota);

        initPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;
        // Results for another request code leave the flag false, as does an empty grantResults
        // array, so both of these cases reach initNetwork.
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; ++i) {
                // A single denied permission blocks the network step.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }
        //如果有权限没有被允许
        if (hasPermissionDismiss) {
            Log.d(TAG, "CoolWireOtaActivity hasPermissionDismiss is false");
        } else {
            Log.d(TAG, "CoolWireOtaActivity hasPermissionDismiss is true one");
            /*执行网络操作...*/
            initNetwork();
        }
    }

    private void initPermission() {
        mPermissionList.clear();
        //判断哪些权限未授予
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        /**
         * 判断是否为空
         */
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // Asks for both entries of permissions, not only the missing ones; the answer arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            Log.d(TAG, "CoolWireOtaActivity hasPermissionDismiss is true two");
        /*说明权限都已经通过，可以做你想做的事情去*/
            initNetwork();
        }
    }

    private void initNetwork() {

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The connectivity check below runs at once without waiting, so it sees only whatever
        // network is already active at that moment.
        if (!wifi.isWifiEnabled()) {
            wifi.setWifiEnabled(true);
        }

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null)
            return;
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // With no active network nothing is logged and no update check runs.
        if (null != activeNetwork) {
            if (activeNetwork.isConnected()) {
                Log.d(TAG, "CoolOtaActivity network is connected====>");

                CoolOta coolOta = new CoolOta(CoolWireOtaActivity.this);
                Log.d(TAG, "CoolOtaActivity coolOta checkUpdate=====>");

                coolOta.checkUpdate();

            } else {
                Log.d(TAG, "CoolOtaActivity network is not connected====>");
            }
        }
    }

    /**
     * Back finishes the activity directly.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "MainActivity onBackPressed====>");

        finish();
    }
}
