/*
 * Checks automatic media sync and push messages on a signed-in app. `Media` is registered under
 * the "media" authority and answers the app's media queries from two static file lists that the
 * test fills. The sync test turns sync on through the settings screens, then creates SyncService
 * and waits for the photo on the server and for the sync notification. The push tests broadcast
 * the push service's bind and message intents and run the main looper before checking
 * notifications, saved state and the connection. `started` and `tap` consume the started-service
 * queue and click preferences by list position.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.baidu.android.pushservice.PushManager;
import com.braveto.baidu.push.PushMessageReceiver;
import com.braveto.net.NotifyManager;

/** Automatic media sync with its settings, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndPushJobsTest {

    /** The phone's media store: the files of the test, listed by the columns asked for. */
    public static class Media extends ContentProvider {
        /**
         * Static so the test and the provider instance share them; `start` empties them for each
         * test.
         */
        static final List<File> images = new ArrayList<>(), videos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each file becomes one row with only the requested columns: `_id` is the 1-based list
            // position, `_data` the path, `_display_name` the name, `_size` the length, and any
            // other column gets the modified time in seconds. For example, the second image gets
            // `_id` 2.
            MatrixCursor c = new MatrixCursor(projection);
            // A URI path with neither "/images/" nor "/video/" gives an empty cursor.
            List<File> files = uri.getPath().contains("/images/") ? images : uri.getPath().contains("/video/") ? videos : new ArrayList<>();
            for (File f : files) {
                MatrixCursor.RowBuilder row = c.newRow();
                for (String column : projection) {
                    row.add(column.equals("_id") ? files.indexOf(f) + 1 : column.equals("_data") ? f.getPath()
                            : column.equals("_display_name") ? f.getName() : column.equals("_size") ? f.length()
                            : f.lastModified() / 1000);
                }
            }
            return c;
        }

        static void start() {
            images.clear();
            videos.clear();
            // Registers this class under the "media" authority that media store URIs use, so the
            // app's queries reach it.
            Robolectric.setupContentProvider(Media.class, "media");
        }

        /** Writes a file under the SD card and lists it in the store. */
        static File add(List<File> list, String path) throws IOException {
            // Every "." becomes "-<nanoTime>.", so "DCIM/sync30.jpg" becomes "DCIM/sync30-<n>.jpg"
            // and no two tests share a file name.
            File f = new File(Config.SDCARD_PATH, path.replace(".", "-" + System.nanoTime() + "."));
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                // The file holds its own name, so each file is non-empty and distinct.
                out.write(f.getName().getBytes("UTF-8"));
            }
            list.add(f);
            return f;
        }

        /** Opens the listed file of a .../media/<_id> URI. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any path without "/images/" is looked up among the videos; the last segment is the
            // 1-based `_id`, so subtracting 1 gives the list index, and a non-number throws
            // NumberFormatException.
            List<File> files = uri.getPath().contains("/images/") ? images : videos;
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void autoSyncUploadsThePhotosOfTheSyncFolder() throws Exception {
        Media.start();
        File photo = Media.add(Media.images, "DCIM/sync30.jpg");
        StorageActivity main = Jobs.signIn();
        // Started with the main screen; it is also where the app first builds NotifyManager (not thread-safe).
        Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create();
        ListView right = (ListView) main.getSlidingMenu().getSecondaryMenu().findViewById(R.id.list);
        // Position 2 of the secondary menu opens settings, where the sync entry leads to the sync
        // screen.
        right.performItemClick(null, 2, 2);
        tap(Jobs.started(SettingActivity.class), "setting.opensync");

        SettingSyncActivity sync = Jobs.started(SettingSyncActivity.class);
        tap(sync, "setting_sync_image_key");
        tap(sync, "setting_sync_sync_key");
        // Chooses the first item of the dialog the sync switch opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The service is created only after the sync settings are saved.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started(SyncService.class)).create();
        try {
            // The server path is "DCIM/" plus the generated file name.
            String fullpath = "DCIM/" + photo.getName();
            Jobs.await("the photo on the server", () -> TransfersJobsTest.onServer(fullpath) != null);
            ShadowNotificationManager nm = shadowOf(NotifyManager.getInstance().mNM);
            Jobs.await("the sync notification", () -> nm.getNotification((int) NotifyManager.SYNC_NOTIFICATION_ID) != null);
        } finally {
            // Destroyed in `finally` so the service does not outlive a failing test.
            service.destroy();
        }
    }

    @Test
    public void pushBindsTheDeviceAndNotifiesMessagesForThisMember() {
        Jobs.signIn();
        // Sign-in must already have started push work.
        assertTrue("push work started after sign-in", PushManager.isConnected(Jobs.app()));
        // Error code 0 with a user id stands for a successful bind; the test then waits for the
        // flag in the "config" preferences.
        bind(0, "{\"response_params\":{\"user_id\":\"push31\"}}");
        Jobs.await("the bind with the server",
                () -> Jobs.app().getSharedPreferences("config", 0).getBoolean("push_bind_state", false));

        // Clears earlier notifications, so only the messages below can produce the one checked.
        NotifyManager.getInstance().mNM.cancelAll();
        ShadowNotificationManager nm = shadowOf(NotifyManager.getInstance().mNM);
        message("{\"member_id\":2,\"message\":\"for alice\"}");
        // A message for member 2 must not be shown; one for member 1 is shown with its text.
        assertNull(nm.getNotification((int) NotifyManager.MESSAGE_NOTIFICATION_ID));
        message("{\"member_id\":1,\"message\":\"hello 31\"}");
        Notification n = nm.getNotification((int) NotifyManager.MESSAGE_NOTIFICATION_ID);
        assertEquals("hello 31", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved message count must be 2 after these two messages.
        assertEquals(2, Config.getPushMessageCount(Jobs.app()));
    }

    @Test
    public void failedPushBindIsRetriedLater() {
        PushManager.stopWork(Jobs.app());
        // A bind answer with a nonzero error code and empty content must leave push disconnected.
        bind(30607, "");
        assertFalse(PushManager.isConnected(Jobs.app()));
        // Advancing the main looper by `PushMessageReceiver.TIMEINTERVAL` runs the delayed retry
        // that binds again.
        ShadowLooper.idleMainLooper(PushMessageReceiver.TIMEINTERVAL, TimeUnit.MILLISECONDS);
        assertTrue("bound again", PushManager.isConnected(Jobs.app()));
    }

    /** The push service's answer to the app's bind request. */
    private static void bind(int code, String content) {
        Jobs.app().sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE")
                .putExtra("method", "method_bind").putExtra("error_msg", code).putExtra("content", content.getBytes()));
        ShadowLooper.idleMainLooper();
    }

    private static void message(String json) {
        Jobs.app().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", json));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Consumes the started-service queue up to the first match and drops earlier services, so each
     * call sees only services started after the previous match; throws when none is found.
     */
    static Intent started(Class<?> service) {
        Intent next;
        while ((next = shadowOf(Jobs.app()).getNextStartedService()) != null) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    /**
     * Clicks the row holding this exact preference and idles the main looper; unlike the settings
     * test's helper it stops at the first match and fails on a missing key.
     */
    private static void tap(PreferenceActivity screen, String key) {
        Preference pref = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
