/*
 * Drives uploads and the transfer manager through the real screens of a signed-in app, and checks
 * the outcome on the server and in the transfer records. Each test starts from Jobs.signIn and
 * makes uniquely named files under Config.SDCARD_PATH. It queues uploads either through the upload
 * screen or directly through HttpEngine. It then polls the server with onServer and the
 * completed-transfer cursor with completed. The static helpers find a ListView by its adapter
 * type, find a row by a predicate on its item, and click that row. TransfersJobsTest's other tests
 * and other test classes can reuse these helpers because they are package-visible statics.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.braveto.adapter.FileListAdapter;
import com.braveto.data.FileData;
import com.braveto.data.LocalFileData;
import com.braveto.net.NetManager;
import com.braveto.net.NotifyManager;

/** Uploads from the phone, the transfer manager and the transfer notifications. */
@RunWith(RobolectricTestRunner.class)
public class TransfersJobsTest {

    /**
     * Covers the three ways OK can end on the upload screen. With nothing chosen it shows a tip
     * and keeps the screen open. When the confirm is cancelled, one more tip appears. With two
     * files ticked the screen closes and both files reach the server.
     */
    @Test
    public void uploadsFilesChosenOnThePhoneAfterAnEmptyChoiceAndACancel() throws IOException {
        StorageActivity main = Jobs.signIn();
        String a = localFile("upload20a").getName(), b = localFile("upload20b").getName();
        ListView files = list(main.getWindow().getDecorView(), FileListAdapter.class);
        // Opens the first entry of special file type 1 on the files page; the next wait checks
        // that its listing holds notes.txt.
        click(files, o -> ((FileData) o).getSpecialFileType() == 1);
        Jobs.await("my files listed", () -> position(files, o -> "notes.txt".equals(((FileData) o).getFilename())) > 0);

        main.onOptionsItemSelected(item(R.id.btn_file_add));
        // The fifth entry of the add menu is the one that starts FileUploadActivity, which the
        // next line expects.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        FileUploadActivity upload = Jobs.started(FileUploadActivity.class);
        ListView local = (ListView) upload.findViewById(R.id.list);
        String none = Jobs.app().getString(R.string.tip_uploadSelectedFileList_error);
        upload.onOptionsItemSelected(item(R.id.btn_ok));
        Jobs.await("the no-file tip", () -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("no dialog left", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(upload.isFinishing());
        // Running OK with nothing selected must not leave the transfer pool paused.
        assertFalse("transfers not left paused", GKApplication.getInstance().getPoolManagerStatus());

        // The count is taken before the cancelled run, so the wait below passes on exactly one new
        // tip rather than on the earlier one.
        int tips = ShadowToast.shownToastCount();
        upload.onOptionsItemSelected(item(R.id.btn_ok));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Jobs.await("the cancelled run's tip", () -> ShadowToast.shownToastCount() == tips + 1);
        // Rows are matched by file name, because each run's files carry a new nanoTime suffix.
        click(local, o -> a.equals(((LocalFileData) o).getFilename()));
        click(local, o -> b.equals(((LocalFileData) o).getFilename()));
        upload.onOptionsItemSelected(item(R.id.btn_ok));

        Jobs.await("the upload screen to close", upload::isFinishing);
        Jobs.await("both files on the server", () -> onServer(a) != null && onServer(b) != null);
    }

    @Test
    public void transferManagerPausesContinuesOpensDeletesAndClears() throws Exception {
        StorageActivity main = Jobs.signIn();
        ListView right = (ListView) main.getSlidingMenu().getSecondaryMenu().findViewById(R.id.list);
        // Row 4 of the right-hand menu opens TransManagerActivity, as the next line expects.
        right.performItemClick(null, 4, 4);
        TransManagerActivity trans = Jobs.started(TransManagerActivity.class);

        trans.onOptionsItemSelected(item(R.id.btn_pause));
        String a = localFile("trans28a").getName(), b = localFile("trans28b").getName();
        upload(a);
        upload(b);
        trans.getSupportActionBar().setSelectedNavigationItem(1);
        ListView list = (ListView) trans.findViewById(R.id.list);
        assertTrue(position(list, titled(a)) >= 0);
        Thread.sleep(1000);
        assertNull("paused", onServer(a));

        trans.onOptionsItemSelected(item(R.id.btn_continue));
        Jobs.await("both uploads", () -> onServer(a) != null && onServer(b) != null);
        Jobs.await("both finished", () -> completed(a) && completed(b));

        trans.getSupportActionBar().setSelectedNavigationItem(2);
        click(list, titled(a));
        Intent open = shadowOf(trans).getNextStartedActivity();
        // Tapping a finished upload starts an intent whose EXTRA_INTENT wraps the view intent for
        // the local file.
        assertEquals(Uri.fromFile(new File(Config.SDCARD_PATH, a)), ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // The delete button acts on its own row only, so b stays among the completed records while
        // a leaves.
        row(list, titled(a)).findViewById(R.id.download_delete).performClick();
        assertFalse(completed(a));
        assertTrue(completed(b));
        // Clear asks for confirmation, and the removal runs only after the main looper is idled.
        trans.onOptionsItemSelected(item(R.id.btn_clear));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(completed(b));
    }

    @Test
    public void uploadsNotifyTheirEndAndFailureWhoseTapLeadsToTheReload() throws Exception {
        Jobs.signIn();
        // DownloadService is only created here, not started; NotifyManager's manager is then
        // shadowed so the notifications it posts can be read.
        Robolectric.buildService(DownloadService.class, SyncAndPushJobsTest.started(DownloadService.class)).create();
        ShadowNotificationManager nm = shadowOf(NotifyManager.getInstance().mNM);

        // The second name has no file behind it on the card, which makes its upload fail.
        String done = localFile("notify29").getName(), gone = "notify29-missing-" + System.nanoTime() + ".txt";
        upload(done);
        Jobs.await("the finished notification", () -> notification(nm, Jobs.app().getString(R.string.notification_title_format_upload_finish, done)) != null);
        upload(gone);
        String failed = Jobs.app().getString(R.string.notification_title_format_upload_failed, gone);
        Jobs.await("the failed notification", () -> notification(nm, failed) != null);

        Intent tap = shadowOf(notification(nm, failed).contentIntent).getSavedIntent();
        assertEquals(TransManagerActivity.class.getName(), tap.getComponent().getClassName());
        TransManagerActivity trans = Robolectric.buildActivity(TransManagerActivity.class, tap).setup().get();
        // A fresh file is renamed to the missing name, so the reload finds a file this time.
        localFile("notify29").renameTo(new File(Config.SDCARD_PATH, gone));
        ListView uploads = (ListView) trans.findViewById(R.id.list);
        row(uploads, titled(gone)).findViewById(R.id.download_reload).performClick();
        Jobs.await("the reloaded file on the server", () -> onServer(gone) != null);
    }

    /**
     * Returns the first posted notification whose title matches exactly, or null. A notification
     * without a title compares as the text "null".
     */
    static Notification notification(ShadowNotificationManager nm, String title) {
        for (Notification n : nm.getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    static File localFile(String test) throws IOException {
        // The nanoTime suffix keeps names unique, because files under Config.SDCARD_PATH remain
        // between tests. The file holds its own name in UTF-8, so it is never empty.
        File file = new File(Config.SDCARD_PATH, test + "-" + System.nanoTime() + ".txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getName().getBytes("UTF-8"));
        }
        return file;
    }

    static void upload(String name) {
        HttpEngine.getInstance().uploadFile(HttpEngine.getInstance().getMountId(), "", Uri.fromFile(new File(Config.SDCARD_PATH, name)), 0);
    }

    /** The server's record of a file of the personal mount, null when it has none. */
    static FileData onServer(String fullpath) {
        // Any reply without code 200, or no reply at all, counts as absent. This lets callers poll
        // with a simple null check.
        FileData data = HttpEngine.getInstance().getFileInfoAysn(fullpath, HttpEngine.getInstance().getMountId(), "");
        return data != null && data.getCode() == 200 ? data : null;
    }

    static Predicate<Object> titled(String name) {
        // Only fits lists whose items are Cursors, such as the transfer manager's lists; other
        // item types fail the cast.
        return c -> name.equals(((Cursor) c).getString(NetManager.COLUMNS_TITLE));
    }

    static boolean completed(String name) {
        // Walks the cursor until a row matches. The cursor lands after the last row only when no
        // row matched, which includes an empty cursor. try-with-resources closes the cursor on
        // every path.
        try (Cursor c = NetManager.getCompleteCursor(Jobs.app())) {
            while (c.moveToNext() && !titled(name).test(c)) {
            }
            return !c.isAfterLast();
        }
    }

    static com.actionbarsherlock.view.MenuItem item(int id) {
        // onOptionsItemSelected on these screens takes an ActionBarSherlock MenuItem, so the
        // Robolectric item carrying only the id is wrapped.
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    static ListView list(View root, Class<?> adapter) {
        // Searches depth first and returns the first ListView in tree order whose adapter,
        // unwrapped from any HeaderViewListAdapter, has the given type. It returns null when none
        // matches.
        if (root instanceof ListView) {
            ListAdapter a = ((ListView) root).getAdapter();
            if (adapter.isInstance(a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a)) {
                return (ListView) root;
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = list(((ViewGroup) root).getChildAt(i), adapter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int position(ListView list, Predicate<Object> row) {
        for (int i = 0; i < list.getCount(); i++) {
            // Null items are skipped, so the predicate never sees null. The result is the list
            // position, which includes any header rows; it is -1 when nothing matches.
            if (list.getItemAtPosition(i) != null && row.test(list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The row view the list's adapter makes for the first matching item. */
    static View row(ListView list, Predicate<Object> row) {
        int i = position(list, row);
        assertTrue("no such row", i >= 0);
        // getView is called with no view to reuse, so this is a freshly made row and not the child
        // shown on screen. Buttons on it still reach the row's item through the adapter.
        return list.getAdapter().getView(i, null, list);
    }

    static void click(ListView list, Predicate<Object> match) {
        // The row is searched for twice, once for the view and once for the position, and the item
        // id is passed as 0.
        list.performItemClick(row(list, match), position(list, match), 0);
    }
}
