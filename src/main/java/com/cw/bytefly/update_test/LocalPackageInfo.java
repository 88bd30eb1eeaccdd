/*
 * Gathers the device model and the installed app's version and builds the update-check URL from
 * them. The constructor reads the model from a config file, replaces its spaces with underscores,
 * and reads versionCode and versionName from PackageManager, keeping 0 and "unknown" if the lookup
 * fails. getRemoteUrl() builds the URL once and caches it, taking the host from a system property.
 */
package com.cw.bytefly.update_test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cw.bytefly.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;

public class LocalPackageInfo {
    private static String TAG = "LocalPackageInfo";
    private String product ;
    private String versionName;
    private int versionCode;
    private URL mUrl;

    public LocalPackageInfo(Context context){
        product = readConfigCustomerModel();
        versionName = "unknown";
        versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(!"".equals(product)){
            product = product.replaceAll(" ","_");
        }
    }

    public int getVersionCode(){
        return versionCode;
    }

    public URL getRemoteUrl(){
        if(mUrl == null){
            try {
                // If the URL cannot be built, mUrl stays null and the next call tries again.
                mUrl = new URL(String.format("http://%s/OtaUpdater/Control?product=%s&version=%s",getRemoteHost(),product,versionName));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return mUrl;
    }

    private String getRemoteHost(){
        // Reads the host from a system property, falling back to a default host and port.
        return SystemProperties.get("sys.byteFly.remoteHost","ota.example:8083");
    }

    @SuppressLint("SdCardPath")
    public static String readConfigCustomerModel() {
        BufferedReader br = null;
        try {
            FileReader fr ;
            File config = new File("/system/etc/bytefly.conf");
            if(config.exists()){
                fr  = new FileReader("/system/etc/bytefly.conf");
            }else{
                fr = new FileReader("/sdcard/bytefly.conf");
            }
            br= new BufferedReader(fr);
            String line = "";

            while((line = br.readLine()) != null) {
                if (line.contains("customer_model")) {
                    String model = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    Log.d(TAG, "readConfigCustomerModel model " + model);
                    return model;
                }
            }
            br.close();
            fr.close();
        }catch (Exception e){
        }finally {
            try {
                if (br != null) br.close();
            } catch (Exception e) {
            }
        }
        return "";
    }


}
