/*
 * Checks where StartActivity leads: the sign-in page with no saved account, the main screen with a
 * saved account, the main screen from cached user info when offline, and a retry view when there
 * is neither cache nor network. Storage is mounted and `HttpEngine` is reset before each test.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.os.Environment;

import com.braveto.util.Util;
import com.braveto.util.UtilOffline;

/** The start screen signs in by itself, or leads to the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
    }

    @Test
    public void noAccountLeadsToTheSignInPage() {
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        FunctionExtendWebViewActivity login = Jobs.started(FunctionExtendWebViewActivity.class);
        assertNotNull(login);
    }

    @Test
    public void savedAccountSignsInToTheMainScreen() {
        StorageActivity main = Jobs.signIn();
        assertNotNull(main);
        assertEquals(Jobs.USER, HttpEngine.getInstance().getUserInfoData().getUsername());
    }

    @Test
    public void cachedUserInfoOpensTheMainScreenWithoutTheNetwork() {
        Jobs.signIn();
        // Signing in leaves user info cached on the card; resetting the engine and going offline
        // forces the next start to rely on that cache.
        HttpEngine.realseEngine();
        Jobs.offline();
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Jobs.started(StorageActivity.class);
        assertEquals(Jobs.USER, HttpEngine.getInstance().getUserInfoData().getUsername());
        // The username comes from the cache, but no token exists, because no sign-in reached the
        // server.
        assertNull(HttpEngine.getInstance().getToken());
    }

    @Test
    public void savedAccountWithoutCacheOrNetworkShowsTheRetryView() {
        // Deletes the cache and saves the account with its hashed password, so start-up must reach
        // the server, and that fails offline.
        UtilOffline.delUserInfo();
        Config.saveAccount(Jobs.app(), Jobs.USER, Util.convert2MD532(Jobs.PASSWORD));
        Jobs.offline();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Jobs.await("the retry view", () -> start.findViewById(R.id.retry_btn) != null);
    }
}
