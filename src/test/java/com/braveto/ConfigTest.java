/*
 * Checks the Config helper under Robolectric. Values written by each save method must come back
 * from the matching getter. clearAccount must reset only the sign-in fields, and unset values must
 * return their defaults. The email checks must accept and reject sample addresses, and the URL
 * constants must be built on URL_HOST. The defaults test relies on Robolectric giving each test a
 * fresh application, so nothing saved in one test is seen by another.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braveto.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every saved setting is read back by its getter, and the pairs do not overwrite each other. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Every Config call in these tests gets this application context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void settingsReadBackUnderTheKeysTheyWereSavedUnder() {
        Config.saveAccount(ctx, "demo", Util.convert2MD532("pw"));
        Config.saveKey(ctx, "k1");
        Config.saveAccountId(ctx, 7);
        Config.saveRefreshToken(ctx, "r1");
        Config.saveVersion(ctx);
        Config.saveSyncStatus(ctx, true);
        Config.saveSyncMountDirs(ctx, "/sd/DCIM:/sd/Music");
        // Called after saveSyncMountDirs on purpose: the empty second argument must not replace
        // the folder list just saved, which the getSyncMountDirs assertion checks.
        Config.saveSyncMount(ctx, 42, "");
        // Only SyncImage is marked, so a name never saved, such as SyncMovie, must read false
        // rather than share that flag.
        Config.saveSyncMountCheck(ctx, "SyncImage", true);
        Config.saveSettiongAcesssPushMessage(ctx, false);
        Config.saveSettingRingtone(ctx, false);
        Config.saveSettingPasswrodLock(ctx, true);
        Config.saveSettingPasswrodLockPwd(ctx, Util.convert2MD532("1234"));
        Config.saveCurrentLockStatus(ctx, true);
        Config.saveCurrentSaveFlowStatus(ctx, true);
        Config.saveCompressUploadStatus(ctx, true);
        Config.savePushMessageCount(ctx, 3);

        assertEquals("demo", Config.getAccountName(ctx));
        assertEquals(Util.convert2MD532("pw"), Config.getAccountPassword(ctx));
        assertEquals("k1", Config.getKey(ctx));
        assertEquals(7, Config.getAccountId(ctx));
        assertEquals("r1", Config.getRefreshToken(ctx));
        // saveVersion takes no value, so the stored version must equal what Util.getVersion
        // reports for the same context.
        assertEquals(Util.getVersion(ctx), Config.getVersion(ctx));
        assertTrue(Config.getSyncStatus(ctx));
        assertEquals(42, Config.getSyncMountId(ctx));
        assertEquals("saveSyncMount keeps the folder list", "/sd/DCIM:/sd/Music", Config.getSyncMountDirs(ctx));
        assertTrue(Config.getSyncMountCheck(ctx, "SyncImage"));
        assertFalse(Config.getSyncMountCheck(ctx, "SyncMovie"));
        assertFalse(Config.getSettingAccessPushMessage(ctx));
        assertFalse(Config.getSettingRingtone(ctx));
        assertTrue(Config.getSettingPassWordLock(ctx));
        assertEquals(Util.convert2MD532("1234"), Config.getSettingPasswordLockPwd(ctx));
        assertTrue(Config.getCurrentLockStatus(ctx));
        assertTrue(Config.getCurrentSaveFlowStatus(ctx));
        assertTrue(Config.getCompressUploadStatus(ctx));
        assertEquals(3, Config.getPushMessageCount(ctx));
    }

    @Test
    public void clearAccountForgetsTheSignInButKeepsSettings() {
        Config.saveAccount(ctx, "demo", "x");
        Config.saveKey(ctx, "k");
        Config.saveAccountId(ctx, 5);
        Config.saveSyncStatus(ctx, true);
        // Name, password and key go back to empty and the id to 0, while the sync flag saved
        // before the clear survives.
        Config.clearAccount(ctx);
        assertEquals("", Config.getAccountName(ctx));
        assertEquals("", Config.getAccountPassword(ctx));
        assertEquals("", Config.getKey(ctx));
        assertEquals(0, Config.getAccountId(ctx));
        assertTrue(Config.getSyncStatus(ctx));
    }

    @Test
    public void defaultsBeforeAnythingIsSaved() {
        // Nothing is saved in this test, so each getter shows its default: empty strings, 0, the
        // password lock off and push messages on.
        assertEquals("", Config.getVersion(ctx));
        assertEquals("", Config.getSyncMountDirs(ctx));
        assertEquals("", Config.getSettingPasswordLockPwd(ctx));
        assertEquals(0, Config.getSyncMountId(ctx));
        assertFalse(Config.getSettingPassWordLock(ctx));
        assertTrue(Config.getSettingAccessPushMessage(ctx));
    }

    @Test
    public void emailChecks() {
        assertTrue(Config.isEmail("a.b@mail.example.com"));
        assertFalse(Config.isEmail("a.b@"));
        assertFalse(Config.isEmail("no-at.example.com"));
        assertTrue(Config.isSpecialEmail("member@team.example"));
        // An empty string counts as a special email here.
        assertTrue(Config.isSpecialEmail(""));
        assertFalse(Config.isSpecialEmail("someone@mail.com"));
    }

    @Test
    public void urlsDeriveFromTheHostSetting() {
        assertTrue(Config.URL_OSS_WEBSITE.startsWith("http://" + Config.URL_HOST + "/account/sso?"));
        // URL_OTHERLOGIN_WEBSITE is a format string with one %s for the key; substituting K must
        // give the full address on the host.
        assertEquals("http://" + Config.URL_HOST + "/account/other_login?key=K",
                String.format(Config.URL_OTHERLOGIN_WEBSITE, "K"));
        // URL_QR_SITE must appear inside a QR path built on the host.
        assertTrue((Config.URL_HOST + "/qr/x").contains(Config.URL_QR_SITE));
    }
}
