/*
 * Runs an in-app update: it reads a remote package's metadata with an HTTP HEAD request, compares
 * its version code with the local one, asks the user, downloads the package into the
 * external-storage download folder, checks its MD5 and opens the system installer. Work runs as
 * messages on WorkHandler, which sits on a background HandlerThread, while ProcessHandler takes
 * progress messages from the download task and passes completion back. The order is checkUpdate,
 * CHECK_START, CHECK_COMPLETE, notice dialog, DOWNLOAD_PROGRESS, progress dialog, DOWNLOAD_START,
 * then DOWNLOAD_COMPLETE with verification and install. The message steps share mRemote,
 * mInstallFilePath and the dialog fields.
 */
package com.cw.bytefly.update_test;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cw.bytefly.CoolWireOtaActivity;
import com.cw.bytefly.MainActivity;
import com.cw.bytefly.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class CoolOta{
    private static final String TAG = "CoolOta";

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_ERROR = 5;

    /**
     * Passed to the download task as its thread count, so the package is fetched by a single
     * thread.
     */
    private static final int DOWNLOAD_THREAD_COUNT = 1;

    /**
     * Command codes used as msg.what values for WorkHandler; COMMAND_CHECK_ERROR expects a Bundle
     * with "title" and "msg" strings.
     */
    public static final int COMMAND_NULL = 0x00;
    public static final int COMMAND_CHECK_START = 0x01;
    public static final int COMMAND_CHECK_ERROR = 0x02;
    public static final int COMMAND_CHECK_COMPLETE = 0x03;
    public static final int COMMAND_DOWNLOAD_START = 0x04;
    public static final int COMMAND_DOWNLOAD_STOP = 0x05;
    public static final int COMMAND_DOWNLOAD_COMPLETE = 0x06;
    public static final int COMMAND_DOWNLOAD_PROGRESS = 0x07;

    private final Context mContext;

    /**
     * Computed once when the class loads and ends with a separator, so a folder name can be
     * appended directly.
     */
    private static final String FLASH_ROOT = Environment.getExternalStorageDirectory() + File.separator;
    /**
     * Static, so all instances share it; it stays empty unless storage is mounted at construction,
     * and an empty value makes COMMAND_DOWNLOAD_START do nothing.
     */
    private static String mInstallFilePath = "";
    private Dialog mDownloadDialog;
    private final WorkHandler mWorkHandler;
    private final ProcessHandler mProcessHandler;
    private HttpFileDownloadTask mDownloadTask;
    /**
     * Written only by ProcessHandler from the download task's start, stop and complete messages.
     */
    private int mState;

    private final LocalPackageInfo mLocal;
    private RemotePackageInfo mRemote;
    private ProgressBar mProgressBar;
    private AlertDialog mNoticeDialog;

    private AlertDialog mProgressDialog;

    static {
        // JVM-wide default connect and read timeouts of 30000 ms, set once when the class is first
        // loaded.
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");
    }

    public CoolOta(Context ctx) {
        mState = STATE_IDLE;
        mContext = ctx;


            // Falls back to "download" when the root has neither spelling; any exception while
            // listing also leaves this default.
            String flashFolderName = "download";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                Log.d(TAG, "flash_root list");
                String[] list = new File(FLASH_ROOT).list();
                // Takes the first entry named exactly "download" or "Download", so an existing
                // folder is reused with its own casing.
                for (String f : list) {
                    if ("download".equals(f)) {
                        flashFolderName = "download";
                        break;
                    } else if ("Download".equals(f)) {
                        flashFolderName = "Download";
                        break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "123456");
            }
            // For a root holding "Download" this gives FLASH_ROOT + "Download/", with a trailing
            // separator so file names can be appended.
            mInstallFilePath = FLASH_ROOT + flashFolderName + File.separator;

            File installFilePath = new File(mInstallFilePath);
            if (!installFilePath.exists()) {
                // Creates only the last folder level; the storage root already exists.
                installFilePath.mkdir();
            }

        }

        // load local package info
        mLocal = new LocalPackageInfo(mContext);

        // create work Handler
        HandlerThread handlerThread = new HandlerThread("UpdateService : work thread");
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        handlerThread.start();
        mWorkHandler = new WorkHandler(handlerThread.getLooper());

        // create process handler
        mProcessHandler = new ProcessHandler();
    }


    /**
     * Needs only headers, so it sends HEAD; with no URL, an IO error or any non-200 reply it
     * returns and leaves mRemote unchanged, and CHECK_COMPLETE then finishes the OTA activity if
     * mRemote is still null.
     */
    private void getRemoteUpdateInfo() {
        URL url = mLocal.getRemoteUrl();
        if (null == url) {
            return;
        }

        HttpRequestUtil httpRequest = new HttpRequestUtil(url);
        int responseCode = HttpURLConnection.HTTP_NOT_FOUND;
        try {
            httpRequest.setRequestToHead();
            httpRequest.setConnectTimeout();
            httpRequest.connect();
            responseCode = httpRequest.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            httpRequest.disconnect();
            return;
        }

        if (HttpURLConnection.HTTP_OK != responseCode) {
            httpRequest.disconnect();
            return;
        }

        Map<String, List<String>> headerFields = httpRequest.getHeaderFields();
        // The headers are fetched before disconnecting, and RemotePackageInfo is built from that
        // map afterwards.
        httpRequest.disconnect();


        mRemote = new RemotePackageInfo(headerFields);
    }

    /**
     * Runs on the background looper, taking one message at a time in send order, so the check,
     * download and install steps never overlap.
     */
    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case COMMAND_CHECK_START: {
                    // get remote info
                    getRemoteUpdateInfo();
                    // Queued rather than called directly, so the comparison runs as its own
                    // message after the fetch.
                    mWorkHandler.sendEmptyMessage(COMMAND_CHECK_COMPLETE);
                }
                break;

                case COMMAND_CHECK_ERROR: {
                    Bundle data = msg.getData();
                    String title = data.getString("title");
                    String message = data.getString("msg");
                    showMessageDialog(title, message);
                }
                break;

                case COMMAND_CHECK_COMPLETE:
                    // Offers the update only for a strictly newer version code: local 5 and remote
                    // 6 opens the dialog, while remote 5 finishes the OTA activity.
                    if ((null != mRemote) && (mLocal.getVersionCode() < mRemote.getVersionCode())) {
                        showNoticeDialog();
                    } else {
                    CoolOta.this.finishTopOtaActivity(mContext);
                    }
                    break;

                case COMMAND_DOWNLOAD_START:
                    // Empty when external storage was not mounted at construction.
                    if ((null == mInstallFilePath) || mInstallFilePath.isEmpty()) {
                        break;
                    }
                    // The name comes from the remote headers; a name such as "../x.apk" that
                    // resolves outside the folder is rejected before anything is written.
                    if (!isInsideInstallFolder(mRemote.getName())) {
                        Log.d(TAG, "invalid package name: " + mRemote.getName());
                        break;
                    }
                    mDownloadTask = new HttpFileDownloadTask(mLocal.getRemoteUrl(),
                            mInstallFilePath,
                            mRemote.getName(),
                            mRemote.getVersion(),
                            DOWNLOAD_THREAD_COUNT);
                    // The task reports PROGRESS_* messages to ProcessHandler, which drives the
                    // progress bar and the completion step.
                    mDownloadTask.setProgressHandler(mProcessHandler);
                    mDownloadTask.start();
                    break;

                case COMMAND_DOWNLOAD_STOP: {
                    if (null != mDownloadTask)
                        mDownloadTask.stopDownload();
                }
                break;

                case COMMAND_DOWNLOAD_COMPLETE:
                    if (null != mProgressDialog) {
                        mProgressDialog.dismiss();
                    }
                    if (null != mNoticeDialog) {
                        mNoticeDialog.dismiss();
                    }

                    // The hash is recomputed over the downloaded file and compared
                    // case-sensitively; md5Hex yields lowercase hex, and its null result on a read
                    // failure leads to the error dialog.
                    String md5 = DigestUtils.md5Hex(new File(mInstallFilePath + mRemote.getName()));
                    Log.d(TAG, "MD5====>: " + md5);
                    if ((mRemote.getMd5() != null) && (md5 != null) && (mRemote.getMd5().equals(md5))) {
                        installApk();
                    } else {
                        showMessageDialog("Error", "Installation package verification failed!");
                    }
                    break;
                case COMMAND_DOWNLOAD_PROGRESS:
                    showProgressDialog();
                    break;
            }
        }
    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs
     * CoolOta.
     */
    private class ProcessHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // message codes sent by HttpFileDownloadTask
            switch (msg.what) {
                case HttpFileDownloadTask.PROGRESS_UPDATE: {
                    Bundle data = msg.getData();
                    int percent = data.getInt("Percent");
                    Log.d(TAG, "percent = " + percent);
                    // mProgressBar is assigned in showProgressDialog before the download is
                    // started.
                    mProgressBar.setProgress(percent);
                }
                break;

                case HttpFileDownloadTask.PROGRESS_STOP_COMPLETE:
                    mState = STATE_STOPPED;
                    break;

                case HttpFileDownloadTask.PROGRESS_START_COMPLETE:
                    mState = STATE_STARTED;
                    break;

                // Returns to idle and hands verification and install back to the work thread.
                case HttpFileDownloadTask.PROGRESS_DOWNLOAD_COMPLETE:
                    mState = STATE_IDLE;
                    mWorkHandler.sendEmptyMessage(COMMAND_DOWNLOAD_COMPLETE);
                    break;

                default:
                    break;
            }

        }
    }


    /**
     * Returns at once; the check and any dialogs follow asynchronously on the work thread.
     */
    public void checkUpdate()
    {
        mWorkHandler.sendEmptyMessage(COMMAND_CHECK_START);
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog()
    {
        mNoticeDialog=new UpdateAlertDialog(mContext);
        mNoticeDialog.show();

        // The custom layout is set after show(), and the buttons below are looked up in that
        // layout.
        mNoticeDialog.getWindow().setContentView(R.layout.updatealertdialog_layout);
        final Button ok=mNoticeDialog.getWindow().findViewById(R.id.ok);
        final Button cancel=mNoticeDialog.getWindow().findViewById(R.id.cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoticeDialog.dismiss();
                // Opens the progress dialog, which in turn starts the download.
                mWorkHandler.sendEmptyMessage(CoolOta.COMMAND_DOWNLOAD_PROGRESS);
                Log.d("UPdate","Update start=====>");

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoticeDialog.dismiss();
                CoolOta.this.finishTopOtaActivity(mContext);
                Log.d("cancel","Cancel close=====>");
            }
        });
    }

    /**
     * Starts the download only after the progress bar is assigned, so progress messages find a bar
     * to update; its cancel button stops the download and finishes the OTA activity.
     */
    private void showProgressDialog() {

        mProgressDialog = new UpdateAlertDialogProgress(mContext);
        mProgressDialog.show();
        mProgressDialog.getWindow().setContentView(R.layout.softupdate_progress);
        Button cancel=mProgressDialog.getWindow().findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.dismiss();
                mWorkHandler.sendEmptyMessage(COMMAND_DOWNLOAD_STOP);
                finishTopOtaActivity(mContext);
            }
        });

        mProgressBar = mProgressDialog.getWindow().findViewById(R.id.update_progress);
        mWorkHandler.sendEmptyMessage(COMMAND_DOWNLOAD_START);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
     * stops a sibling such as "Download2" from passing as inside "Download", and a name resolving
     * to the folder itself also fails.
     */
    private static boolean isInsideInstallFolder(String name) {
        if ((null == name) || name.isEmpty()) {
            return false;
        }
        try {
            String base = new File(mInstallFilePath).getCanonicalPath();
            String target = new File(mInstallFilePath, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a plain dialog whose only button dismisses it.
     */
    private void showMessageDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 安装apk文件
     */
    private void installApk()
    {
        try
        {
            // Rechecked here because installApk builds its File from the same remote name.
            if (!isInsideInstallFolder(mRemote.getName()))
            {
                System.out.println("UpdateManager: invalid file name!!!!!");
                return;
            }
            File apkfile = new File(mInstallFilePath, mRemote.getName());
            if (!apkfile.exists())
            {
                System.out.println("UpdateManager: file not exist!!!!!");
                return;
            }
            System.out.println("bytefly finish app before update");
            // Finishes MainActivity or CoolWireOtaActivity, whichever is on top, before the
            // installer starts.
            finishTopActivity(mContext);
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Above API 23 the APK is shared as a content URI with read permission granted; the
            // authority string must match the FileProvider declared for the app. Older versions
            // use a plain file URI.
            if (Build.VERSION.SDK_INT > 23) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(mContext, "com.cw.bytefly.fileProvider", apkfile);
                i.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(i);
        }
        catch (Exception e)
        {
            // Any failure, such as a FileProvider path error, is only printed, and no installer is
            // opened.
            e.printStackTrace();
        }

    }




    /**
     *
     * @param context 判断栈顶activity是不是MainActivity或CoolWireOtaActivity，
     *                如果是则在安装apk前将其退出
     */
    public void finishTopActivity(final Context context) {
        // Looks only at the top activity of the most recent task and casts mContext, not the
        // parameter, so mContext must be that activity instance.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            String className = topActivity.getClassName();
            Log.d(TAG, "finishTopActivity===>" + className);
            if (className.equals(MainActivity.class.getName())) {
                Log.d(TAG, "mContext====> is MainActivity");
                MainActivity ac = (MainActivity)mContext;
                ac.finish();
            } else if (className.equals(CoolWireOtaActivity.class.getName())) {
                Log.d(TAG, "mContext====> is CoolOtaActivity ");
                CoolWireOtaActivity ac = (CoolWireOtaActivity)mContext;
                ac.finish();
            }
        }
    }
    /**
     * Like finishTopActivity, except that only CoolWireOtaActivity is finished; a MainActivity on
     * top is only logged and stays open.
     */
    public void finishTopOtaActivity(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            String className = topActivity.getClassName();
            Log.d(TAG, "finishTopOtaActivity===>" + className);
            if (className.equals(MainActivity.class.getName())) {
                Log.d(TAG, "mContext====> is MainActivity");
            } else if (className.equals(CoolWireOtaActivity.class.getName())) {
                Log.d(TAG, "mContext====> is CoolOtaActivity ");
                CoolWireOtaActivity ac = (CoolWireOtaActivity)mContext;
                ac.finish();
            }
        }
    }
}
