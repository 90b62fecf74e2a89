/*
 * Checks that the adapters' lists on several screens fill with server data. These include the
 * favourites, contacts, groups and recycle-bin pages of StorageActivity, a group's members and a
 * member's related shares, file versions, the local file picker and the image gallery. Each test
 * starts from a freshly signed-in main screen, acts through the app's own methods or by tapping
 * rows, and polls with Jobs.await. The static helpers find every ListView in a view tree by
 * adapter type, unwrapping header adapters. They read the visible texts of rows made fresh by the
 * adapter, or scroll a matching row into view and click it. The field main is set before each test
 * and read by the page and file helpers.
 */
package com.braveto.adapter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.FileUploadActivity;
import com.braveto.FileVersionActivity;
import com.braveto.GalleryUrlActivity;
import com.braveto.HttpEngine;
import com.braveto.Jobs;
import com.braveto.MemberActivity;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.data.FileData;
import com.braveto.gallery.touchview.TouchImageView;
import com.braveto.gallery.touchwedgit.GalleryViewPager;
import com.braveto.util.UtilOffline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The pages and dialogs whose lists these adapters fill, with data from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Set by signIn before each test; showPage and fileOnFilesPage work on it.
     */
    private StorageActivity main;

    @Before
    public void signIn() {
        // Config.SDCARD_PATH outlives a test, and so does the user info cached there: without it the
        // app signs in before the main screen asks for its pages.
        UtilOffline.delUserInfo();
        main = Jobs.signIn();
    }

    @Test
    public void favouritesPageShowsAFileFavouritedFromTheFilesPage() {
        // Favouriting goes through the main screen with the FileData found on the files page, and
        // the success toast confirms it.
        main.showFavourateOperation(fileOnFilesPage("notes.txt"));
        Jobs.await("favourite added", () -> main.getString(R.string.tip_add_favourate_success)
                .equals(ShadowToast.getTextOfLatestToast()));

        // Pager page 2 is the favourites page, 3 is contacts and groups, and 4 is the recycle bin.
        showPage(2);
        Jobs.await("favourites rows", () -> texts(main.getWindow().getDecorView(), FavourateListAdapter.class)
                .contains("notes.txt"));
    }

    @Test
    public void contactsPageShowsTeamMembersAndGroups() {
        showPage(3);
        Jobs.await("contact rows", () -> texts(main.getWindow().getDecorView(), ContactListAdapter.class)
                .contains("alice"));
        Jobs.await("group rows", () -> texts(main.getWindow().getDecorView(), GroupListAdapter.class)
                .contains("Design"));
    }

    /** Opens the Design group's members from the groups tab and asks for alice's related shares. */
    private MemberActivity askForAlicesRelatedShares() {
        showPage(3);
        Jobs.await("group rows", () -> texts(main.getWindow().getDecorView(), GroupListAdapter.class)
                .contains("Design"));
        tap(main.getWindow().getDecorView(), GroupListAdapter.class, "Design");
        MemberActivity members = Jobs.started(MemberActivity.class);
        Jobs.await("member rows", () -> texts(members.getWindow().getDecorView(), MemberListAdapter.class)
                .containsAll(asList("demo", "alice")));

        // A tap opens the member's menu.
        tap(members.getWindow().getDecorView(), MemberListAdapter.class, "alice");
        // The member's menu is an AlertDialog list, and the entry is picked by its title text.
        choose((AlertDialog) ShadowDialog.getLatestDialog(), members.getString(R.string.cm_view_share_relative));
        return members;
    }

    @Test
    public void groupMembersAndAMembersRelatedSharesOpenFromTheGroupsTab() {
        // "Related shares" lists alice's team folder as shared to me.
        MemberActivity members = askForAlicesRelatedShares();
        // The loading dialog is kept so the wait passes only after another dialog replaces it as
        // the latest.
        Dialog loading = ShadowDialog.getLatestDialog();
        Jobs.await("related share rows", () -> ShadowDialog.getLatestDialog() != loading
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RelativeListAdapter.class)
                        .contains("Plans"));
    }

    @Test
    public void relatedSharesArrivingAfterBackClosedTheScreenShowNothing() throws InterruptedException {
        MemberActivity members = askForAlicesRelatedShares();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loop exits as soon as the main looper has something waiting, which is taken to be
        // the reply.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10); // the reply is posted, not yet handled
        }
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(members.isFinishing());
        // Running the queued reply must leave the loading dialog as the latest one.
        ShadowLooper.idleMainLooper();
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recycleBinPageShowsADeletedFolder() {
        // The delete confirm is accepted, and the folder has to leave the files list before the
        // recycle-bin page is opened.
        main.showDeleteDialog(fileOnFilesPage("Photos"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.await("folder deleted", () -> !texts(main.getWindow().getDecorView(), FileListAdapter.class)
                .contains("Photos"));

        showPage(4);
        Jobs.await("recycle rows", () -> texts(main.getWindow().getDecorView(), RecycleListAdapter.class)
                .contains("Photos"));
    }

    @Test
    public void versionsScreenListsTheFilesVersions() {
        main.showVersion(fileOnFilesPage("notes.txt"));
        FileVersionActivity versions = Jobs.started(FileVersionActivity.class);
        // A version row shows the last editor through format_last_member_name, here with demo.
        Jobs.await("version rows", () -> texts(versions.getWindow().getDecorView(), FileVersionAdapter.class)
                .contains(versions.getString(R.string.format_last_member_name, "demo")));
    }

    @Test
    public void localFilePickerGoesIntoAFolderAndBackUpThroughItsHeaderRow() throws IOException {
        // The folder and its file stay on the card between tests; mkdirs and createNewFile leave
        // existing ones as they are.
        File folder = new File(Config.SDCARD_PATH, "Picker");
        folder.mkdirs();
        new File(folder, "inside.txt").createNewFile();
        Intent start = new Intent(Jobs.app(), FileUploadActivity.class).putExtra("mountId", 11).putExtra("path", "")
                .putExtra("uploadType", FileUploadActivity.UPLOAD_TYPE_OTHERFILE);
        FileUploadActivity picker = Robolectric.buildActivity(FileUploadActivity.class, start).setup().get();
        View screen = picker.getWindow().getDecorView();

        tap(screen, LocalFileListAdapter.class, "Picker");
        Jobs.await("folder rows", () -> texts(screen, LocalFileListAdapter.class).contains("inside.txt"));
        // Inside a folder the first row text is the header tip; this marked header row is what
        // lets back go up a level.
        assertEquals(picker.getString(R.string.tip_file_list_header), texts(screen, LocalFileListAdapter.class).get(0));

        // Back leaves the folder rather than the screen, because its header row is marked.
        picker.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back must bring back the card's root rows and keep the screen open.
        Jobs.await("card root rows", () -> texts(screen, LocalFileListAdapter.class).contains("Picker"));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void galleryShowsAnImageOpenedFromTheFilesPage() throws IOException {
        String name = "gallery-" + System.nanoTime() + ".png";
        // A 40 by 30 RGB PNG is written to the card and uploaded. Polling continues until the
        // server answers with code 200.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(Config.SDCARD_PATH, name));
        HttpEngine.getInstance().uploadFile(HttpEngine.getInstance().getMountId(), "",
                Uri.fromFile(new File(Config.SDCARD_PATH, name)), 0);
        Jobs.await("the image on the server", () -> {
            FileData data = HttpEngine.getInstance().getFileInfoAysn(name, HttpEngine.getInstance().getMountId(), "");
            return data != null && data.getCode() == 200;
        });

        fileOnFilesPage(name);
        tap(main.getWindow().getDecorView(), FileListAdapter.class, name);
        GalleryUrlActivity gallery = Jobs.started(GalleryUrlActivity.class);
        // The title sits in the action bar's custom view, which may not exist yet, so it is
        // null-checked on each poll.
        Jobs.await("the page title", () -> gallery.getSupportActionBar().getCustomView() != null
                && name.equals(((TextView) gallery.getSupportActionBar().getCustomView()
                        .findViewById(R.id.gallery_title_tv)).getText().toString()));
        Jobs.await("the image shown", () -> {
            // The image counts as shown once the pager's current view is set, uses the MATRIX
            // scale type and holds a bitmap.
            TouchImageView shown = ((GalleryViewPager) gallery.findViewById(R.id.viewer)).mCurrentView;
            return shown != null && shown.getScaleType() == ImageView.ScaleType.MATRIX
                    && shown.getDrawable() instanceof BitmapDrawable;
        });
    }

    /**
     * Passing false switches pages without smooth scrolling, so the page is current at once.
     */
    private void showPage(int page) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
    }

    /** A name on the files page, opened at "my files" (the team account starts at my / team files). */
    private FileData fileOnFilesPage(String name) {
        // Taps "my files" and waits for the name to be listed. It then searches the first
        // FileListAdapter list's data and throws an AssertionError if the name appears only as
        // text.
        View root = main.getWindow().getDecorView();
        String myFiles = main.getString(R.string.title_special_file_myfile);
        Jobs.await("my files entry", () -> texts(root, FileListAdapter.class).contains(myFiles));
        tap(root, FileListAdapter.class, myFiles);
        Jobs.await(name + " on the files page", () -> texts(root, FileListAdapter.class).contains(name));
        for (FileData data : ((FileListAdapter) unwrap(lists(root, FileListAdapter.class).get(0))).getList()) {
            if (data.getFilename().equals(name)) {
                return data;
            }
        }
        throw new AssertionError(name);
    }

    /** Picks the entry with that title in a context menu shown as a dialog. */
    public static void choose(AlertDialog menu, String title) {
        // Every entry with that exact title is clicked, not only the first. An empty menu clicks
        // nothing and raises no error.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle())) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
    }

    /** Taps the first row, in lists of that adapter type, that shows the text. */
    public static void tap(View root, Class<?> adapterType, String text) {
        // Row views are made fresh by the adapter and matched on their visible texts. A match is
        // scrolled into view and clicked as the real on-screen child. Positions include header
        // rows. For example, with one header, adapter item 3 is position 4. If the first visible
        // position is 2, the child clicked is child 2.
        for (ListView lv : lists(root, adapterType)) {
            ListAdapter adapter = unwrap(lv);
            for (int i = 0; i < adapter.getCount(); i++) {
                if (texts(adapter.getView(i, null, lv)).contains(text)) {
                    int position = i + lv.getHeaderViewsCount();
                    lv.setSelection(position);
                    Jobs.await(text + " on screen", () -> lv.getChildAt(position - lv.getFirstVisiblePosition()) != null);
                    lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
                    return;
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The texts of the rows that the adapters of that type make, in order. */
    public static List<String> texts(View root, Class<?> adapterType) {
        // Texts are collected in tree order across all lists of that adapter type. Each row is
        // made fresh by getView, so the result follows the adapter's data even when a row is off
        // screen.
        List<String> texts = new ArrayList<String>();
        for (ListView lv : lists(root, adapterType)) {
            ListAdapter adapter = unwrap(lv);
            for (int i = 0; i < adapter.getCount(); i++) {
                texts.addAll(texts(adapter.getView(i, null, lv)));
            }
        }
        return texts;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Only a TextView's own visibility is checked. A TextView inside a hidden group is still
        // counted when it is visible itself.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static ListAdapter unwrap(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        // Lists with headers or footers wrap their adapter, so the type check must look at the
        // wrapped one.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static List<ListView> lists(View view, Class<?> adapterType) {
        List<ListView> found = new ArrayList<ListView>();
        // Returns every matching ListView in tree order, including lists nested inside a matching
        // list; the result is empty when none matches.
        if (view instanceof ListView && adapterType.isInstance(unwrap((ListView) view))) {
            found.add((ListView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(lists(((ViewGroup) view).getChildAt(i), adapterType));
        }
        return found;
    }
}
