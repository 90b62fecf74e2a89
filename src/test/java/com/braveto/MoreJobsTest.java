/*
 * Runs whole user jobs on a signed-in app against the server: the other-login web key, favourites,
 * downloading an older file version, uploading captures, and the fragment gallery. Helpers find a
 * ListView by its adapter type under a window's decor view, and read its rows' file names, with
 * header rows prefixed "^". They tap or long press a shown row by name and pick an entry in the
 * newest list dialog. They also create files and folders on the server under HOME through addFile,
 * naming content by its SHA-1. inFolder signs in and taps down to a new folder. Each test then
 * acts through menus and dialogs and waits on toasts, started intents or the server's state. After
 * each test, tearDown deletes the saved user info.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.braveto.adapter.FavourateListAdapter;
import com.braveto.adapter.FileListAdapter;
import com.braveto.adapter.FileVersionAdapter;
import com.braveto.data.FileData;
import com.braveto.data.VersionFileData;
import com.braveto.gallery.touchview.TouchImageView;
import com.braveto.gallery.touchwedgit.GalleryViewPager;
import com.braveto.util.UtilOffline;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Other-login key, favourites, older versions, captures, fragment gallery. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /** Contents the stand-in server already holds (seed.json), so a file can be made from its hash. */
    private static final String NOTES = "Buy milk.\nCall Alice.\n", README = "Welcome to the stand-in server.\n";
    /**
     * The server path prefix for every file the tests make. Its name without the slash is also the
     * second folder inFolder taps.
     */
    private static final String HOME = "r10/";

    @After
    public void tearDown() {
        // Deletes the saved user info so the next test's sign-in does not find this test's account
        // data.
        UtilOffline.delUserInfo();
    }

    private static ListAdapter rows(ListView l) {
        // When a list has header or footer views, ListView wraps the app's adapter. This unwraps
        // it, so item types and counts come from the app's own adapter.
        return l.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) l.getAdapter()).getWrappedAdapter() : l.getAdapter();
    }

    /** The list under root whose rows that adapter type makes. */
    private static ListView list(View root, Class<?> type) {
        // Depth-first search in child order: the first list whose adapter has the given type wins,
        // and null means no such list is attached yet.
        if (root instanceof ListView && type.isInstance(rows((ListView) root))) {
            return (ListView) root;
        }
        // A view that is not a ViewGroup has no children, so the loop stops before any cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView l = list(((ViewGroup) root).getChildAt(i), type);
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    private static List<String> names(ListView l) {
        List<String> n = new ArrayList<>();
        // A null list gives an empty name list, so callers can poll before the list exists.
        for (int i = 0; l != null && i < rows(l).getCount(); i++) {
            FileData d = (FileData) rows(l).getItem(i);
            // Header rows get a "^" prefix, so the open folder's header can be told apart from a
            // plain row of the same name.
            n.add((d.isHeader() ? "^" : "") + d.getFilename());
        }
        return n;
    }

    private static List<String> names(Activity a, Class<?> type) {
        return names(list(a.getWindow().getDecorView(), type));
    }

    /** The shown row of that name; long press opens its context menu, a tap clicks it. */
    private static void row(Activity a, Class<?> type, String name, boolean longPress) {
        // Retries until a row of that name is laid out. Only views currently attached as children
        // are searched, so a row scrolled out of view is not found.
        Jobs.await("row " + name, () -> {
            ListView l = list(a.getWindow().getDecorView(), type);
            for (int i = 0; l != null && i < l.getChildCount(); i++) {
                View v = l.getChildAt(i);
                int p = l.getPositionForView(v);
                // Positions count header views too, so subtracting them gives the adapter index.
                // For example, with one header, the view at position 3 is item 2.
                int item = p - l.getHeaderViewsCount();
                if (item >= 0 && item < rows(l).getCount() && name.equals(((FileData) rows(l).getItem(item)).getFilename())) {
                    // The result of the press or click becomes the poll result, so a click nobody
                    // handled is tried again.
                    return longPress ? l.showContextMenuForChild(v) : l.performItemClick(v, p, p);
                }
            }
            return false;
        });
    }

    /** Picks the entry of that title (or the last entry) in the newest list dialog. */
    private static void pick(Activity a, Integer title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // With a null title the last entry is taken. Otherwise each entry's MenuItem title is
            // compared with the string resource, so the dialog must list menu items.
            if (title == null ? i == items.getCount() - 1 : a.getString(title).equals(String.valueOf(((android.view.MenuItem) items.getItem(i)).getTitle()))) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Makes files (with a seeded content) and folders (ending in "/") under HOME on the server. */
    private static void add(String content, String... paths) throws Exception {
        HttpEngine e = HttpEngine.getInstance();
        // Sign-in runs asynchronously, so this waits for a token before any call that needs the
        // mount id.
        Jobs.await("the sign-in", () -> e.getToken() != null);
        byte[] b = content.getBytes(StandardCharsets.UTF_8);
        for (String p : paths) {
            boolean dir = p.endsWith("/");
            // A folder is sent with an empty hash and size 0. A file is sent as the SHA-1 and byte
            // length of the given content, which the server already holds, so no bytes are
            // uploaded. Each call must return 200.
            assertEquals(200, e.addFile(e.getMountId(), HOME + p, dir ? "" : Jobs.sha1(b), dir ? 0 : b.length, null).getCode());
        }
    }

    private static FileData onServer(String path) {
        // Returns null both for a missing file and for any non-200 reply, so callers can poll
        // until the file appears.
        FileData d = HttpEngine.getInstance().getFileInfoAysn(HOME + path, HttpEngine.getInstance().getMountId(), "");
        return d != null && d.getCode() == 200 ? d : null;
    }

    /** Signs in, makes the folder (and files with NOTES in it), and opens it on the files page. */
    private static StorageActivity inFolder(String folder, String... files) throws Exception {
        StorageActivity a = Jobs.signIn();
        // Creates the folder first and then each file inside it, all with NOTES as content.
        add(NOTES, folder + "/");
        for (String f : files) {
            add(NOTES, folder + "/" + f);
        }
        // Taps down through the "my files" entry, r10 and the new folder, waiting each time for
        // the next name to be listed.
        for (String step : new String[] {a.getString(R.string.title_special_file_myfile), "r10", folder}) {
            Jobs.await(step + " listed", () -> names(a, FileListAdapter.class).contains(step));
            row(a, FileListAdapter.class, step, false);
        }
        // Inside the folder, the list's header row carries the folder's name.
        Jobs.await("inside " + folder, () -> names(a, FileListAdapter.class).contains("^" + folder));
        return a;
    }

    private static Intent chooser(String action) {
        Intent[] found = new Intent[1];
        // Drains started intents until a chooser turns up; any other intent seen along the way is
        // dropped.
        Jobs.await(action + " chooser", () -> (found[0] = shadowOf(Jobs.app()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(found[0].getAction()));
        // The chooser wraps the real intent, whose action must match the one asked for.
        Intent inner = found[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    private static OtherLoginWebViewActivity otherLoginPage() {
        // Prepares storage and the engine as Jobs.signIn does, but saves no account, so only the
        // web page can supply the sign-in.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
        return Robolectric.buildActivity(OtherLoginWebViewActivity.class).setup().get();
    }

    @Test
    public void otherLoginPageHandsItsKeyToNativeSignIn() throws Exception {
        WebView web = (WebView) otherLoginPage().findViewById(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        String key = Uri.parse(loaded).getQueryParameter("key");
        // The loaded address must be exactly URL_OTHERLOGIN_WEBSITE formatted with the key taken
        // from its own query.
        assertEquals(String.format(Config.URL_OTHERLOGIN_WEBSITE, key), loaded);
        // The page's form, sent as the WebView sends it; the server answers with the finish URL.
        HttpURLConnection form = (HttpURLConnection) new URL(loaded).openConnection();
        // Redirects are not followed, so the finish address can be read from the Location header.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("key=" + key + "&username=demo&password=demo123").getBytes(StandardCharsets.UTF_8));
        }
        String finish = form.getHeaderField("Location");
        assertTrue(finish, finish.startsWith(Config.URL_OTHERLOGIN_AUTH_FINISH_WEBSITE));
        // The page's client must take over the finish address by returning true, which starts the
        // native login screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, finish));

        LoginActivity login = Jobs.started(LoginActivity.class);
        // LoginActivity receives the web page's key as an extra, and after the login button the
        // key must end up stored in Config.
        assertEquals(key, login.getIntent().getStringExtra(OtherLoginWebViewActivity.EXTRAS_NAME_KEY));
        login.findViewById(R.id.login_btn).performClick();
        Jobs.started(StorageActivity.class);
        assertEquals(key, Config.getKey(Jobs.app()));
        assertEquals(Jobs.USER, HttpEngine.getInstance().getUserInfoData().getUsername());
    }

    @Test
    public void otherLoginErrorPageGoesBackWithoutSigningIn() {
        WebView web = (WebView) otherLoginPage().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A finish address that carries an error code must start nothing.
        client.onPageFinished(web, Config.URL_OTHERLOGIN_AUTH_FINISH_WEBSITE + "?error_code=access_denied");
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }

    @Test
    public void favouritesAreRemovedOneByOneAndCleared() throws Exception {
        StorageActivity a = inFolder("fav", "one.txt", "two.txt");
        for (String f : new String[] {"one.txt", "two.txt"}) {
            // Long press opens the row's menu and the favourite entry is picked. The toast is
            // cleared after each success so the next wait cannot match the old one.
            row(a, FileListAdapter.class, f, true);
            pick(a, R.string.cm_favourate);
            Jobs.await(f + " favourite", () -> a.getString(R.string.tip_add_favourate_success).equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
        }
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Waits until the favourites page lists both files.
        Jobs.await("favourites listed", () -> names(a, FavourateListAdapter.class).containsAll(Arrays.asList("one.txt", "two.txt")));

        // A tap on a favourite row opens a dialog whose entries include cancel-favourite.
        row(a, FavourateListAdapter.class, "one.txt", false);
        pick(a, R.string.cm_cancel_favourate);
        Jobs.await("one.txt removed", () -> a.getString(R.string.tip_delete_favourate_success).equals(ShadowToast.getTextOfLatestToast()));
        // The page is refreshed by hand, since the removal is checked on a reloaded list.
        shadowOf(a).clickMenuItem(R.id.btn_refresh);
        Jobs.await("one.txt off the page", () -> !names(a, FavourateListAdapter.class).contains("one.txt"));
        assertTrue(names(a, FavourateListAdapter.class).contains("two.txt"));

        shadowOf(a).clickMenuItem(R.id.btn_clear);
        // Clear-all asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await("favourites cleared", () -> a.getString(R.string.tip_clear_all_favourate_success).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(a).clickMenuItem(R.id.btn_refresh);
        Jobs.await("an empty page", () -> names(a, FavourateListAdapter.class).isEmpty());
    }

    @Test
    public void anOlderVersionIsDownloadedAndOpenedFromTheVersionsScreen() throws Exception {
        StorageActivity a = inFolder("versions", "v.txt");
        // Adding README at the same path gives v.txt a second version whose content differs from
        // the first.
        add(README, "versions/v.txt");
        shadowOf(a).clickMenuItem(R.id.btn_refresh);
        Jobs.await("v.txt listed", () -> names(a, FileListAdapter.class).contains("v.txt"));
        row(a, FileListAdapter.class, "v.txt", true);
        pick(a, null); // the file menu's last entry: history versions

        FileVersionActivity versions = Jobs.started(FileVersionActivity.class);
        // Waits for the versions screen's list to exist and hold two rows.
        Jobs.await("two versions", () -> list(versions.getWindow().getDecorView(), FileVersionAdapter.class) != null
                && rows(list(versions.getWindow().getDecorView(), FileVersionAdapter.class)).getCount() == 2);
        ListView l = list(versions.getWindow().getDecorView(), FileVersionAdapter.class);
        for (int i = 0; i < 2; i++) {
            // Version 1 is the first content, NOTES, so only that row's button is pressed.
            if (((VersionFileData) rows(l).getItem(i)).getVersion() == 1) {
                rows(l).getView(i, null, l).findViewById(R.id.file_version_btn_view).performClick();
            }
        }
        // The old version is saved next to the file's local path, named with "_" and its version
        // number, so v.txt version 1 becomes v_1.txt.
        File old = new File(new File(Config.getLocalFilePath(HOME + "versions/v.txt")).getParent(), "v_1.txt");
        assertEquals(Uri.fromFile(old), chooser(Intent.ACTION_VIEW).getData());
        // The saved file must hold version 1's content, not the newer README.
        assertEquals(NOTES, new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void videoAndSoundCapturesAreUploadedToTheOpenFolder() throws Exception {
        StorageActivity a = inFolder("capture");
        int[] items = {R.id.btn_video_add, R.id.btn_record_add};
        String[] actions = {MediaStore.ACTION_VIDEO_CAPTURE, MediaStore.Audio.Media.RECORD_SOUND_ACTION};
        // The camera app answers with the video's media store URI, the recorder with a file.
        SyncAndPushJobsTest.Media.start();
        // The video is registered with the media store through the Media helper. The sound
        // recording is a plain file in the external cache.
        File[] taken = {SyncAndPushJobsTest.Media.add(SyncAndPushJobsTest.Media.videos, "DCIM/clip.mp4"),
                new File(Jobs.app().getExternalCacheDir(), "memo.amr")};
        Files.write(taken[1].toPath(), "captured memo.amr".getBytes(StandardCharsets.UTF_8));
        Uri[] results = {Uri.parse("content://media/external/video/media/1"), Uri.fromFile(taken[1])};
        // For each menu item, the capture intent's action is checked and then answered with
        // RESULT_OK and that capture's URI.
        for (int i = 0; i < 2; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(actions[i], capture.intent.getAction());
            shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(results[i]));
        }
        for (File f : taken) {
            // Each capture must reach the open folder on the server under its own name, with a
            // hash equal to the SHA-1 of the local bytes.
            Jobs.await(f.getName() + " uploaded", () -> onServer("capture/" + f.getName()) != null);
            assertEquals(Jobs.sha1(Files.readAllBytes(f.toPath())), onServer("capture/" + f.getName()).getFilehash());
        }
    }

    /** The fragment gallery's start on a.png of a new folder holding a.png and b.png, neither of them on the device. */
    private static Intent galleryOfTwoImages(String folder) throws Exception {
        StorageActivity a = inFolder(folder);
        for (String n : new String[] {"a.png", "b.png"}) {
            File f = new File(Jobs.app().getExternalCacheDir(), n);
            // Writes an all-black 40 by 30 PNG and uploads it into the folder.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            HttpEngine.getInstance().uploadFile(HttpEngine.getInstance().getMountId(), HOME + folder + "/", Uri.fromFile(f), 0);
            Jobs.await(n + " on the server", () -> onServer(folder + "/" + n) != null);
            // delete returns false until the local copy exists, so this waits for the copy and
            // removes it. The gallery then has to fetch both images from the server.
            Jobs.await(n + " uploaded", () -> new File(Config.getLocalFilePath(HOME + folder + "/" + n)).delete());
        }
        // Starts the gallery on a.png in file-list mode.
        return new Intent(a, GalleryFragmentActivity.class).putExtra(GalleryFragmentActivity.EXTRA_LOCAL_FILE_PATH,
                HOME + folder + "/a.png").putExtra(GalleryFragmentActivity.EXTRA_VIEW_TYPE, GalleryFragmentActivity.VIEW_TYPE_FILELIST_FILE);
    }

    @Test
    public void leavingTheFragmentGalleryWhileItsFirstImageLoadsIsSafe() throws Exception {
        Intent start = galleryOfTwoImages("leaving");
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the image load can be held back until
        // after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(GalleryFragmentActivity.class, start).setup().pause().stop().destroy();
        // The image's load, which finds no copy on the device, ends after the user has left.
        assertFalse(loads.isEmpty());
        // The held loads run only now, followed by the main looper's pending work. The test passes
        // if none of this throws.
        loads.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fragmentGalleryPagesThroughTheFoldersImages() throws Exception {
        Intent start = galleryOfTwoImages("gallery");
        ActivityController<GalleryFragmentActivity> controller = Robolectric.buildActivity(GalleryFragmentActivity.class, start).setup();
        GalleryFragmentActivity gallery = controller.get();
        for (int page = 0; page < 2; page++) {
            // The title is a.png for page 0 and b.png for page 1; the index text is "1 of 2" or "2
            // of 2".
            String title = "ab".charAt(page) + ".png", index = (page + 1) + " of 2";
            if (page == 1) {
                ((ViewPager) gallery.findViewById(R.id.viewer)).setCurrentItem(1);
            }
            // A page counts as shown when the action bar's title and index match and the current
            // TouchImageView uses MATRIX scaling with a bitmap drawable.
            Jobs.await(title + " shown", () -> {
                View bar = gallery.getSupportActionBar().getCustomView();
                TouchImageView shown = ((GalleryViewPager) gallery.findViewById(R.id.viewer)).mCurrentView;
                return bar != null && title.equals(((TextView) bar.findViewById(R.id.gallery_title_tv)).getText().toString())
                        && index.equals(((TextView) bar.findViewById(R.id.gallery_indexer_tv)).getText().toString())
                        && shown != null && shown.getScaleType() == ImageView.ScaleType.MATRIX
                        && shown.getDrawable() instanceof BitmapDrawable;
            });
        }
        // Recreated as after a process restore: the system rebuilds the pages from their saved state.
        GalleryFragmentActivity restored = controller.recreate().get();
        // After recreation the current page must show a bitmap again.
        Jobs.await("the image shown again", () -> {
            TouchImageView shown = ((GalleryViewPager) restored.findViewById(R.id.viewer)).mCurrentView;
            return shown != null && shown.getDrawable() instanceof BitmapDrawable;
        });
    }
}
