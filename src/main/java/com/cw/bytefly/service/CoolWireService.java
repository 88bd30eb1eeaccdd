/*
 * Started service that turns Wi-Fi on, waits for a connected network, then checks a server for a
 * newer app package, starting CoolWireOtaActivity when the remote version code is higher. onCreate
 * goes foreground on Android O and later, then calls initNetwork. initNetwork either runs the
 * check at once or registers mNetworkReceiver through waitForNetwork. mWaitingForNetwork tracks
 * that registration so the receiver and onDestroy unregister it at most once. The check runs on a
 * new thread: LocalPackageInfo supplies the URL and local version, and getRemoteUpdateInfo builds
 * RemotePackageInfo from the response headers.
 */
package com.cw.bytefly.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.cw.bytefly.CoolWireOtaActivity;
import com.cw.bytefly.R;
import com.cw.bytefly.update_test.HttpRequestUtil;
import com.cw.bytefly.update_test.LocalPackageInfo;
import com.cw.bytefly.update_test.RemotePackageInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class CoolWireService extends Service {
	/**
	 * Returning null means clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private static final String TAG = "CoolWireService";

	private LocalPackageInfo mLocalPackageInfo;
	private RemotePackageInfo mRemotePackageInfo;
	/**
	 * True exactly while mNetworkReceiver is registered; unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean mWaitingForNetwork = false;

	// Wi-Fi that was just turned on connects later: the check runs once a network is connected.
	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo activeInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (activeInfo != null && activeInfo.isConnected()) {
				// Unregistering first stops later connectivity broadcasts from starting further
				// update checks.
				unregisterReceiver(this);
				mWaitingForNetwork = false;
				init_CoolWireOtaActivity();
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// NotificationChannel and this Notification.Builder constructor need API 26; on older
		// releases the service runs with no notification and not in the foreground.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
	        String id ="1";
	        String name = "123";
	        NotificationChannel nc = new NotificationChannel(id,name,NotificationManager.IMPORTANCE_LOW);
              NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(nc);
            Notification notification = new Notification.Builder(this,id)
                    .setContentTitle("CoolWireService start")
                    .setContentText("CoolWireMarsByte start")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.logo))
                    .setAutoCancel(true)
                    .build();
            // Uses the same id 1 as startForeground, so both refer to one notification.
            notificationManager.notify(1,notification);
            //以前台服务方式运行
			this.startForeground(1, notification);
		}
		Log.d(TAG, "CoolWireService====>");
		initNetwork();
	}

	@SuppressLint("WifiManagerLeak")
	private void initNetwork() {
		Log.d(TAG, "initNetwork ====>");		
			//wifi未打开时先打开wifi
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		final ConnectivityManager mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // With no connectivity manager, neither the check nor the wait happens for this service
	    // instance.
	    if(	mConnMgr==null){
	    	Log.d(TAG, "CoolWireService mConnMgr is null====>");
	    	return;
	    }
		NetworkInfo activeInfo = mConnMgr.getActiveNetworkInfo();
		// A null active network means no default network yet, handled like a disconnected one.
		if (activeInfo != null) {
			Log.d(TAG, "CoolWireService activeInfo is not null====>");
			if (activeInfo.isConnected()) {
				Log.d(TAG, "CoolWireService network is connected====>");
				init_CoolWireOtaActivity();
			} else {
				Log.d(TAG, "CoolWireService network is not connected====>");
				waitForNetwork();
			}
		} else {
			Log.d(TAG, "CoolWireService activeInfo is null====>");
			waitForNetwork();
		}
	}

	private void waitForNetwork() {
		mWaitingForNetwork = true;
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private void init_CoolWireOtaActivity() {
		Log.d(TAG, "init_CoolWireOtaActivity ====> ");
			// 在子线程中获取远程升级信息，有新版本时启动CoolWireOtaActivity
			new Thread(new Runnable() {
				@Override
				public void run() {
					mLocalPackageInfo = new LocalPackageInfo(getApplicationContext());
					getRemoteUpdateInfo();
					// Stays null when the URL is null, the request fails or the response code is
					// not 200.
					if (mRemotePackageInfo != null) {
						Log.d(TAG, "old version ====>"+mLocalPackageInfo.getVersionCode()+"  new version ====>"+mRemotePackageInfo.getVersionCode());
						// Strict comparison: local 5 against remote 5 starts nothing, while 5
						// against 6 opens the OTA screen.
						if (mLocalPackageInfo.getVersionCode() < mRemotePackageInfo.getVersionCode()) {
								Log.d(TAG, "has new version ====> ");
								Intent intent  = new Intent();
								intent.setClass(getApplicationContext(), CoolWireOtaActivity.class);
								// Starting an activity from a service context requires
								// FLAG_ACTIVITY_NEW_TASK.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
						}
						else {
							Log.d(TAG, "no new version ====> ");
						}
					} else {
						Log.d(TAG, "mRemotePackageInfo is null ====>");
					}
				}
			}).start();
	}

	private void getRemoteUpdateInfo() {
		URL url = mLocalPackageInfo.getRemoteUrl();
		if (url == null)
			return;
		HttpRequestUtil httpRequest = new HttpRequestUtil(url);
		int responseCode;
		try {
			httpRequest.setRequestToHead();
			httpRequest.setConnectTimeout();
			httpRequest.connect();
			responseCode = httpRequest.getResponseCode();
		} catch (IOException e1) {
			e1.printStackTrace();
			// The connection is closed on every exit path, including errors.
			httpRequest.disconnect();
			return;
		}
		if (responseCode != HttpURLConnection.HTTP_OK) {
			httpRequest.disconnect();
			return;
		}
		// Headers are read before disconnecting, and RemotePackageInfo is built only from them.
		Map<String, List<String>> header = httpRequest.getHeaderFields();
		httpRequest.disconnect();
		mRemotePackageInfo = new RemotePackageInfo(header);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy===>");
		// Unregisters only if still waiting, since the receiver may already have removed itself.
		if (mWaitingForNetwork) {
			unregisterReceiver(mNetworkReceiver);
			mWaitingForNetwork = false;
		}
		super.onDestroy();
	}
}
