/*
 * Checks sign-in through the sign-in web page's JavaScript bridge and through the native login and
 * register screens, against the server at `Config.URL_HOST`. Each test starts with a mounted card
 * and a reset `HttpEngine`, and cached user info is deleted afterwards. `signInPage` starts the
 * app with no saved account, and `bridge` replays the WebView client's page callbacks before
 * returning the object registered as "Android". Tests send JSON messages to that object and check
 * saved config, `HttpEngine` state, dialogs, toasts and started activities.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.braveto.util.Util;
import com.braveto.util.UtilOffline;

/** Sign-in through the web page's bridge, and registering a new account. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void setUp() {
        // With the card removed, StartActivity shows only the no-SD-card tip, so every test starts
        // with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the engine, so the user info and token checked later come from this test.
        HttpEngine.realseEngine();
    }

    /** The user info cached on the card outlives the test: don't hand another account to the next one. */
    @After
    public void tearDown() {
        UtilOffline.delUserInfo();
    }

    /** The sign-in page the app opens when no account is saved (this version has run before: no guide). */
    private static FunctionExtendWebViewActivity signInPage() {
        Config.saveVersion(Jobs.app());
        // An ACTION_MAIN intent, as the launcher sends, so StartActivity runs its normal start-up
        // path.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return Jobs.started(FunctionExtendWebViewActivity.class);
    }

    /** The object the page reaches as window.Android, once the WebView has loaded the page it was last sent to. */
    private static FunctionExtendWebViewActivity.WebAppInterface bridge(FunctionExtendWebViewActivity page) {
        WebView view = (WebView) page.findViewById(R.id.webview);
        // The shadow WebView only records loaded URLs, so the client's start and finish callbacks
        // are invoked by hand for the last one; what the bridge accepts depends on the page these
        // callbacks report.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return (FunctionExtendWebViewActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
    }

    private static String gLogin(String user, String password) {
        // Values go in unescaped, so callers pass strings without quotes or backslashes; the
        // password is sent as `Util.convert2MD532` of the plain text, the same form the
        // saved-password check expects.
        return "{\"method\":\"gLogin\",\"username\":\"" + user + "\",\"password\":\"" + Util.convert2MD532(password) + "\"}";
    }

    private static String latestDialog() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike the settings test's helper, this returns the newest dialog's message even after
        // it was dismissed.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void webSignInSavesTheAccountAndOpensTheMainScreen() {
        // A gLogin with the right password must save the name and hashed password and fill the
        // engine's user info.
        bridge(signInPage()).send(gLogin(Jobs.USER, Jobs.PASSWORD));
        Jobs.started(StorageActivity.class);
        assertEquals(Jobs.USER, Config.getAccountName(Jobs.app()));
        assertEquals(Util.convert2MD532(Jobs.PASSWORD), Config.getAccountPassword(Jobs.app()));
        assertEquals(Jobs.USER, HttpEngine.getInstance().getUserInfoData().getUsername());
    }

    @Test
    public void aPageOfAnotherSiteOpenedFromALinkGetsNoBridge() {
        FunctionExtendWebViewActivity page = signInPage();
        WebView view = (WebView) page.findViewById(R.id.webview);
        // The client is told about a link to another site; the bridge is then taken after
        // replaying callbacks for the last URL the view loaded.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/");
        FunctionExtendWebViewActivity.WebAppInterface outside = bridge(page);
        // The dialog count and a cleared activity queue are taken just before sending, so any
        // dialog or activity after this point comes from the two bridge calls.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(Jobs.app()).clearNextStartedActivities();

        outside.send(gLogin(Jobs.USER, Jobs.PASSWORD));
        outside.send("{\"method\":\"gPlay\",\"url\":\"http://example.org/video\"}");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }

    @Test
    public void webSignInByKeySavesTheKeyTheServerAuthorised() throws Exception {
        FunctionExtendWebViewActivity page = signInPage();
        String loaded = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The key is a query parameter of the URL the sign-in page was loaded with.
        String key = Uri.parse(loaded).getQueryParameter("key");
        // The page's "another account" form, sent as the browser sends it; it authorises the key.
        HttpURLConnection form = (HttpURLConnection) new URL("http://" + Config.URL_HOST + "/account/other_login").openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("key=" + key + "&username=demo&password=demo123").getBytes(StandardCharsets.UTF_8));
        }
        // A 200 means the server accepted the form, so the key is now authorised for that account.
        assertEquals(200, form.getResponseCode());

        // gLoginByKey carries no credentials; the app signs in with the key it already holds,
        // saves it and gets a token.
        bridge(page).send("{\"method\":\"gLoginByKey\"}");
        Jobs.started(StorageActivity.class);
        assertEquals(key, Config.getKey(Jobs.app()));
        assertNotNull(HttpEngine.getInstance().getToken());
    }

    @Test
    public void webSignInWithAWrongPasswordSavesNothing() {
        bridge(signInPage()).send(gLogin(Jobs.USER, "wrong"));
        // Matches on the start of the message only, since the dialog must begin with the
        // login-failed tip.
        Jobs.await("the failure", () -> latestDialog().startsWith(Jobs.app().getString(R.string.tip_login_failed)));
        assertEquals("", Config.getAccountName(Jobs.app()));
    }

    @Test
    public void webSignInWithoutNetworkSaysSo() {
        FunctionExtendWebViewActivity page = signInPage();
        // Going offline only after the page is built lets the page start normally; only the
        // sign-in request meets the missing network.
        Jobs.offline();
        bridge(page).send(gLogin(Jobs.USER, Jobs.PASSWORD));
        Jobs.await("the no-network tip", () -> Jobs.app().getString(R.string.tip_net_is_not_available)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Config.getAccountName(Jobs.app()));
    }

    private static RegisterActivity registerScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.view.View text = login.findViewById(R.id.login_register_tv);
        // The register text is opened by a raw down-then-up touch pair rather than a click.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return Jobs.started(RegisterActivity.class);
    }

    /**
     * Fills email, password and confirmation, then submits with the register button.
     */
    private static void register(RegisterActivity screen, String email, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.register_account_et)).setText(email);
        ((EditText) screen.findViewById(R.id.register_password_et)).setText(password);
        ((EditText) screen.findViewById(R.id.register_confirm_password_et)).setText(confirm);
        screen.findViewById(R.id.register_btn).performClick();
    }

    @Test
    public void registerANewAccountThenSignInWithIt() {
        // `System.nanoTime` makes the address new on each run, so the server does not report it as
        // already taken.
        String email = "w2a" + System.nanoTime() + "@example.com";
        register(registerScreen(), email, "secret1", "secret1");

        // The login screen that follows signs in with a plain button press, so it already holds
        // the new account.
        LoginActivity login = Jobs.started(LoginActivity.class);
        login.findViewById(R.id.login_btn).performClick();
        Jobs.started(StorageActivity.class);
        assertEquals(email, Config.getAccountName(Jobs.app()));
        assertEquals(email, HttpEngine.getInstance().getUserInfoData().getEmail());
    }

    /**
     * Each bad form replaces the dialog with its own tip, and none of them starts an activity.
     */
    @Test
    public void registerChecksTheFormBeforeAsking() {
        RegisterActivity screen = registerScreen();
        register(screen, "not-an-email", "secret1", "secret1");
        assertEquals(screen.getString(R.string.tip_dialog_error_email_format), latestDialog());
        register(screen, "w2a-short@example.com", "12345", "12345");
        assertEquals(screen.getString(R.string.tip_password_too_short), latestDialog());
        register(screen, "w2a-confirm@example.com", "secret1", "secret2");
        assertEquals(screen.getString(R.string.tip_passwords_different), latestDialog());
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }

    @Test
    public void registerATakenEmailShowsTheServersReason() {
        RegisterActivity screen = registerScreen();
        // This address is already registered on the server, so the dialog must carry the server's
        // reason.
        register(screen, "demo@example.com", "secret1", "secret1");
        Jobs.await("the server's reason", () -> latestDialog().contains("already registered"));
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }
}
