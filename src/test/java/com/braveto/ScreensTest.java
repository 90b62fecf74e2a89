/*
 * Runs the app's main user flows end to end under Robolectric: the first-run guide, sign-in,
 * sharing a file into the app, sharing a folder with a member, the password lock and opening a
 * link. The tests start at StartActivity or LoginActivity and follow each started screen through
 * Jobs.started, and they poll asynchronous work with Jobs.await. setUp runs before each test and
 * clears the engine, the user info and the cache, so each test signs in for itself. The helpers
 * search view trees for visible views, listed files or row texts. listRoot checks results against
 * the server's root listing rather than the screens.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.braveto.adapter.ContactListAdapter;
import com.braveto.adapter.FileListAdapter;
import com.braveto.adapter.ListScreensTest;
import com.braveto.adapter.MemberListAdapter;
import com.braveto.adapter.RelativeListAdapter;
import com.braveto.data.ContactData;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.data.MemberData;
import com.braveto.util.Util;
import com.braveto.util.UtilOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the first-commit screens and the screens added with them, run from where a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Marks external storage as mounted, releases the HttpEngine singleton and deletes the saved
     * user info and cache, so the session of one test cannot leak into the next.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
        UtilOffline.delUserInfo();
        UtilOffline.delCache();
    }

    /**
     * Searches the tree depth-first and returns the first view with the id whose own visibility is
     * VISIBLE, or null when there is none. Only the view's own flag is checked, not its parents'.
     * Pager pages built from one layout can share ids, so a plain findViewById could return a
     * hidden copy.
     */
    private static View findShown(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void firstRunGuideLeadsToTheMainScreen() {
        // The password is stored as its MD5 hash, matching what the native sign-in saves.
        Config.saveAccount(Jobs.app(), Jobs.USER, Util.convert2MD532(Jobs.PASSWORD));
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // With an account but no saved version, the start screen is expected to open the guide.
        AppLeaderActivity guide = Jobs.started(AppLeaderActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Index 4 is the last of the 5 pages, where the begin button sits. Idling lets the pager
        // settle on that page.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();

        findShown(pager, R.id.begin_gokuai_btn).performClick();

        assertTrue(guide.isFinishing());
        StorageActivity main = Jobs.started(StorageActivity.class);
        // The default is true, so this passes only if the guide explicitly passes false.
        assertFalse(main.getIntent().getBooleanExtra(StorageActivity.EXTRA_NEED_REFRESH_USERINFO, true));
        // The guide stores the app's current version, and the link test below relies on a saved
        // version to skip the guide.
        assertEquals(Util.getVersion(Jobs.app()), Config.getVersion(Jobs.app()));
    }

    /**
     * Fills in the account and password fields and taps sign-in. The login screen is returned so
     * callers can check whether it finished.
     */
    private static LoginActivity signInNatively(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account_et)).setText(Jobs.USER);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void nativeSignInSavesTheAccountAndOpensTheMainScreen() {
        LoginActivity login = signInNatively(Jobs.PASSWORD);

        Jobs.started(StorageActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(Jobs.USER, Config.getAccountName(Jobs.app()));
        assertEquals(Util.convert2MD532(Jobs.PASSWORD), Config.getAccountPassword(Jobs.app()));
        assertEquals(Jobs.USER, HttpEngine.getInstance().getUserInfoData().getUsername());
    }

    @Test
    public void nativeSignInWithAWrongPasswordStaysOnTheSignInScreen() {
        LoginActivity login = signInNatively("wrong");
        String failed = login.getString(R.string.tip_login_failed);

        // The failure dialog appears after an asynchronous request, so the test polls for it.
        // startsWith allows extra text after the failure message.
        Jobs.await("the failure message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(failed));
        assertFalse(login.isFinishing());
        // A failed sign-in must leave the saved account name empty and start no other screen.
        assertEquals("", Config.getAccountName(Jobs.app()));
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }

    /** Shares a file of that name into the app, picks my files' root in the folder picker and keeps the name. */
    private static FolderActivity shareIntoMyFiles(String name) throws Exception {
        // Signs in first and closes the main screen, so the share below starts from a signed-in
        // state.
        Jobs.signIn().finish();
        File shared = new File(Jobs.app().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("shared into the app\n".getBytes("UTF-8"));
        }
        // Builds a SEND intent, like one from another app, that carries a file URI as its stream.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        Robolectric.buildActivity(StartActivity.class, send).setup();
        // StartActivity keeps the shared URI on the application object until the upload takes it.
        assertEquals(Uri.fromFile(shared), GKApplication.getInstance().getShareUri());

        FolderActivity folder = Jobs.started(FolderActivity.class);
        assertEquals(FolderActivity.FOLDER_ACTION_UPLOAD_FILE, folder.getIntent().getStringExtra("folder_action"));
        ListView myFiles = (ListView) folder.findViewById(R.id.first_tab).findViewById(R.id.list);
        // Waits for the folder list to load, then confirms the root as the target and accepts the
        // confirmation dialog.
        Jobs.await("my folders", () -> myFiles.getAdapter() != null && myFiles.getAdapter().getCount() > 0);
        folder.findViewById(R.id.folder_ok_imgbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return folder;
    }

    @Test
    public void aFileSharedIntoTheAppIsUploadedToMyFiles() throws Exception {
        shareIntoMyFiles("trip.txt");
        // A cleared share URI shows the upload has taken it. The server listing is then polled
        // until the name appears.
        assertNull(GKApplication.getInstance().getShareUri());
        Jobs.await("the upload on the server", () -> listRoot().contains("trip.txt"));
    }

    @Test
    public void aSharedFileNamedLikeAFileOfTheFolderIsRefused() throws Exception {
        FolderActivity folder = shareIntoMyFiles("notes.txt");
        // notes.txt already exists in the root, so the upload is refused with a toast and the
        // picker stays open.
        assertEquals(folder.getString(R.string.tip_same_file_name_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(folder.isFinishing());
    }

    @Test
    public void shareWithMembersAddsThePickedMemberWhoThenOpensTheFolderFromTheirRelatedShares() throws Exception {
        StorageActivity demo = Jobs.signIn();
        // dir 1 marks the shared path as a folder.
        Intent open = new Intent(Jobs.app(), ShareActivity.class).putExtra("fullpath", "Documents/")
                .putExtra("filename", "Documents").putExtra("dir", 1);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        Jobs.await("the share screen", () -> share.findViewById(R.id.share_inner_btn) != null);
        share.findViewById(R.id.share_inner_btn).performClick();

        ShareMemberActivity members = Jobs.started(ShareMemberActivity.class);
        ViewGroup levels = (ViewGroup) members.findViewById(R.id.ll);
        // The member screen shows three rights levels, one child each. The add menu's first item
        // asks for members at level 0, which the picker's extra confirms.
        Jobs.await("the rights levels", () -> levels.getChildCount() == 3);
        shadowOf(members).clickMenuItem(R.id.btn_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ContactSelectActivity picker = Jobs.started(ContactSelectActivity.class);
        assertEquals(0, picker.getIntent().getIntExtra("add_rights_type", -1));
        ViewPager pages = (ViewPager) picker.findViewById(R.id.pager);
        // A one-slot array lets the polling lambda keep the team list view it finds.
        final ListView[] team = new ListView[1];
        Jobs.await("the team members", () -> {
            for (int i = 0; i < pages.getChildCount(); i++) {
                View page = pages.getChildAt(i);
                if (page instanceof ListView && ((ListView) page).getAdapter() instanceof MemberListAdapter) {
                    team[0] = (ListView) page;
                }
            }
            return team[0] != null;
        });
        // Clicks the row of the wanted member, leaving every other member unpicked.
        for (int i = 0; i < team[0].getAdapter().getCount(); i++) {
            if ("alice@example.com".equals(((MemberData) team[0].getAdapter().getItem(i)).getMemberEmail())) {
                team[0].performItemClick(team[0].getAdapter().getView(i, null, team[0]), i, i);
            }
        }
        shadowOf(picker).clickMenuItem(R.id.btn_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not hand the picker's result back on its own, so it is delivered to the
        // member screen by hand.
        shadowOf(members).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Jobs.await("alice among the viewers", () -> {
            // Level 0 is the viewer list, so the picked member must be its only row.
            ListView viewers = (ListView) levels.getChildAt(0).findViewById(R.id.list);
            return viewers.getAdapter().getCount() == 1 && "alice@example.com".equals(
                    ((ContactData) viewers.getAdapter().getItem(0)).getEmail());
        });
        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());

        // demo's related shares with alice hold the folder under "shared by me" (the first section), as a Viewer.
        ViewGroup byDemo = relatedShares(demo, "alice");
        assertEquals("Viewer", rightsOf(byDemo.getChildAt(0), "Documents"));
        assertNull(rightsOf(byDemo.getChildAt(1), "Documents"));
        assertFalse(ListScreensTest.texts(byDemo, RelativeListAdapter.class).contains("Photos"));

        // alice finds it under "shared to me" in demo's related shares, opens it and its file.
        StorageActivity main = Jobs.signIn(new Intent(Intent.ACTION_MAIN), "alice", "alice123");
        View screen = main.getWindow().getDecorView();
        ViewGroup toAlice = relatedShares(main, "demo");
        assertEquals("Viewer", rightsOf(toAlice.getChildAt(1), "Documents"));
        assertNull(rightsOf(toAlice.getChildAt(0), "Documents"));
        assertFalse(ListScreensTest.texts(toAlice, RelativeListAdapter.class).contains("Photos"));
        ListScreensTest.tap(toAlice.getChildAt(1), RelativeListAdapter.class, "Documents");
        Jobs.await("the folder's file", () -> listed(screen, "Documents/readme.txt"));
        // Deletes any local copy, so opening the file has to fetch it again before the viewer is
        // offered.
        File local = new File(Config.getLocalFilePath("Documents/readme.txt"));
        local.delete();
        ListScreensTest.tap(screen, FileListAdapter.class, "readme.txt");
        // Opening the file should offer a VIEW chooser for the downloaded local copy, whose
        // content is checked next.
        assertEquals(Uri.fromFile(local), FilesJobsTest.chooser(Intent.ACTION_VIEW).getData());
        assertEquals("Welcome to the stand-in server.\n", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }

    /** Opens the contact's related shares from the contacts page: the sections "shared by me" and "shared to me". */
    private static ViewGroup relatedShares(StorageActivity main, String contact) {
        View screen = main.getWindow().getDecorView();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        Jobs.await(contact + " among the contacts", () -> ListScreensTest.texts(screen, ContactListAdapter.class)
                .contains(contact));
        ListScreensTest.tap(screen, ContactListAdapter.class, contact);
        // Tapping a contact opens a menu dialog. Choosing the related-shares entry replaces it
        // with a dialog whose ll container holds the two sections.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListScreensTest.choose(menu, main.getString(R.string.cm_view_share_relative));
        Jobs.await("the related shares", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll) != null);
        return (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll);
    }

    /** The rights that the section's row for the folder reads; null when it has no such row. */
    private static String rightsOf(View section, String folder) {
        // The section's row texts come in order, with each folder name followed by its rights
        // text. That is why the entry after the name is returned.
        List<String> texts = ListScreensTest.texts(section, RelativeListAdapter.class);
        int i = texts.indexOf(folder);
        return i < 0 ? null : texts.get(i + 1);
    }

    private static ActivityController<ShareActivity> shareScreen() {
        // Opens the share screen for notes.txt. It only serves as a running screen for the lock
        // tests.
        Intent open = new Intent(Jobs.app(), ShareActivity.class).putExtra("fullpath", "notes.txt")
                .putExtra("filename", "notes.txt");
        return Robolectric.buildActivity(ShareActivity.class, open).setup();
    }

    /**
     * Drains the queue of started activities and reports whether any of them is the password
     * screen. Each call uses up the intents it reads.
     */
    private static boolean passPromptStarted() {
        Intent next;
        while ((next = shadowOf(Jobs.app()).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(PassActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePasswordPromptShowsWhenTheAppComesBackAfterAPause() {
        Jobs.signIn();
        Config.saveSettingPasswrodLock(Jobs.app(), true);
        ActivityController<ShareActivity> screen = shareScreen();

        screen.pause();
        // Advancing 1.5 seconds after the pause lets the delayed lock check run, so the lock flag
        // turns on before the screen resumes.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(Config.getCurrentLockStatus(Jobs.app()));
        screen.resume();

        assertTrue(passPromptStarted());
    }

    @Test
    public void movingBetweenScreensDoesNotLock() {
        Jobs.signIn();
        Config.saveSettingPasswrodLock(Jobs.app(), true);
        ActivityController<ShareActivity> screen = shareScreen();

        screen.pause();
        // Opening another screen soon after the pause counts as moving within the app, so the
        // delayed check leaves the app unlocked.
        shareScreen();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        assertFalse(Config.getCurrentLockStatus(Jobs.app()));
        assertFalse(passPromptStarted());
    }

    /**
     * Searches every adapter view in the tree for a FileData item whose full path matches. It
     * returns true at the first match.
     */
    private static boolean listed(View view, String fullpath) {
        if (view instanceof AdapterView) {
            Adapter a = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (a.getItem(i) instanceof FileData && fullpath.equals(((FileData) a.getItem(i)).getFullpath())) {
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listed(((ViewGroup) view).getChildAt(i), fullpath)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aLinkOpenedWhileTheAppIsNotRunningOpensItsFolder() {
        Config.saveAccount(Jobs.app(), Jobs.USER, Util.convert2MD532(Jobs.PASSWORD));
        // A saved account and version make the start screen skip the guide and handle the link
        // directly.
        Config.saveVersion(Jobs.app());
        // The fullpath query names a file, and the test expects its folder to be listed in the
        // main screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gkp2://open?fullpath=Documents/readme.txt"));
        Robolectric.buildActivity(StartActivity.class, link).setup();

        StorageActivity main = Jobs.started(StorageActivity.class);
        Jobs.await("the linked file's folder", () -> listed(main.getWindow().getDecorView(), "Documents/readme.txt"));
    }

    /**
     * Lists the root of the current mount through the engine and waits for the reply through the
     * listener. The file names are joined with newlines, and callers search the result with
     * contains.
     */
    private static String listRoot() {
        HttpEngineTest.Listener l = new HttpEngineTest.Listener();
        HttpEngine.getInstance().getFileListAsync(HttpEngine.getInstance().getMountId(), "", 0, false, 0, 500, "", 0,
                Jobs.app(), l);
        StringBuilder names = new StringBuilder();
        for (FileData f : ((FileListData) l.await().obj).getFileList()) {
            names.append(f.getFilename()).append('\n');
        }
        return names.toString();
    }
}
