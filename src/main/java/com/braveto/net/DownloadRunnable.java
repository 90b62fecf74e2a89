/*
 * Downloads one item tracked in a content provider row into its local file over HTTP, and reports
 * progress, completion and failure through that row, NetManager and broadcasts. run() acquires a
 * partial wake lock and then checks the local file: a non-empty file means resume with a Range
 * request, and otherwise the download starts fresh. It then gets the URL from HttpEngine, checks
 * the response status and streams 1024-byte chunks while honoring the inherited stop and pause
 * state. Transfer failures mostly mark the item pending, while unexpected exceptions mark it as an
 * error. Equality and hashing depend only on the item id.
 */
package com.braveto.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.braveto.HttpEngine;
import com.braveto.util.DebugFlag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadRunnable extends NetRunnable {

    // 两次回调之间最小的间隔时间
    public static final long MIN_PROGRESS_TIME = 1500;
    // 进度增加的最小值
    public static final int MIN_PROGRESS_STEP = 4096;

    /**
     * Used both as the log tag and as the wake lock tag.
     */
    private static final String TAG = "NetThread";

    private Context mContext;
    private DBItemInfo mInfo;

    /**
     * info must not be null, because its toString is logged at once.
     */
    public DownloadRunnable(Context context, DBItemInfo info) {
        super();
        mContext = context;
        mInfo = info;
        DebugFlag.logNet(TAG, "mInfo is:" + info.toString());
    }

    @Override
    public void run() {
        // The notification item is registered before any check, so even the empty-file-name path
        // ends up with one.
        NotifyManager.getInstance().addNotificationItem(mInfo.mId);

        FileOutputStream out = null;
        InputStream entryStream = null;
        HttpClient httpClient = null;
 
        PowerManager pm = null;
        PowerManager.WakeLock wakeLock = null;
        // bytesNow counts every byte in the local file, including bytes already on disk when
        // resuming; bytesNotified and timeLastNotification throttle progress updates.
        long bytesNow = 0;
        long bytesNotified = 0;
        long timeLastNotification = 0;

        boolean isResume = false;

        // With no file name there is no wake lock and no request, only an error report.
        if (!TextUtils.isEmpty(mInfo.mFileName)) {
            File file = new File(mInfo.mFileName);
            byte[] buffer = new byte[1024];
            Uri uri = Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + mInfo.mId);
            try {
                pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // The wake lock keeps the CPU running during the transfer; the finally block
                // releases it on every exit from the try.
                wakeLock.acquire();

                // An existing empty file with a nonzero recorded total falls through and is
                // downloaded fresh into that file.
                if (file.exists()) {
                    long length = file.length();
                    // A non-empty file is treated as a partial download and opened in append mode,
                    // so new bytes follow the existing ones.
                    if (length > 0) {
                        isResume = true;
                        bytesNotified = bytesNow = length;
                        out = new FileOutputStream(file, true);
                    } else if (mInfo.mTotalBytes == 0) {
                        bytesNotified = bytesNow = length;
                        ContentValues values = new ContentValues();
                        values.put("current", bytesNow);
                        values.put("lastmodify", System.currentTimeMillis());
                        values.put("total", bytesNotified);
                        values.put("status", 4);
                        mContext.getContentResolver().update(uri, values, null, null);
                        notifySuccess();
                        file.createNewFile();
                        if (out != null) {
                            out.close();
                        }
                        return;
                    }
                } else {
                    // The new file stays empty and out stays null until the first write, which
                    // opens the file in append mode.
                    file.createNewFile();
                }

                HttpParams httpParams = new BasicHttpParams();
                // Connect and read timeouts are both 30 seconds, so a stalled server ends in an
                // exception from execute or read.
                int timeOutConnection = 30 * 1000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeOutConnection);
                int timeOutSocket = 30 * 1000;
                HttpConnectionParams.setSoTimeout(httpParams, timeOutSocket);
                httpClient = new DefaultHttpClient(httpParams);

                String uriStr = HttpEngine.getInstance().getDownloadFileUrl(mInfo.mUri, mInfo.mMountId,
                        mInfo.mFileVersion);
                // A null or empty URL leaves the item pending rather than in error.
                if (uriStr == null || uriStr.equals("")) {
                    notifyPending();
                    return;
                }
                HttpGet httpGet = new HttpGet(uriStr);

                if (isResume) {
                    // For example, with 5000 bytes on disk the header is "bytes=5000-", which asks
                    // only for the rest.
                    httpGet.addHeader("Range", "bytes=" + bytesNow + "-");
                }

                HttpResponse response = null;
                try {
                    // Any execute failure, such as a timeout, marks the item pending; the finally
                    // block still cleans up.
                    response = httpClient.execute(httpGet);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyPending();
                    return;
                }
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // A fresh download expects 200 and a resume expects 206. A 200 on a resume means
                // the whole file is coming, so the partial file is recreated empty and counting
                // restarts at zero with isResume false. Any other unexpected code stops the run
                // only when isStatusError accepts it; otherwise streaming goes on.
                if ((!isResume && statusCode != HttpStatus.SC_OK)
                        || (isResume && statusCode != HttpStatus.SC_PARTIAL_CONTENT)) {
                    // 重试状态，则重新下载
                    if (statusCode == HttpStatus.SC_OK) {
                        DebugFlag.logInfo(TAG, "onResponse StatusCode == 200");
                        DebugFlag.logInfo(TAG, "Server not support  StatusCode == 200");
                        if (out != null) {
                            out.close();
                            new File(mInfo.mFileName).delete();
                            new File(mInfo.mFileName).createNewFile();
                            out = new FileOutputStream(mInfo.mFileName);
                            bytesNow = 0;
                            isResume = false;
                        }
                        DebugFlag.logInfo(TAG, "entryStream Length is:" + response.getEntity().getContentLength());
                    } else {
                        if (DatabaseColumns.NetColumns.isStatusError(statusCode)) {
                            notifyPending();
                            return;
                        }
                    }
                }
                String len_str = null;
                boolean found = false;
                // A resumed response must carry Content-Length or the item goes back to pending.
                // len_str stays null for every non-resumed download, and then the final update
                // stores bytesNow as the total.
                if (isResume) {
                    // look for a Content-Length header
                    Header header = response.getFirstHeader("Accept-Ranges");
                    if (header != null) {
                        DebugFlag.logInfo(TAG, "AcceptRange header is:" + header.toString());
                    }
                    if (!found) {
                        header = response.getFirstHeader("Content-Length");
                        if (header != null) {
                            len_str = header.getValue();
                        }
                        DebugFlag.logInfo(TAG, "Context Length header is:" + header);
                    }

                    if (len_str != null) {
                        if (out == null) {
                            out = new FileOutputStream(new File(mInfo.mFileName), true);
                        }
                    } else {
                        notifyPending();
                        return;
                    }
                }

                // read
                try {
                    entryStream = response.getEntity().getContent();
                } catch (IOException e) {
                    notifyPending();
                    return;
                }
                boolean toStop = false;

                // Each pass checks the stop flag, waits on the inherited pause condition while
                // paused, then reads up to 1024 bytes. Stopping breaks out with toStop set, which
                // skips the completion update.
                while (true) {
                    int bytesIn = -1;
                    if (!isStop()) {
                        mPauseLock.lock();
                        try {
                            // An interrupt is caught outside this loop, so it ends the wait and
                            // the read goes ahead.
                            while (isPaused) {
                                mUnpaused.await();
                            }
                        } catch (InterruptedException e) {
                        } finally {
                            mPauseLock.unlock();
                        }
                        try {
                            bytesIn = entryStream.read(buffer);
                            // End of stream is the only normal way out of the loop.
                            if (bytesIn == -1) {
                                // Finished the downloading
                                break;
                            }
                            try {
                                if (out == null) {
                                    out = new FileOutputStream(mInfo.mFileName, true);
                                }
                                out.write(buffer, 0, bytesIn);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                notifyPending();
                                return;
                            }

                        } catch (IOException e) {
                            // A read failure saves the byte count reached so far with status 1 and
                            // marks the item pending.
                            ContentValues values = new ContentValues();
                            values.put("current", bytesNow);
                            values.put("status", 1);
                            mContext.getContentResolver().update(uri, values, null, null);
                            notifyPending();
                            return;
                        }
                    } else {
                        toStop = true;
                        break;
                    }
                    bytesNow += bytesIn;
                    DebugFlag.logInfo(TAG, "bytesNow is:" + bytesNow);
                    long nowTime = System.currentTimeMillis();
                    // Progress is written only when more than 4096 bytes and more than 1500 ms
                    // have passed since the last update. timeLastNotification starts at 0, so the
                    // first update waits only on bytes: with full 1024-byte reads it fires after
                    // the fifth read, because 5120 > 4096.
                    if (bytesNow - bytesNotified > MIN_PROGRESS_STEP && nowTime - timeLastNotification > MIN_PROGRESS_TIME) {
                        {
                            ContentValues values = new ContentValues();
                            values.put("current", bytesNow);
                            values.put("status", 3);
                            values.put("lastmodify", System.currentTimeMillis());
                            mContext.getContentResolver().update(uri, values, null, null);
                        }
                        bytesNotified = bytesNow;
                        timeLastNotification = nowTime;
                        notifyRunning(bytesNow, mInfo.mTotalBytes);

                    }
                    // mStatus is read on every chunk. Value 6 only sends a broadcast through
                    // notityCancel and does not leave the loop; leaving depends on isStop.
                    if (mInfo.mStatus == 6) {
                        notityCancel();
                    }
                }

                // A download that was not stopped stores the final byte count; total is
                // overwritten only when no Content-Length was read.
                if (!toStop) {
                    {
                        ContentValues values = new ContentValues();
                        values.put("current", bytesNow);
                        if (len_str == null) {
                            values.put("total", bytesNow);
                        }
                        values.put("lastmodify", System.currentTimeMillis());
                        values.put("status", 4);
                        mContext.getContentResolver().update(uri, values, null, null);
                    }
                    notifySuccess();
                }
                // Returning here still runs the finally block.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                notifyError();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (entryStream != null) {
                    try {
                        entryStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        } else {
            notifyError();
        }
    }

    /**
     * Only operation 3 gets a broadcast; for other operations this does nothing.
     */
    private void notityCancel() {
        if (mInfo.mOperation == 3) {
            Intent intent = UIConstant.createGalleryAfter(mInfo);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * bytesNow and total are unused; only operation 3 items broadcast on progress.
     */
    private void notifyRunning(long bytesNow, long total) {
        if (mInfo.mOperation == 3) {
            Intent intent = UIConstant.createGalleryAfter(mInfo);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Records success with the stored total, then picks broadcasts by operation code. Codes 1 to 4
     * also remove the notification item and code 0 keeps it. Code 3 sends both the completion and
     * the gallery intents, and any other code sends nothing.
     */
    private void notifySuccess() {

        NetManager.setItemSuccess(mContext, mInfo.mId, mInfo.mTotalBytes);

        if (mInfo.mOperation == 0) {
            Intent intent = UIConstant.createDownloadComplete(mInfo);
            mContext.sendBroadcast(intent);
        } else if (mInfo.mOperation == 1) {
            Intent intent = UIConstant.createOpenAfter(mInfo);
            NotifyManager.getInstance().deleteNotifincationItem(mInfo.mId);
            mContext.sendBroadcast(intent);
        } else if (mInfo.mOperation == 2) {
            Intent intent = UIConstant.createShareAfter(mInfo);
            mContext.sendBroadcast(intent);
            NotifyManager.getInstance().deleteNotifincationItem(mInfo.mId);
        } else if (mInfo.mOperation == 3) {
            Intent intent = UIConstant.createDownloadComplete(mInfo);
            NotifyManager.getInstance().deleteNotifincationItem(mInfo.mId);
            mContext.sendBroadcast(intent);
            Intent intent2 = UIConstant.createGalleryAfter(mInfo);
            mContext.sendBroadcast(intent2);
        } else if (mInfo.mOperation == 4) {
            Intent intent = UIConstant.createVersionViewAfter(mInfo);
            NotifyManager.getInstance().deleteNotifincationItem(mInfo.mId);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Records the error; operation 3 also gets a gallery broadcast.
     */
    void notifyError() {
        DebugFlag.logInfo(TAG, "nofityError");

        NetManager.setItemError(mContext, mInfo.mId);
        if (mInfo.mOperation == 3) {
            Intent intent = UIConstant.createGalleryAfter(mInfo);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Changes only the stored state; no broadcast is sent.
     */
    void notifyPending() {
        DebugFlag.logInfo(TAG, "nofityPending");
        NetManager.setItemPending(mContext, mInfo.mId);
    }

    @Override
    public int hashCode() {
        return (int) mInfo.mId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadRunnable && mInfo.mId == ((DownloadRunnable) o).mInfo.mId;
    }

    @Override
    long getRunnableId() {
        return mInfo.mId;
    }

}
