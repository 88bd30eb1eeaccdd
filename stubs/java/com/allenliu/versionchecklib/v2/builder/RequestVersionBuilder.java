/*
 * Stand-in for the version-checker library's request and download builders (not served here).
 * executeMission requests the URL on a background thread and hands the reply to the listener on
 * the main thread; UIData from the listener is shown in a dialog whose OK opens the download URL
 * with an ACTION_VIEW intent and whose Cancel calls the OnCancelListener.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.callback.OnCancelListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestVersionBuilder {
    private String requestUrl;
    private RequestVersionListener listener;
    private OnCancelListener onCancelListener;

    public RequestVersionBuilder setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public RequestVersionBuilder request(RequestVersionListener listener) {
        this.listener = listener;
        return this;
    }

    /** The download is handed to the viewer of the URL, so every download is a fresh one. */
    public RequestVersionBuilder setForceRedownload(boolean forceRedownload) {
        return this;
    }

    public RequestVersionBuilder setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public void executeMission(final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                    in.close();
                    connection.disconnect();
                    final String result = out.toString("UTF-8");
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            show(context, listener.onRequestVersionSuccess(result));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestVersionFailure(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private void show(final Context context, final UIData data) {
        if (data == null)
            return;
        new AlertDialog.Builder(context)
                .setTitle(data.title)
                .setMessage(data.content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.downloadUrl)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancelListener != null)
                            onCancelListener.onCancel();
                    }
                })
                .show();
    }
}
