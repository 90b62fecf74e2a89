/*
 * Drives the signed-in main screen and its child activities under Robolectric, with results
 * checked on the server through HttpEngine. The updates feed is filtered by member, action and
 * date. Text written in TextFileEditorActivity is saved and then matched on the server by the
 * SHA-1 of its GBK bytes. A file's discussion is reached both from the file row's popup and by
 * starting TalkActivity directly. Each test begins with Jobs.signIn, and most waits detect new
 * data by the list's adapter being replaced. Names carry System.nanoTime so repeated runs do not
 * collide on the server.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braveto.data.FileData;
import com.braveto.data.RemindData;
import com.braveto.data.UpdateFileData;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** The updates feed and its filters, the text editor's upload, discussions. */
@RunWith(RobolectricTestRunner.class)
public class FeedAndTalkJobsTest {

    /**
     * Linear scan for the entry equal to text. A missing entry fails the test with its name in the
     * message instead of returning -1, which would select a wrong row.
     */
    private static int indexOf(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no " + text + " to pick");
    }

    @Test
    public void updatesFeedFiltersByMemberActionAndDate() {
        StorageActivity main = Jobs.signIn();
        ListView pages = main.getPageTabList();
        // Clicking the first page-tab entry switches to the updates page; the getView result is
        // passed only as the clicked view.
        pages.performItemClick(pages.getAdapter().getView(0, null, pages), 0, 0);
        ExpandableListView feed = ((PullToRefreshExpandableListView) main.findViewById(R.id.pull_refresh_expandable_list))
                .getRefreshableView();
        // The feed loads asynchronously, so filtering starts only once its adapter has at least
        // one group.
        Jobs.await("the updates", () -> feed.getExpandableListAdapter() != null
                && feed.getExpandableListAdapter().getGroupCount() > 0);

        shadowOf(main).clickMenuItem(R.id.btn_filter);
        // The wait keys on the member spinner, because an older alert dialog could still be the
        // latest one right after the menu click.
        Jobs.await("the filter dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.member_spinner) != null);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        Spinner members = filter.findViewById(R.id.member_spinner), acts = filter.findViewById(R.id.action_spinner);
        members.setSelection(indexOf(members, "alice"));
        acts.setSelection(indexOf(acts, "New folder"));
        // Kept so the wait below can tell when the filtered result has replaced this adapter.
        ExpandableListAdapter all = feed.getExpandableListAdapter();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.await("alice's new folders", () -> feed.getExpandableListAdapter() != all);
        ExpandableListAdapter shown = feed.getExpandableListAdapter();
        assertTrue(shown.getGroupCount() > 0);
        for (int i = 0; i < shown.getGroupCount(); i++) {
            UpdateFileData update = (UpdateFileData) shown.getGroup(i);
            assertEquals("alice", update.getMemberName());
            // Every remaining group must be alice's and carry act 3, the value this test pairs
            // with the New folder filter.
            assertEquals(3, update.getAct());
        }

        shadowOf(main).clickMenuItem(R.id.btn_calendar);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.JANUARY is month 0, yet the label must read 2001/01/02. A day this early must
        // leave the feed empty, which the last assertion checks.
        date.updateDate(2001, Calendar.JANUARY, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView day = (TextView) main.findViewById(R.id.update_time_tv);
        Jobs.await("the feed up to that day", () -> feed.getExpandableListAdapter() != shown);
        assertEquals("2001/01/02", day.getText().toString());
        assertEquals(0, feed.getExpandableListAdapter().getGroupCount());
    }

    /** The files page: the pager's page whose title shows. */
    private static View filePage(StorageActivity main) {
        // Several pager children can be attached at once. The loop keeps the last child whose
        // storage_title is visible and returns null when there is none.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View title = pager.getChildAt(i).findViewById(R.id.storage_title);
            page = title != null && title.getVisibility() == View.VISIBLE ? pager.getChildAt(i) : page;
        }
        return page;
    }

    private static ListView fileList(StorageActivity main) {
        return ((PullToRefreshListView) filePage(main).findViewById(R.id.list)).getRefreshableView();
    }

    /** Signs in and opens "My files" from the team account's virtual root. */
    private static StorageActivity myFiles() {
        StorageActivity main = Jobs.signIn();
        ListView files = fileList(main);
        // More than one row is needed because row 1 is tapped next.
        Jobs.await("the file list", () -> files.getAdapter() != null && files.getAdapter().getCount() > 1);
        // Row 1 of the team account's root is taken as My files; the title wait below confirms it
        // instead of trusting the position.
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        TextView title = (TextView) filePage(main).findViewById(R.id.storage_title);
        Jobs.await("my files", () -> main.getString(R.string.title_special_file_myfile).equals(title.getText().toString()));
        return main;
    }

    /**
     * Runs the whole new-text flow: menu, editor content, save, name dialog and OK. Idling the
     * main looper runs the work posted by the OK click before the caller checks toasts or the
     * server. The editor is returned so a test can keep editing it.
     */
    private static TextFileEditorActivity newText(StorageActivity main, String text, String name) {
        shadowOf(main).clickMenuItem(R.id.btn_txt_add);
        TextFileEditorActivity editor = Jobs.started(TextFileEditorActivity.class);
        ((EditText) editor.findViewById(R.id.content_et)).setText(text);
        shadowOf(editor).clickMenuItem(R.id.btn_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_new_txt_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void newTextFileIsUploadedToTheShownFolder() throws Exception {
        StorageActivity main = myFiles();
        // The nanoTime suffix keeps the name unique across runs, so this save never meets the
        // name-taken refusal.
        String name = "editor#" + System.nanoTime();
        TextFileEditorActivity editor = newText(main, "Plan the trip.\n", name);
        // The name typed in the dialog gets .txt on the server, and the upload is matched by
        // content hash, not merely by existence.
        awaitOnServer(name + ".txt", "Plan the trip.\n");
        // An edit after the save is still unsaved, so the back key asks before leaving.
        ((EditText) editor.findViewById(R.id.content_et)).setText("Plan the trip and the stay.\n");
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(main.getString(R.string.title_file_havent_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    static void awaitOnServer(String fullpath, String text) throws Exception {
        // The hash covers the GBK bytes, so only an upload stored in that encoding matches; for
        // the ASCII texts used here the GBK and UTF-8 bytes are the same.
        String sha1 = Jobs.sha1(text.getBytes("GBK"));
        Jobs.await("the text on the server", () -> {
            // info can be null or carry a non-200 code while the file is not there yet; both count
            // as not yet and the wait goes on.
            FileData info = HttpEngine.getInstance().getFileInfoAysn(fullpath, HttpEngine.getInstance().getMountId(), "");
            return info != null && info.getCode() == 200 && sha1.equals(info.getFilehash());
        });
    }

    @Test
    public void editedLocalCopyIsUploadedBackToItsFolder() throws Exception {
        Jobs.signIn();
        String name = "edited" + System.nanoTime() + ".txt";
        // The test relies on the editor mapping this local path back to Documents/name when it
        // saves.
        File local = new File(Config.getLocalFilePath("Documents/" + name));
        local.getParentFile().mkdirs();
        // Written in GBK, which the editor must read back as the same text.
        Files.write(local.toPath(), "Old text.\n".getBytes("GBK"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(local));
        // Opening by ACTION_VIEW with a file URI is how another app would hand the editor a file.
        TextFileEditorActivity editor = Robolectric.buildActivity(TextFileEditorActivity.class, view).setup().get();
        EditText content = (EditText) editor.findViewById(R.id.content_et);
        assertEquals("Old text.\n", content.getText().toString());
        content.setText("New text.\n");
        shadowOf(editor).clickMenuItem(R.id.btn_save);
        awaitOnServer("Documents/" + name, "New text.\n");
    }

    @Test
    public void aNameTakenInTheFolderIsRefused() {
        StorageActivity main = myFiles();
        // notes is taken by the seeded notes.txt in My files, so the save must be refused with a
        // toast.
        newText(main, "Other milk.\n", "notes");
        assertEquals(main.getString(R.string.tip_same_file_name_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void talkOnAFileOpensItsDiscussionPage() throws Exception {
        StorageActivity main = myFiles();
        ListView files = fileList(main);
        // Skips rows that are not FileData, such as headers, until the row for notes.txt.
        int row = 0;
        while (!(files.getAdapter().getItem(row) instanceof FileData)
                || !"notes.txt".equals(((FileData) files.getAdapter().getItem(row)).getFilename())) {
            row++;
        }
        files.getAdapter().getView(row, null, files).findViewById(R.id.file_pop_windows_btn).performClick();
        // The popup is read from the application's shadow as the latest popup window shown.
        shadowOf(Jobs.app()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_talk_btn).performClick();
        FunctionExtendWebViewActivity talk = Jobs.started(FunctionExtendWebViewActivity.class);
        // The test expects the loaded page text to start with status 200 and to carry the file
        // name as its title.
        String page = Jobs.page((WebView) talk.findViewById(R.id.webview));
        assertTrue(page, page.startsWith("200 ") && page.contains("<title>notes.txt</title>"));
    }

    @Test
    public void talkScreenListsTheCommentsAndSendsOne() {
        Jobs.signIn();
        // Starts TalkActivity directly with the path, display name and mount of notes.txt on the
        // signed-in mount.
        Intent open = new Intent(Jobs.app(), TalkActivity.class).putExtra("fullpath", "notes.txt")
                .putExtra("filename", "notes.txt").putExtra("mount_id", HttpEngine.getInstance().getMountId());
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, open).setup().get();
        ExpandableListView list = ((PullToRefreshExpandableListView) talk.findViewById(R.id.pull_refresh_expandable_list))
                .getRefreshableView();
        Jobs.await("the comments", () -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter before = list.getExpandableListAdapter();
        String text = "Milk is bought " + System.nanoTime();
        EditText edit = (EditText) talk.findViewById(R.id.talk_et);
        edit.setText(text);
        talk.findViewById(R.id.talk_send_btn).performClick();
        Jobs.await("the comment listed", () -> list.getExpandableListAdapter() != before);
        ExpandableListAdapter after = list.getExpandableListAdapter();
        // The sent comment must be the last group, and the input box must be emptied after
        // sending.
        assertEquals(text, ((RemindData) after.getGroup(after.getGroupCount() - 1)).getText());
        assertEquals("", edit.getText().toString());
    }
}
