/*
 * Drives the settings and exit flows on a signed-in main screen. The helpers stage the installed
 * app's version and signer, fake the downloaded APK's parsed signer, read the newest dialog and
 * click its buttons, then run the main looper so each effect lands before the next check.
 * Started-activity intents form a queue that `next` and `Jobs.started` consume. Each test checks
 * its result through saved config, files on the card, started intents or a killed process.
 */
package com.braveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.braveto.util.Util;

/** The update offer and download, the settings screen, log out, exit and SD card removal. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * MIME type the installer intent must carry for the downloaded file.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** The installed app: its version and its signing certificate. */
    private static void installed(String version, Signature signer) {
        // Changes the package info the package manager returns for the app itself, so the app's
        // version check and signer comparison read these values.
        PackageInfo me = shadowOf(Jobs.app().getPackageManager()).getInternalMutablePackageInfo(Jobs.app().getPackageName());
        me.versionName = version;
        me.signatures = new Signature[] { signer };
    }

    /** What the platform's APK parser (not available here) reads from the downloaded file: our package, this signer. */
    private static String apkSignedBy(Signature signer) {
        // The path the first test expects in the installer intent; the archive info registered for
        // it is what a lookup of the package archive at this path returns.
        String apk = Config.SDCARD_PATH + "/BraveToAndroid.apk";
        PackageInfo archive = new PackageInfo();
        archive.packageName = Jobs.app().getPackageName();
        archive.signatures = new Signature[] { signer };
        shadowOf(Jobs.app().getPackageManager()).setPackageArchiveInfo(apk, archive);
        return apk;
    }

    private static String latestDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when there is no dialog or it was dismissed, so callers can use `equals`
        // without a null check.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Clicks the button on the newest dialog, then runs the queued main-looper tasks so the
     * click's results exist before the next assertion.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(String action) {
        Intent i;
        // Drains the started-activity queue and drops intents with other actions until one
        // matches; returns null once the queue is empty, and dropped intents are gone for later
        // calls.
        while ((i = shadowOf(Jobs.app()).getNextStartedActivity()) != null && !action.equals(i.getAction())) {
        }
        return i;
    }

    private static SettingActivity openSettings(StorageActivity main) {
        // Opens the secondary sliding menu and clicks list position 2, the entry these tests use
        // to open settings.
        main.getSlidingMenu().showSecondaryMenu();
        ((ListView) main.getSlidingMenu().getSecondaryMenu().findViewById(R.id.list)).performItemClick(null, 2, 2);
        return Jobs.started(SettingActivity.class);
    }

    /**
     * Finds the row whose adapter item is this very preference (identity, not equals) and clicks
     * it by position, then idles the main looper; a missing key clicks nothing.
     */
    private static void click(SettingActivity settings, String key) {
        Preference p = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void awaitUpdateOffer() {
        // Waits until the showing dialog's message is exactly the new-version tip.
        Jobs.await("the update offer", () -> latestDialog().equals(Jobs.app().getString(R.string.tip_find_new_version)));
    }

    /**
     * Installed version "0.9" with the same signer the APK reports leads to the offer; accepting
     * it must start the installer on the downloaded file.
     */
    @Test
    public void anOlderAppIsOfferedTheUpdateAndOpensTheDownloadedApk() throws Exception {
        Signature ours = new Signature("0a1b2c3d");
        installed("0.9", ours);
        String apk = apkSignedBy(ours);
        Jobs.signIn();
        awaitUpdateOffer();
        press(DialogInterface.BUTTON_POSITIVE);

        // A one-element array lets the lambda keep the intent, because `next` consumes it and a
        // lambda can only capture effectively final locals.
        final Intent[] install = new Intent[1];
        Jobs.await("the installer", () -> (install[0] = next(Intent.ACTION_VIEW)) != null);
        assertEquals(APK_TYPE, install[0].getType());
        assertEquals(Uri.fromFile(new File(apk)), install[0].getData());
        // Byte-for-byte comparison with what the app's APK URL serves shows the download wrote the
        // whole file.
        try (InputStream served = new URL(GKApplication.getInstance().getApkUrl()).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(apk).toPath()));
        }
    }

    /**
     * The downloaded APK reports a signer that differs from the installed one.
     */
    @Test
    public void settingsUpdateRefusesAnApkFromAnotherSigner() {
        installed("0.9", new Signature("0a1b2c3d"));
        apkSignedBy(new Signature("0e0f"));
        StorageActivity main = Jobs.signIn();
        awaitUpdateOffer();
        // Declining the automatic offer leaves the manual update in settings to be tested.
        press(DialogInterface.BUTTON_NEGATIVE);

        click(openSettings(main), "setting.update");
        Jobs.await("the refusal", () -> latestDialog().equals(Jobs.app().getString(R.string.tip_downloading_new_apk_error)));
        // No installer intent may follow the refusal.
        assertNull(next(Intent.ACTION_VIEW));
    }

    /**
     * Covers the settings screen after a plain sign-in: update disabled, two toggles, cache
     * clearing, the about dialog and going back.
     */
    @Test
    public void settingsSwitchesClearTheCacheAndShowAbout() throws Exception {
        StorageActivity main = Jobs.signIn();
        SettingActivity settings = openSettings(main);
        assertFalse(settings.findPreference("setting.update").isEnabled());

        // Values are read before the clicks, so each toggle is checked against its starting state,
        // whatever that was.
        boolean compress = Config.getCompressUploadStatus(Jobs.app());
        boolean saveFlow = Config.getCurrentSaveFlowStatus(Jobs.app());
        click(settings, "setting.compressupload");
        click(settings, "setting.saveflow");
        assertEquals(!compress, Config.getCompressUploadStatus(Jobs.app()));
        assertEquals(!saveFlow, Config.getCurrentSaveFlowStatus(Jobs.app()));

        // A one-byte file under the local cache path must be gone after confirming the clear-cache
        // dialog.
        File cached = new File(Config.getLocalFilePath("Documents/readme.txt"));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] { 1 });
        click(settings, "setting.clearcache");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());

        click(settings, "setting.about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about dialog's version text must contain the version that `Util.getVersion` reports.
        assertTrue(((TextView) about.findViewById(R.id.about_version_tv)).getText().toString().contains(Util.getVersion(settings)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.vendor.example/about", next(Intent.ACTION_VIEW).getDataString());

        // Back reopens the main screen with the cleared-cache flag set, because the cache was
        // cleared earlier in this test.
        settings.onBackPressed();
        Intent back = shadowOf(Jobs.app()).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(StorageActivity.EXTRA_CLEADED_CACHE, false));
    }

    /**
     * Log out asks twice; both confirmations are pressed before the checks.
     */
    @Test
    public void logOutForgetsTheAccountAndShowsTheSignInPage() {
        StorageActivity main = Jobs.signIn();
        main.getSlidingMenu().showSecondaryMenu();
        main.getSlidingMenu().getSecondaryMenu().findViewById(R.id.unlink_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);

        // Afterwards the sign-in web page opens, the main screen finishes, and the account,
        // in-memory user info and root folder are all gone.
        Jobs.started(FunctionExtendWebViewActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("", Config.getAccountName(Jobs.app()));
        assertNull(HttpEngine.getInstance().getUserInfoData());
        assertFalse(new File(Config.getRootPath()).exists());
    }

    /**
     * The home item opens the sliding menu; a back key-up while it shows asks to exit, and
     * confirming kills the process.
     */
    @Test
    public void backOnTheLeftMenuExitsTheApp() {
        StorageActivity main = Jobs.signIn();
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(main.getSlidingMenu().isMenuShowing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Jobs.app().getString(R.string.tip_exit), latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);

        Jobs.await("the app to close", () -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void removingTheSdCardClosesTheApp() {
        Jobs.signIn();
        // Announces removal of the card at `Config.SDCARD_PATH`, which must open the removal
        // notice.
        Jobs.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(new File(Config.SDCARD_PATH))));
        ActivitySDCardRemove notice = Jobs.started(ActivitySDCardRemove.class);
        notice.findViewById(R.id.sd_remove_ok_btn).performClick();
        Jobs.await("the app to close", () -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startingWithoutAnSdCardOnlyOffersExit() {
        // Storage is marked removed before StartActivity is built, so its start-up check sees no
        // card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(Jobs.app().getString(R.string.tip_start_no_sdcard), latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        Jobs.await("the app to close", () -> ShadowProcess.wasKilled(Process.myPid()));
    }
}
