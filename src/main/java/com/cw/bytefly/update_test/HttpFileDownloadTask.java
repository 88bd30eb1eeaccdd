/*
 * Downloads one HTTP resource into a file in a given directory on its own thread. The file is
 * split into byte-range pieces run on a fixed pool when the server answers a full-range request
 * with 206, or fetched as a single piece otherwise. run() calls getDownloadFileInfo (length and
 * range support), then startWorkThread (prepare the file, plan or resume pieces, queue workers),
 * then monitor (poll once a second), then finish (clean up or save progress). Workers and the
 * controlling thread share mReceivedCount, mFileInfo and the volatile err code, and a worker error
 * or stopDownload() ends the monitoring by changing err. Progress and outcome go to an optional
 * Handler, and an unfinished download leaves a "_tp.xml" record beside the file that a later task
 * can resume from.
 */
package com.cw.bytefly.update_test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpFileDownloadTask extends Thread{
    private final String TAG = "FileDownloadTask";
    private static final int BUFF_SIZE = 1024 * 4;//4K
    /**
     * Total bytes written across all pieces; the monitor compares it with mContentLength to decide
     * when the download is done, and a ranged resume starts it at the saved received length.
     */
    private volatile long mReceivedCount;
    /**
     * Value of mReceivedCount at the previous progress report, so the difference gives bytes per
     * report interval (about one second while monitoring).
     */
    private volatile long mLastReceivedCount;
    private final Object sync = new Object();
    private final String mTempFileName;//正在下载期间，临时保存下载进度信息的文件，和下载的文件，在同一目录下
    private FileInfo mFileInfo;
    private long mContentLength;
    /**
     * One of the ERR_* codes, written by workers, stopDownload() and the controlling thread;
     * monitor() stops looping as soon as it leaves ERR_NOERR.
     */
    private volatile int err = 0;
    private final URL mUrl;
    private final String mFileName;
    private final String mVersion;
    /**
     * Set by stopDownload(); in the timeout branch of finish() it cuts short the wait for the
     * remaining workers.
     */
    private boolean requestStop = false;
    private final String mPath;
    private HttpURLConnection mConnection;
    /**
     * True only when the second probe in getDownloadFileInfo() gets a 206 answer; it selects the
     * multi-piece path in startWorkThread().
     */
    private boolean mAcceptRanges = false;
    private final int mPoolThreadNum;
    private Handler mProgressHandler;
    /**
     * 0:no err;
     * 1:connect timeout or receive timeout or SocketTimeoutException;
     * 2:file length or url is different from before,can't continue download;
     * 3:request stop by stopDownload() call;
     * 4:resource file not exist!
     * 5:unknown err!
     * 6:may can't access network!
     */
    public static final int ERR_NOERR = 0;
    public static final int ERR_CONNECT_TIMEOUT = 1;
    public static final int ERR_FILELENGTH_NOMATCH = 2;
    public static final int ERR_REQUEST_STOP = 3;
    public static final int ERR_NOT_EXISTS = 4;
    public static final int ERR_UNKNOWN = 5;
    public static final int ERR_NETWORK_ERROR = 6;

    /**
     * Message.what values sent to the progress Handler: PROGRESS_UPDATE carries ContentLength,
     * ReceivedCount, ReceivedPerSecond and Percent in its Bundle, PROGRESS_STOP_COMPLETE carries
     * "err", and the other two carry no data.
     */
    public static final int PROGRESS_UPDATE = 1;
    public static final int PROGRESS_STOP_COMPLETE = 2;
    public static final int PROGRESS_START_COMPLETE = 3;
    public static final int PROGRESS_DOWNLOAD_COMPLETE = 4;
    private ExecutorService mDownloadThreadPool;

    public HttpFileDownloadTask(URL url,String path,String fileName,String version,int threadNum){
        this.mPath = path;
        this.mUrl = url;
        this.mPoolThreadNum = threadNum;
        this.mReceivedCount = 0;
        this.mLastReceivedCount = 0;
        this.mFileName = fileName;
        this.mVersion = version;
        // Drops the last extension, e.g. "app.apk" gives "app_tp.xml", while "update" and ".cfg"
        // (dot at index 0) just get "_tp.xml" appended.
        if(this.mFileName.lastIndexOf(".") > 0){
            this.mTempFileName = this.mFileName.substring(0,this.mFileName.lastIndexOf(".")) + "_tp.xml";
        }else{
            this.mTempFileName = this.mFileName + "_tp.xml";
        }
        Log.d(TAG,"tempFileName = " + mTempFileName);
    }

    /**
     * 注册进度更新消息处理接口
     * @param progressHandler
     */
    public void setProgressHandler(Handler progressHandler){
        this.mProgressHandler = progressHandler;
    }

    @Override
    public void run(){
        startTask();
    }

    private void startTask(){
        try{
            // Resetting here means a stopDownload() made before run() began is discarded.
            err = ERR_NOERR;
            requestStop = false;
            getDownloadFileInfo();
            startWorkThread();
            monitor();
            finish();
        } catch (IOException e){
            e.printStackTrace();
            Log.e(TAG,"can't connect the network or timeout");
            err = ERR_CONNECT_TIMEOUT;
            onProgressStopComplete(err);
        }catch (Exception e){
            e.printStackTrace();
            if (err == ERR_NOERR)
                err = ERR_UNKNOWN;
            onProgressStopComplete(err);
        }
    }

    /***
     * 停止下载
     */
    public void stopDownload(){
        // Workers keep running after this; monitor() notices err within a second and finish() then
        // interrupts them with shutdownNow().
        err = ERR_REQUEST_STOP;
        requestStop = true;
    }

    private void onProgressUpdate(){
        // For example 2,500 of 10,000 bytes gives 25; multiplying before dividing keeps the
        // integer result from collapsing to zero.
        int percent = (int)(mReceivedCount*100/mContentLength);
        long contentLength = mContentLength;
        long receivedCount = mReceivedCount;
        long receivedPerSecond = mReceivedCount - mLastReceivedCount;

        if(mProgressHandler != null){
            Message msg = new Message();
            msg.what = PROGRESS_UPDATE;
            Bundle data = new Bundle();
            data.putLong("ContentLength",contentLength);
            data.putLong("ReceivedCount", receivedCount);
            data.putLong("ReceivedPerSecond",receivedPerSecond);
            data.putInt("Percent",percent);
            msg.setData(data);
            mProgressHandler.sendMessage(msg);
            Log.d(TAG,"send ProgressUpdate");
        }
        // Updated even without a Handler, so ReceivedPerSecond always covers only the time since
        // the previous call.
        mLastReceivedCount = mReceivedCount;
    }

    private void onProgressStopComplete(int err){
        if(mProgressHandler != null){
            Message msg = new Message();
            msg.what = PROGRESS_STOP_COMPLETE;
            Bundle data = new Bundle();
            data.putInt("err", err);
            msg.setData(data);
            mProgressHandler.sendMessage(msg);
            Log.d(TAG,"send ProgressStopComplete");
        }
    }

    private void onProgressStartComplete(){
        if(mProgressHandler != null){
            Message msg = new Message();
            msg.what = PROGRESS_START_COMPLETE;
            mProgressHandler.sendMessage(msg);
            Log.d(TAG,"send ProgressStartComplete");
        }
    }

    private void onProgressDownloadComplete(){
        if(mProgressHandler != null){
            Message msg = new Message();
            msg.what = PROGRESS_DOWNLOAD_COMPLETE;
            // This message is posted with a 500 ms delay, unlike the other notifications.
            mProgressHandler.sendMessageDelayed(msg,500);
            Log.d(TAG,"send ProgressDownloadComplete");
        }
    }

    private void finish() throws InterruptedException, IllegalArgumentException, IllegalStateException, IOException{
        // Sends a last progress update so the receiver sees the final count before any completion
        // or stop message.
        onProgressUpdate();
        if(err == ERR_NOERR){
            // Success path: the pool is only shut down (its workers have finished), the resume
            // record is deleted and the method returns without saving progress.
            mDownloadThreadPool.shutdown();
            String tempfilePath = mPath.endsWith("/") ? mPath+mTempFileName : mPath+"/"+mTempFileName;
            Log.d(TAG,"tempfilepath = " + tempfilePath);
            File tempFile = new File(tempfilePath);
            if(tempFile.exists()){
                tempFile.delete();
                Log.d(TAG,"finish(): delete the temp file!");
            }
            onProgressDownloadComplete();
            Log.d(TAG,"download successfull");
            return;
        }else if(err == ERR_REQUEST_STOP){
            // shutdownNow() interrupts every worker; each checks Thread.interrupted() after a read
            // and returns, and progress keeps being reported while they exit.
            mDownloadThreadPool.shutdownNow();
            //等待其它线程完成
            while(!mDownloadThreadPool.awaitTermination(1, TimeUnit.SECONDS)){
                Log.d(TAG, "monitor: progress ===== " + mReceivedCount + "/" + mContentLength);
                //通知主线程更新下载进度显示
                onProgressUpdate();
            }
        }else if(err == ERR_CONNECT_TIMEOUT){
            // On a worker error the remaining pieces may still finish, so the pool first shuts
            // down gently and progress is reported each second, unless a stop request arrives.
            mDownloadThreadPool.shutdown();
            //等待其它线程完成
            while(!mDownloadThreadPool.awaitTermination(1, TimeUnit.SECONDS)){
                if (!requestStop) {
                    Log.d(TAG, "monitor: progress ===== " + mReceivedCount + "/" + mContentLength);
                    //通知主线程更新下载进度显示
                    onProgressUpdate();
                }else{
                    break;
                }
            }
            // Whatever ended the first wait, any worker still running is interrupted here before
            // its position is saved.
            mDownloadThreadPool.shutdownNow();
            //等待其它线程完成
            while(!mDownloadThreadPool.awaitTermination(1, TimeUnit.SECONDS)){
            }
        }
        //保存当前下载进度
        String tempFilePath = mPath.endsWith("/") ? mPath+mTempFileName : mPath+"/"+mTempFileName;
        Log.d(TAG,"tempFilePath = " + tempFilePath);
        File tempFile = new File(tempFilePath);
        // The record holds each piece's current position, so a later run with the same URL, length
        // and version can continue each piece from there.
        ReGetInfoUtil.writeFileInfoXml(tempFile,mFileInfo);
        ReGetInfoUtil.changeFileAccessRight(tempFile);
        Log.d(TAG, "download task not complete, save the progress !!!");
        //通知停止
        onProgressStopComplete(err);
    }

    /***
     * 监控下载任务
     *
     */
    private void monitor(){
        onProgressStartComplete();
        // The loop ends when all bytes have arrived or err changes; an interrupt during the sleep
        // is only logged and the loop continues.
        while((mReceivedCount < mContentLength ) && (err == ERR_NOERR)){
            Log.d(TAG, "monitor: progress ===== " + mReceivedCount + "/" + mContentLength);
            try {
                Thread.sleep(1000);
                onProgressUpdate();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(err == ERR_CONNECT_TIMEOUT){
            Log.e(TAG, "monitor : ERR_CONNECT_TIMEOUT");
        }
        if(err == ERR_REQUEST_STOP){
            Log.e(TAG, "monitor: ERR_REQUEST_STOP");
        }
    }

    /**
     * 下载文件
     * @throws Exception
     */
    private void startWorkThread() throws Exception {

        // Joins mPath and the name with exactly one slash whether or not mPath ends with one.
        String filePath = mPath.endsWith("/") ? mPath+mFileName : mPath+"/"+mFileName;
        String tempFilePath = mPath.endsWith("/") ? mPath+mTempFileName : mPath+"/"+mTempFileName;
        Log.d(TAG,"tempfilepath = " + tempFilePath);
        File file = new File(filePath);
        // No target file means a fresh start; an existing file is kept only when a resume record
        // exists and its version matches, otherwise it is deleted and recreated empty.
        if(!file.exists()){
            file.createNewFile();
        }else{
            //file exist!
            File tempFile = new File(tempFilePath);
            if(tempFile.exists()){
                mFileInfo = ReGetInfoUtil.parseFileInfoXml(tempFile);
                //如果目标文件没下载完成，继续下载!
                Log.d(TAG,"target file have not download complete, so we try to continue download!");
                //如果版本号发生变化，也要重新下载
                if(mFileInfo.getVersion() != null && !mFileInfo.getVersion().equals(mVersion)){
                    mFileInfo = null;
                }
            }
            if(!tempFile.exists() || mFileInfo == null){
                //未找到记录下载信息的文件或者版本号发生改变，删除目标文件，重新下载
                file.delete();
                file.createNewFile();
                Log.d(TAG,"find the same name target file, so delete and rewrite it!!!");
            }
        }
        ReGetInfoUtil.changeFileAccessRight(file);
        // A fresh record starts with zero pieces; the branches below add them as workers are
        // queued.
        if(mFileInfo == null){
            mFileInfo = new FileInfo();
            mFileInfo.setFileLength(mContentLength);
            mFileInfo.setUrl(mUrl);
            mFileInfo.setFileName(mFileName);
            mFileInfo.setVersion(mVersion);
            mFileInfo.setReceivedLength(0);
            File tempFile = new File(tempFilePath);
            ReGetInfoUtil.changeFileAccessRight(tempFile);
        }else{
            //file exist and not the same!
            if(mFileInfo.getFileLength() != mContentLength || !mFileInfo.getUrl().equals(mUrl)){
                err = ERR_FILELENGTH_NOMATCH;
                Log.e(TAG,"FileLength or uri not the same, you can't continue download!");
                throw new Exception("ERR_FILELENGTH_NOMATCH!");
            }
        }
        //DownloadListener对象会被多个线程用到！！！
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onPerBlockDown(int readLength, int pieceId, long posNow) {
                synchronized (this){
                    mReceivedCount += readLength;
                }
                // Storing the piece's position after every block lets finish() save exactly where
                // each piece stopped.
                mFileInfo.modifyPieceState(pieceId,posNow);
                //记录当前已接收长度
                mFileInfo.setReceivedLength(mReceivedCount);
            }
            @Override
            public void onPieceComplete() {
                Log.d(TAG,"one piece complete");
            }
            @Override
            public void onErrorOccurred(int pieceId, long posNow) {
                //下载错误!
                mFileInfo.modifyPieceState(pieceId,posNow);
            }
        };
        if(mAcceptRanges){
            Log.d(TAG, "Support Ranges");
            //启动多个线程
            if(mDownloadThreadPool == null){
                mDownloadThreadPool = Executors.newFixedThreadPool(mPoolThreadNum);
            }
            if(mFileInfo.getPieceNum() == 0){
                // The +1 keeps pieces non-empty and covers the remainder: length 10 with 3 threads
                // gives pieceLength 4 and pieces [0,3], [4,7], [8,9], then startPos 12 ends the
                // loop; length 2 with 3 threads gives only two pieces, [0,0] and [1,1].
                long pieceLength = mContentLength/mPoolThreadNum + 1;
                long startPos = 0;
                long endPos = pieceLength - 1;
                int pieceId = 0;
                do{
                    endPos = (endPos > mContentLength - 1) ? (mContentLength-1) : endPos;
                    Log.d(TAG,"piece info, startpos = " + startPos + " , endpos = " + endPos);
                    DownloadFilePieceRunnable runnable = new DownloadFilePieceRunnable
                            (file, pieceId, startPos, endPos, startPos, true);
                    mFileInfo.addPiece(startPos, endPos, startPos);
                    runnable.setDownloadListener(downloadListener);
                    mDownloadThreadPool.execute(runnable);

                    startPos = startPos + pieceLength ;
                    endPos = startPos + pieceLength - 1; //这里应该是endPos的新位置，下次循环再对越界异常做处理
                    pieceId++;
                }while(startPos < mContentLength);
            }else{
                Log.d(TAG,"try to continue download ====>");
                // Resuming restores the saved byte total, and each piece continues from its
                // recorded posNow up to its end.
                mReceivedCount = mFileInfo.getReceivedLength();
                for(int pieceId = 0; pieceId < mFileInfo.getPieceNum(); pieceId++){
                    FileInfo.Piece piece = mFileInfo.getPieceById(pieceId);
                    DownloadFilePieceRunnable runnable = new DownloadFilePieceRunnable
                            (file,pieceId,piece.getStart(),piece.getEnd(),piece.getPosNow(),true);
                    runnable.setDownloadListener(downloadListener);
                    mDownloadThreadPool.execute(runnable);
                }
            }

        }else{
            Log.d(TAG,"Can't Ranges!");
            if(mDownloadThreadPool == null){
                // Without range support a single worker fetches the whole body.
                mDownloadThreadPool = Executors.newFixedThreadPool(1);
            }
            if(mFileInfo.getPieceNum() == 0){
                DownloadFilePieceRunnable runnable = new DownloadFilePieceRunnable
                        (file, 0,0, mContentLength -1, 0,false);
                mFileInfo.addPiece(0, mContentLength -1, 0);
                runnable.setDownloadListener(downloadListener);
                mDownloadThreadPool.execute(runnable);
            }else{
                Log.d(TAG,"try to continue download ====>");
                // The server cannot start mid-file, so a resume restarts the single piece from
                // byte 0 and the counter is reset to match.
                mReceivedCount = 0;
                FileInfo.Piece piece = mFileInfo.getPieceById(0);
                piece.setPosNow(0);
                DownloadFilePieceRunnable runnable = new DownloadFilePieceRunnable
                        (file, 0,0, mContentLength -1, piece.getPosNow(),false);
                runnable.setDownloadListener(downloadListener);
                mDownloadThreadPool.execute(runnable);
            }
        }
    }

    /**
     * Fetches one piece and writes it at its own offset in the shared target file. With ranges it
     * requests bytes posNow to end and accepts only 206; without, it accepts only 200. Each block
     * is reported through the listener. Any failure reports the position reached and sets err to
     * ERR_CONNECT_TIMEOUT.
     */
    private class DownloadFilePieceRunnable implements Runnable {

        private final File mFile;
        private final int mPieceId;
        private final long mStartPosition;
        private final long mEndPosition;
        private final boolean mIsRange;
        private long mPosNow;
        private DownloadListener mListener;

        public DownloadFilePieceRunnable(File file, int pieceId, long start, long end, long posNow, boolean isRange){
            this.mFile = file;
            this.mStartPosition = start;
            this.mEndPosition = end;
            this.mIsRange = isRange;
            this.mPieceId = pieceId;
            this.mPosNow = posNow;
        }

        public void setDownloadListener(DownloadListener listener){
            mListener = listener;
        }

        @Override
        public void run() {
            InputStream is = null;
            RandomAccessFile rm = null;
            HttpRequestUtil urlConnection = null;
            try {
                urlConnection = new HttpRequestUtil(mUrl);
                if(mIsRange){
                    urlConnection.addHeader("Range", "bytes="+mPosNow+"-"+mEndPosition);
                }
                int code = urlConnection.getResponseCode();
                if(code == HttpURLConnection.HTTP_PARTIAL || (code == HttpURLConnection.HTTP_OK && (!mIsRange ))){
                    is = urlConnection.getInputStream();
                    rm = new RandomAccessFile(mFile, "rw");
                    // Seeking to mPosNow lets several workers write the same file at different
                    // offsets, and lets a resumed piece continue where it stopped.
                    rm.seek(mPosNow);
                    byte[] buff = new byte[BUFF_SIZE];
                    int read;
                    while ((read = is.read(buff, 0, buff.length)) > 0) {
                        // Thread.interrupted() also clears the flag; returning here skips both the
                        // error and the completion callbacks, so err stays as stopDownload() set
                        // it, and the finally block still closes the streams.
                        if(Thread.interrupted()){
                            //停止下载
                            Log.d("WorkThread","interrupted ====>>");
                            urlConnection.disconnect();
                            return;
                        }
                        rm.write(buff, 0, read);
                        mPosNow += read;
                        afterPerBlockDown(read, mPieceId, mPosNow);
                    }
                    rm.close();
                    // A finished piece ends one past its last byte, e.g. [0,3] ends with mPosNow
                    // 4.
                    if(mPosNow <= mEndPosition){
                        // the stream ended before the piece: a network error, so the progress is saved
                        throw new IOException("piece ended at " + mPosNow);
                    }
                }else{
                    urlConnection.disconnect();
                    throw new Exception();
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                // The position reached is recorded before err changes, so the record saved by
                // finish() lets this piece resume from the same byte.
                errorOccurred(mPieceId, mPosNow);
                err = ERR_CONNECT_TIMEOUT;
                return;
            } catch (Exception e) {
                e.printStackTrace();
                errorOccurred(mPieceId, mPosNow);
                err = ERR_CONNECT_TIMEOUT;
                return;
            } finally {
                try {
                    if (is != null) is.close();
                    if (rm != null) rm.close();
                } catch (IOException ignored) {
                }
            }
            onePieceComplete();
        }

        private void afterPerBlockDown(int readLength, int pieceId, long posNow) {
            if(mListener != null){
                mListener.onPerBlockDown(readLength,pieceId,posNow);
            }
        }
        private void onePieceComplete(){
            if(mListener != null){
                mListener.onPieceComplete();
            }
        }

        private void errorOccurred(int pieceId, long posNow){
            if(mListener != null){
                mListener.onErrorOccurred(pieceId,posNow);
            }
        }
    }

    /**
     * Callbacks from the piece workers, run on the pool threads.
     */
    private interface DownloadListener{
        void onPerBlockDown(int readLength,int pieceId,long posNow);
        void onPieceComplete();
        void onErrorOccurred(int pieceId,long posNow);
    }

    /***
     * 执行文件下载准备动作，从服务器获取文件的一些信息
     * @throws Exception
     */
    private void getDownloadFileInfo() throws Exception {
        // 第一次请求
        HttpRequestUtil httpRequestUtil = new HttpRequestUtil(mUrl);
        // The first plain request must answer 200, otherwise the task stops with ERR_NOT_EXISTS.
        int responseCode = httpRequestUtil.getResponseCode();
        if(responseCode != HttpURLConnection.HTTP_OK){
            err = ERR_NOT_EXISTS;
            Log.d(TAG, "response statusCode = " + responseCode);
            throw new Exception("resource is not exist!");
        }
        // A missing or non-numeric Content-Length makes Long.parseLong throw, which startTask()
        // reports as ERR_UNKNOWN.
        mContentLength = Long.parseLong(httpRequestUtil.getHeaderField("Content-Length"));
        httpRequestUtil.disconnect();
        // 第二次请求，用来确定是否支持多线程下载，假如服务器返回的状态码为206，则服务器端支持多线程下载
        HttpRequestUtil rangeRequest = new HttpRequestUtil(mUrl);
        // Asks for the whole body as a range; a 206 answer shows the server honours Range headers.
        rangeRequest.addHeader("Range","bytes="+0+"-"+(mContentLength-1));
        if(rangeRequest.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
            this.mAcceptRanges = true;
        }
        rangeRequest.disconnect();
    }

}
