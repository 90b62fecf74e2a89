/*
 * Keeps download notifications in step with the netinfo table and re-queues unfinished downloads.
 * On creation it registers a receiver for two custom broadcast actions and a content observer on
 * the net URI. It then hands rows still marked as downloading to the application's download
 * manager and refreshes notifications. Broadcasts and observed changes both pass through
 * sendMessage to a Handler built on the service's thread. The Handler runs MSG_NET as clear,
 * re-queue and refresh, and MSG_UPDATE as refresh only; MSG_MESSAGE reaches the Handler but has no
 * case there. onDestroy unregisters both listeners.
 */
package com.braveto;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.braveto.net.DatabaseColumns;
import com.braveto.net.DownloadRunnable;
import com.braveto.net.NetManager;
import com.braveto.net.NotifyManager;
import com.braveto.util.DebugFlag;

public class DownloadService extends Service {
    final static String LOG_TAG = "DownloadService";

    static final int MSG_UPDATE = 0;
    static final int MSG_NET = 1;
    static final int MSG_MESSAGE = 2;

    final static String ACTION_NET = "com.braveto.action_net";
    final static String ACTION_MESSAGE = "com.braveto.action_message";

    /**
     * The Observer to get notified when the content observed changes.
     */
    private DownloadManagerContentObserver mObserver;
    NetWorkReceiver mReceiver = new NetWorkReceiver();

    long mTime;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the service, so
     * dispatched work runs there rather than on the broadcast or observer caller.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NET:
                    onMessageNet();
                    break;
                case MSG_UPDATE:
                    updateFromProvider();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void onMessageNet() {

        // Notifications are cleared before the re-queue so the refresh that follows rebuilds them
        // from current state.
        NotifyManager.getInstance().deleteAllNotitication();

        trimDatabase();
        updateFromProvider();

    }

    private void sendMessage(int msg) {
        DebugFlag.logInfo(LOG_TAG, "sendMessage:" + msg);

        // A message is dropped when 1000 ms or less have passed since mTime; otherwise it is
        // posted with no payload.
        if (System.currentTimeMillis() - mTime > 1000) {
            mHandler.sendEmptyMessage(msg);
        }
    }

    class NetWorkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            DebugFlag.logService(LOG_TAG, "onNetReceiver");
            if (ACTION_NET.equals(intent.getAction())) {
                sendMessage(MSG_NET);

            } else if (ACTION_MESSAGE.equals(intent.getAction())) {
                sendMessage(MSG_MESSAGE);
            }
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Throwing here means the service can be run only as a started service.
        throw new UnsupportedOperationException(
                "Cannot bind to Download Manager Service");
    }

    /**
     * Initializes the service when it is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NET);
        intentFilter.addAction(ACTION_MESSAGE);
        registerReceiver(mReceiver, intentFilter);
        DebugFlag.logService(LOG_TAG, "onCreate");

        mObserver = new DownloadManagerContentObserver();
        // Passing true for descendants makes changes on item URIs such as the net URI plus "/7"
        // also trigger onChange.
        getContentResolver().registerContentObserver(
                DatabaseColumns.NetColumns.CONTENT_URI, true, mObserver);

        // Re-queuing happens before the first notification refresh, so re-queued tasks are in
        // place when notifications are rebuilt.
        trimDatabase();

        updateFromProvider();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        DebugFlag.logService(LOG_TAG, "onStart");
        updateFromProvider();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        getContentResolver().unregisterContentObserver(mObserver);
        DebugFlag.logService(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Re-queues the items still marked as downloading and trims
     * incomplete upload items
     */
    private void trimDatabase() {
        // Column 0 of each row is read as the item id used to rebuild its download task.
        Cursor cursor = NetManager.getDownloadingItems(this);

        long fielID = 0;
        DownloadRunnable task = null;
        if (null != cursor && cursor.moveToFirst()) {
            do {
                fielID = cursor.getLong(0);
                task = new DownloadRunnable(this,
                        NetManager.getDBItemInfo(fielID));
                // Each item is registered with the download manager under its own id.
                GKApplication.getInstance().getDownLoadManager()
                        .addExecuteTask(fielID, task, 0);
            } while (cursor.moveToNext());

            cursor.close();
            // Incomplete upload items are trimmed only when at least one downloading row was
            // found; an empty cursor just gets closed.
            NetManager.trimUploadUncompleteItem(this);

        } else if (null != cursor) {
            cursor.close();
        }
    }

    //更新通知状态
    private void updateFromProvider() {
        NotifyManager.getInstance().updateNotification();
    }

    /**
     * Watches the net table and triggers a notification update on change
     */
    private class DownloadManagerContentObserver extends ContentObserver {

        public DownloadManagerContentObserver() {
            // A Handler built here delivers onChange on the thread running onCreate.
            super(new Handler());
        }

        /**
         * Posts an update message when a change is observed
         */
        @Override
        public void onChange(final boolean selfChange) {
            DebugFlag.logService(LOG_TAG, "onChange");
            sendMessage(MSG_UPDATE);
        }
    }
}
