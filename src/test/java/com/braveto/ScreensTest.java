package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braveto.adapter.ShareMemberItemView;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.data.MemberData;
import com.braveto.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of the first-commit screens and the screens added with them, run from where a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
    }

    private static View find(View view, int id, boolean shown) {
        if (view.getId() == id && (!shown || view.getVisibility() == View.VISIBLE)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void firstRunGuideLeadsToTheMainScreen() {
        Config.saveAccount(Jobs.app(), Jobs.USER, Util.convert2MD532(Jobs.PASSWORD));
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        AppLeaderActivity guide = Jobs.started(AppLeaderActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();

        find(pager, R.id.begin_gokuai_btn, true).performClick();

        assertTrue(guide.isFinishing());
        StorageActivity main = Jobs.started(StorageActivity.class);
        assertFalse(main.getIntent().getBooleanExtra(StorageActivity.EXTRA_NEED_REFRESH_USERINFO, true));
        assertEquals(Util.getVersion(Jobs.app()), Config.getVersion(Jobs.app()));
    }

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

        Jobs.await("the failure message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(failed));
        assertFalse(login.isFinishing());
        assertEquals("", Config.getAccountName(Jobs.app()));
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }

    @Test
    public void aFileSharedIntoTheAppIsUploadedToMyFiles() throws Exception {
        Jobs.signIn().finish();
        File shared = new File(Jobs.app().getExternalCacheDir(), "trip.txt");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("shared into the app\n".getBytes("UTF-8"));
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        Robolectric.buildActivity(StartActivity.class, send).setup();
        assertEquals(Uri.fromFile(shared), GKApplication.getInstance().getShareUri());

        FolderActivity folder = Jobs.started(FolderActivity.class);
        assertEquals(FolderActivity.FOLDER_ACTION_UPLOAD_FILE, folder.getIntent().getStringExtra("folder_action"));
        folder.findViewById(R.id.folder_ok_imgbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(GKApplication.getInstance().getShareUri());
        Jobs.await("the upload on the server", () -> listRoot().contains("trip.txt"));
    }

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
