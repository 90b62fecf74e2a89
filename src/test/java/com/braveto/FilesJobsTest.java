/*
 * Exercises the file screens under Robolectric, with results checked on the server through
 * HttpEngine. It covers browsing, sorting, paging, search, opening and sharing downloaded files,
 * folder and file edits, multi-select move, copy and delete, and the offline case. Each test seeds
 * its own folder under HOME with add, reaches it through the UI with inFolder and tap, then checks
 * both the rows via names and the server via exists. Menus, dialogs and action-mode buttons are
 * found by their shown text, so the helpers take string resource ids and compare against
 * getString.
 */
package com.braveto;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.braveto.adapter.FileItemView;
import com.braveto.adapter.FilePagerAdapter;
import com.braveto.data.FileData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse, search, open/send/delete local, new folder/rename/delete, multi-select. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

    /** The main screen's file list: the list beside the files page's title. */
    private static ListView files(StorageActivity a) {
        // The title's parent is the files page, so the list found is the one on the same page as
        // the title.
        View page = (View) pager(a).getTitleTv().getParent();
        return ((PullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView();
    }

    private static FilePagerAdapter pager(StorageActivity a) {
        return (FilePagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
    }

    private static ListAdapter rows(ListView l) {
        // A list with header views wraps its adapter, and its positions then count the headers.
        // Unwrapping gives positions that start at the first data row.
        return l.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) l.getAdapter()).getWrappedAdapter() : l.getAdapter();
    }

    /** The rows of a file list; the back row is "^" + its folder. */
    private static List<String> names(ListView l) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < rows(l).getCount(); i++) {
            FileData d = (FileData) rows(l).getItem(i);
            // Every row is cast to FileData. The back row's file name is its folder's name, hence
            // the ^ mark that tells them apart.
            n.add((d.isHeader() ? "^" : "") + d.getFilename());
        }
        return n;
    }

    /** Taps the row of that name, and waits for the row expect when it is given. */
    private static void tap(ListView l, String name, String expect) {
        // The index comes from the unwrapped rows. The header count is added for the click
        // position while the id stays i, so with one header the third row is clicked at position
        // 3.
        int i = names(l).indexOf(name);
        assertTrue(name + " in " + names(l), i >= 0);
        l.performItemClick(rows(l).getView(i, null, l), i + l.getHeaderViewsCount(), i);
        if (expect != null) {
            // Folders load asynchronously, so the wait is for the expected name to appear; null
            // only clicks, as for a selection or a file.
            Jobs.await(expect + " listed", () -> names(l).contains(expect));
        }
    }

    /**
     * Opens the shown row's context menu (long press) or its popup's "more" list, picks the entry with that title
     * (none for 0), and returns the entries offered.
     */
    private static List<String> menu(StorageActivity a, String name, int title, boolean popup) {
        // Retried until a shown child row of that name exists, skipping the back row of the same
        // name. The lambda returns whether the menu or the more list was opened.
        Jobs.await("row " + name, () -> {
            ListView l = files(a);
            for (int i = 0; i < l.getChildCount(); i++) {
                View v = l.getChildAt(i);
                if (v instanceof FileItemView && name.equals(((FileItemView) v).getFileData().getFilename())
                        && !((FileItemView) v).getFileData().isHeader()) {
                    if (!popup) {
                        return l.showContextMenuForChild(v);
                    }
                    v.findViewById(R.id.file_pop_windows_btn).performClick();
                    // The row's popup button shows a popup held by the pager adapter; its more
                    // button opens the list dialog read below.
                    return pager(a).getPopUpWindow(1).getContentView().findViewById(R.id.pop_more_btn).performClick();
                }
            }
            return false;
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            Object item = d.getListView().getAdapter().getItem(i);
            // A context menu lists MenuItems and the more list lists plain items, so both are
            // turned into their text.
            entries.add(String.valueOf(item instanceof android.view.MenuItem ? ((android.view.MenuItem) item).getTitle() : item));
        }
        // Passing 0 only reads the entries, so a test can check what is offered without picking
        // any.
        if (title != 0) {
            assertTrue(a.getString(title) + " in " + entries, entries.contains(a.getString(title)));
            shadowOf(d).clickOnItem(entries.indexOf(a.getString(title)));
        }
        return entries;
    }

    /**
     * The content of every seeded file. It is ASCII, so its character length and UTF-8 byte count
     * agree at 22 (10 + 12) for the size and hash sent to addFile.
     */
    private static final String TEXT = "Buy milk.\nCall Alice.\n";

    /** Every test works in its own folder under this one in My files. */
    private static final String HOME = "w2b/";

    /** Makes folders (path ends in "/") and files with the seeded notes.txt's content, under HOME, on the server. */
    private static void add(String... paths) throws Exception {
        HttpEngine e = HttpEngine.getInstance();
        // addFile needs the sign-in's token, so add waits for it first.
        Jobs.await("the sign-in", () -> e.getToken() != null);
        for (String p : paths) {
            boolean dir = p.endsWith("/");
            // Folders go up with an empty hash and size 0. Any call not answered with code 200
            // fails the test.
            assertEquals(200, e.addFile(e.getMountId(), HOME + p, dir ? "" : Jobs.sha1(TEXT.getBytes("UTF-8")), dir ? 0 : TEXT.length(),
                    null).getCode());
        }
    }

    private static boolean exists(String path) {
        // Any non-null reply with code 200 counts as existing; folders are checked with their
        // trailing slash.
        FileData d = HttpEngine.getInstance().getFileInfoAysn(HOME + path, HttpEngine.getInstance().getMountId(), "");
        return d != null && d.getCode() == 200;
    }

    /** Signs in, makes the paths, and opens My files, HOME and then the first path's folder. */
    private static StorageActivity inFolder(String... paths) throws Exception {
        StorageActivity a = Jobs.signIn();
        add(paths);
        // The first path's first segment is the test's folder, for example multi from
        // multi/one.txt. A path without '/' makes indexOf -1, and substring then throws.
        String folder = paths[0].substring(0, paths[0].indexOf('/'));
        // Each tap waits for a name one level down: w2b in My files, then the folder in w2b, then
        // the back row ^folder that shows the folder itself is open.
        tap(files(a), a.getString(R.string.title_special_file_myfile), "w2b");
        tap(files(a), "w2b", folder);
        tap(files(a), folder, "^" + folder);
        return a;
    }

    /** Types into the newest name dialog and presses OK. */
    private static AlertDialog typeName(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.dialog_new_folder_edit)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    static Intent chooser(String action) {
        final Intent[] found = new Intent[1];
        // getNextStartedActivity takes each started intent off the queue, so polling ends on the
        // first activity started after earlier ones were consumed.
        Jobs.await(action + " chooser", () -> (found[0] = shadowOf(Jobs.app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, found[0].getAction());
        // The actual request rides inside the chooser as EXTRA_INTENT.
        Intent inner = found[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    /** Presses the action mode's button with that title, picks the target folder in FolderActivity, and confirms. */
    private static void pickTarget(StorageActivity a, int action, String... folders) {
        press(a, action);
        // The action starts FolderActivity for a result. The test builds that activity itself from
        // the same intent and then feeds its result back to the main screen.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        FolderActivity picker = Robolectric.buildActivity(FolderActivity.class, request.intent).setup().get();
        ListView mine = (ListView) picker.findViewById(R.id.first_tab).findViewById(R.id.list);
        Jobs.await("my folders", () -> names(mine).contains("w2b"));
        for (String f : folders) {
            tap(mine, f, "^" + f);
            // For a move, confirming at the second-to-last folder, the selection's own folder,
            // must be refused with a toast because target and origin match. With w2b, multi and
            // dst, that check happens in multi. With fewer than two folders the index is negative
            // and throws.
            if (action == R.string.cm_move && f.equals(folders[folders.length - 2])) {
                picker.findViewById(R.id.folder_ok_imgbtn).performClick();
                assertEquals(a.getString(R.string.tip_target_path_is_same_with_orginpath), ShadowToast.getTextOfLatestToast());
            }
        }
        picker.findViewById(R.id.folder_ok_imgbtn).performClick();
        assertTrue(picker.isFinishing());
        // receiveResult hands the picker's result code and intent to the main screen, as
        // onActivityResult would.
        shadowOf(a).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The main screen then asks to confirm, and OK starts the move or copy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Presses the shown action mode button with that title. */
    private static void press(StorageActivity a, int title) {
        View[] button = new View[1];
        // find walks the whole decor view, so the button is matched wherever the action mode
        // places it.
        Jobs.await("button " + a.getString(title), () -> (button[0] = find(a.getWindow().getDecorView(), a.getString(title))) != null);
        assertTrue(button[0].performClick());
    }

    private static View find(View v, String text) {
        // A view matches when it is shown and its content description, or a TextView's text,
        // equals the title. The search is depth-first and checks parents before children, so the
        // first match wins.
        if (v.isShown() && (text.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void browseOpensGoesBackRefreshesSortsAndLoadsMore() throws Exception {
        StorageActivity a = Jobs.signIn();
        // Gives 503 folders: a and b in browse, then 1000 to 1500 inside b (998 + i for i from 2
        // to 502), which is 501 folders, enough to need a second page.
        String[] folders = new String[503];
        for (int i = 0; i < folders.length; i++) {
            folders[i] = i < 2 ? "browse/" + "ab".charAt(i) + "/" : "browse/b/" + (998 + i) + "/";
        }
        add(folders);
        tap(files(a), a.getString(R.string.title_special_file_myfile), "w2b");
        tap(files(a), "w2b", "browse");
        tap(files(a), "browse", "a");
        assertEquals(asList("^browse", "a", "b"), names(files(a)));

        shadowOf(a).clickMenuItem(R.id.btn_file_sort);
        // Item 1 of the sort dialog gives names descending, as the wait checks; item 0 later
        // restores ascending.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Jobs.await("names descending", () -> names(files(a)).equals(asList("^browse", "b", "a")));

        add("browse/c/");
        shadowOf(a).clickMenuItem(R.id.btn_refresh);
        // Refresh must show c, added on the server after the list was loaded, and keep the
        // descending order.
        Jobs.await("the new folder", () -> names(files(a)).equals(asList("^browse", "c", "b", "a")));

        tap(files(a), "^browse", "browse");
        // The back row leads to browse's parent, whose own back row is ^w2b.
        assertTrue(names(files(a)).contains("^w2b"));

        tap(files(a), "browse", "b");
        shadowOf(a).clickMenuItem(R.id.btn_file_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tap(files(a), "b", "1000");
        // The first page holds 500 folders, 1000 to 1499, so with the back row the list has 501
        // rows.
        assertEquals(501, names(files(a)).size());
        // The last row of the first page, at unwrapped position 500, carries the load-more button.
        rows(files(a)).getView(500, null, files(a)).findViewById(R.id.btn_list_more).performClick();
        Jobs.await("the next page", () -> names(files(a)).contains("1500"));
        // The next page adds only 1500, making 502 rows, while 1499 stays from the first page.
        assertEquals(502, names(files(a)).size());
        assertTrue(names(files(a)).contains("1499"));

        // The back key must be consumed, going up from b to browse, which is now shown ascending
        // after the sort chosen in b.
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        Jobs.await("back in browse", () -> names(files(a)).equals(asList("^browse", "a", "b", "c")));
        shadowOf(a).clickMenuItem(R.id.btn_home);
        // Home shows the team account's root with only My files and Team files.
        assertEquals(asList(a.getString(R.string.title_special_file_myfile), a.getString(R.string.title_special_file_teamfile)),
                names(files(a)));
    }

    @Test
    public void searchListsTheMatchingFilesAndWantsAWord() throws Exception {
        StorageActivity a = inFolder("search/w2b-needle.txt", "search/hay.txt");
        a.onOptionsItemSelected(a.getMenuItemSearch());
        EditText word = (EditText) a.getMenuItemSearch().getActionView().findViewById(R.id.search_key_word_et);
        // An empty search word is refused with a toast and no search runs.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(a.getString(R.string.tip_search_key_no_empty), ShadowToast.getTextOfLatestToast());

        // Upper case still finds w2b-needle.txt, so matching ignores case; hay.txt must not be
        // listed.
        word.setText("W2B-NEEDLE");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Jobs.await("the found file", () -> names(files(a)).equals(asList("w2b-needle.txt")));
        assertEquals(a.getString(R.string.tip_the_file_searched), pager(a).getTitleTv().getText().toString());
    }

    @Test
    public void openDownloadsAndOpensThenDeleteLocalAndSendDownloadsAgain() throws Exception {
        StorageActivity a = inFolder("open/w2b-open.txt");
        File local = new File(Config.getLocalFilePath(HOME + "open/w2b-open.txt"));
        // Not downloaded yet, so the tap must download the file before the viewer chooser is
        // offered.
        assertFalse(local.exists());
        tap(files(a), "w2b-open.txt", null);
        Intent view = chooser(Intent.ACTION_VIEW);
        assertEquals(Uri.fromFile(local), view.getData());
        assertEquals(TEXT, new String(Files.readAllBytes(local.toPath()), "UTF-8"));

        // The app's editor opens the downloaded text; saving it sends the edited text as a new version.
        ResolveInfo editor = a.getPackageManager().resolveActivity(view, 0);
        assertEquals(TextFileEditorActivity.class.getName(), editor.activityInfo.name);
        TextFileEditorActivity edit = Robolectric.buildActivity(TextFileEditorActivity.class, view).setup().get();
        ((EditText) edit.findViewById(R.id.content_et)).append("Pay rent.\n");
        // TransfersJobsTest.item supplies a menu item with the save id.
        edit.onOptionsItemSelected(TransfersJobsTest.item(R.id.btn_save));
        FeedAndTalkJobsTest.awaitOnServer(HOME + "open/w2b-open.txt", TEXT + "Pay rent.\n");

        // Removes only the copy on the device; the send below must download it again before
        // sharing.
        menu(a, "w2b-open.txt", R.string.cm_file_delete_local, false);
        assertFalse(local.exists());

        menu(a, "w2b-open.txt", R.string.cm_send_to_another_app, false);
        Intent send = chooser(Intent.ACTION_SEND);
        assertEquals(Uri.fromFile(local), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(local.exists());
    }

    @Test
    public void newFolderRenameAndDeleteChangeTheServer() throws Exception {
        StorageActivity a = inFolder("edit/old.txt");
        shadowOf(a).clickMenuItem(R.id.btn_dir_add);
        AlertDialog empty = typeName("");
        // An empty name is not accepted: the same dialog is still the latest one.
        assertSame(empty, ShadowDialog.getLatestDialog());

        shadowOf(a).clickMenuItem(R.id.btn_dir_add);
        typeName("made");
        Jobs.await("the new folder", () -> names(files(a)).contains("made"));
        assertTrue(exists("edit/made/"));
        shadowOf(a).clickMenuItem(R.id.btn_dir_add);
        // A second folder with the same name must bring a message containing already exists.
        typeName("made");
        Jobs.await("the name clash", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .contains("already exists"));

        menu(a, "old.txt", R.string.cm_file_rename, true);
        typeName("new.txt");
        Jobs.await("the new name", () -> names(files(a)).contains("new.txt") && !names(files(a)).contains("old.txt"));
        assertTrue(exists("edit/new.txt"));
        assertFalse(exists("edit/old.txt"));

        // A long press offers rename and delete too, for a file and for a folder.
        assertTrue(menu(a, "new.txt", R.string.cm_file_delete, false).contains(a.getString(R.string.cm_file_rename)));
        // Delete asks to confirm, and OK sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await("the file gone", () -> !names(files(a)).contains("new.txt"));
        assertFalse(exists("edit/new.txt"));
        assertTrue(menu(a, "made", R.string.cm_folder_rename, false).contains(a.getString(R.string.cm_folder_delete)));
        typeName("made2");
        Jobs.await("the folder renamed", () -> names(files(a)).contains("made2"));

        menu(a, "made2", R.string.cm_folder_delete, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await("the folder gone", () -> !names(files(a)).contains("made2"));
        assertFalse(exists("edit/made2/"));

        shadowOf(a).clickMenuItem(R.id.btn_home);
        // The back row in Team files has an empty name, so the wait is for ^ alone.
        tap(files(a), a.getString(R.string.title_special_file_teamfile), "^");
        shadowOf(a).clickMenuItem(R.id.btn_dir_add);
        typeName("w2b-team");
        Jobs.await("the new team folder", () -> names(files(a)).contains("w2b-team"));
        List<String> team = menu(a, "w2b-team", 0, false);
        // A folder in Team files must offer neither rename nor delete on a long press.
        assertFalse(team.contains(a.getString(R.string.cm_folder_rename)) || team.contains(a.getString(R.string.cm_folder_delete)));
    }

    @Test
    public void multiSelectMovesCopiesAndDeletes() throws Exception {
        StorageActivity a = inFolder("multi/one.txt", "multi/two.txt", "multi/dst/", "multi/cp/", "multi/w2b-root.txt");
        // The move menu item starts multi-select, so the taps below select rows instead of opening
        // them.
        shadowOf(a).clickMenuItem(R.id.btn_file_move);
        tap(files(a), "one.txt", null);
        tap(files(a), "two.txt", null);
        // multi is the files' own folder, so pickTarget checks the refusal there before confirming
        // in dst.
        pickTarget(a, R.string.cm_move, "w2b", "multi", "dst");
        Jobs.await("the moved files gone", () -> !names(files(a)).contains("one.txt") && !names(files(a)).contains("two.txt"));
        assertTrue(exists("multi/dst/one.txt") && exists("multi/dst/two.txt"));

        shadowOf(a).clickMenuItem(R.id.btn_file_copy);
        // Selecting the folder dst copies it with its contents, so two.txt must appear under
        // cp/dst while the original stays.
        tap(files(a), "dst", null);
        pickTarget(a, R.string.cm_copy, "w2b", "multi", "cp");
        Jobs.await("the copy", () -> exists("multi/cp/dst/two.txt"));
        assertTrue(exists("multi/dst/two.txt"));

        shadowOf(a).clickMenuItem(R.id.btn_file_delete);
        // Delete with nothing selected must show the selection error toast instead of a
        // confirmation.
        press(a, R.string.delete);
        assertEquals(a.getString(R.string.tip_fileselect_error), ShadowToast.getTextOfLatestToast());
        tap(files(a), "dst", null);
        press(a, R.string.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await("the folder gone", () -> !names(files(a)).contains("dst"));
        assertFalse(exists("multi/dst/"));

        shadowOf(a).clickMenuItem(R.id.btn_file_copy);
        tap(files(a), "w2b-root.txt", null);
        // No folders are given, so confirming at the picker's top level copies to the mount root,
        // which is checked without HOME.
        pickTarget(a, R.string.cm_copy);
        Jobs.await("the copy in the root", () -> HttpEngine.getInstance().getFileInfoAysn("w2b-root.txt",
                HttpEngine.getInstance().getMountId(), "").getCode() == 200);
    }

    @Test
    public void offlineAFolderDoesNotOpenAndTheUserIsTold() throws Exception {
        StorageActivity a = inFolder("offline/inner/");
        // With no active network reported, the tap on a folder must not load it.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(files(a), "inner", null);
        Jobs.await("the offline notice", () -> a.getString(R.string.tip_net_is_not_available).equals(ShadowToast.getTextOfLatestToast()));
        // The list must still show offline's contents rather than inner's.
        assertEquals(asList("^offline", "inner"), names(files(a)));
    }
}
