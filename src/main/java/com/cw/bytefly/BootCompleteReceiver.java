/*
 * Starts CoolWireService after boot: onReceive reacts only to the boot-completed action and hands
 * off to start_cool_wire_service.
 */
package com.cw.bytefly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cw.bytefly.service.CoolWireService;

public class BootCompleteReceiver extends BroadcastReceiver {
    final String TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive ====>");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "onreceive boot complete onReceive ====> start_cool_wire_service");
            start_cool_wire_service(context);
        }
    }

    public void start_cool_wire_service(Context context) {
        final Intent startCWIntent = new Intent(context, CoolWireService.class);
        // From API 26 a background app must use startForegroundService, and the service it starts
        // is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {

            context.startForegroundService(startCWIntent);
        } else {

            context.startService(startCWIntent);
        }

    }

}
