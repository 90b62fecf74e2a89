package com.braveto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.braveto.data.FileData;
import com.braveto.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Web pages opened through SSO, gkp:// and gkp2:// links. */
@RunWith(RobolectricTestRunner.class)
public class WebLinksJobsTest {

    private static String shown(FunctionExtendWebViewActivity web) throws IOException {
        return Jobs.page((WebView) web.findViewById(R.id.webview));
    }

    private static void assertPage(String title, String page) {
        // Jobs.page's text must begin with "200 " and hold the exact title tag. The whole text is
        // the failure message, so a wrong page shows up in the report.
        assertTrue(page, page.startsWith("200 ") && page.contains("<title>" + title + "</title>"));
    }

    @Test
    public void rightMenuOpensMyQrAndNoticesSignedIn() throws Exception {
        StorageActivity main = Jobs.signIn();
        ListView right = (ListView) main.getSlidingMenu().getSecondaryMenu().findViewById(R.id.list);
        // Row 0 of the right-hand menu leads to the QR page and row 1 to notices. The QR page must
        // name the signed-in user, demo.
        right.performItemClick(null, 0, 0);
        String myQr = shown(Jobs.started(FunctionExtendWebViewActivity.class));
        assertPage("My QR code", myQr);
        assertTrue(myQr.contains("<p>demo</p>"));
        right.performItemClick(null, 1, 1);
        assertPage("Notices", shown(Jobs.started(FunctionExtendWebViewActivity.class)));
    }

    @Test
    public void leftMenuLinkFromTheServerOpensThroughSso() throws Exception {
        StorageActivity main = Jobs.signIn();
        ListView left = main.getPageTabList();
        // The left list's links come from the server, so the test waits until row 5 exists. It
        // then clicks that row with a real view from the adapter.
        Jobs.await("the server's links", () -> left.getAdapter().getCount() > 5);
        left.performItemClick(left.getAdapter().getView(5, null, left), 5, 5);
        assertPage("Notices", shown(Jobs.started(FunctionExtendWebViewActivity.class)));
    }

    @Test
    public void shareQrPageShowsTheFilesLink() throws Exception {
        Jobs.signIn();
        Intent open = new Intent(Jobs.app(), ShareActivity.class).putExtra("fullpath", "notes.txt")
                .putExtra("filename", "notes.txt");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        // The click is repeated on each poll until an activity start is queued. peek leaves that
        // start in the queue for Jobs.started to take.
        Jobs.await("the QR page", () -> {
            share.findViewById(R.id.share_qr_btn).performClick();
            return shadowOf(Jobs.app()).peekNextStartedActivity() != null;
        });
        String page = shown(Jobs.started(FunctionExtendWebViewActivity.class));
        assertPage("notes.txt", page);
        // Besides the file's name as its title, the page must carry a /qr/f?code= link.
        assertTrue(page.contains("/qr/f?code="));
    }

    @Test
    public void findPasswordPageOpens() throws Exception {
        Jobs.signIn();
        // webview_type 3 selects the find-password page.
        Intent open = new Intent(Jobs.app(), FunctionExtendWebViewActivity.class).putExtra("webview_type", 3);
        assertPage("Find password", shown(Robolectric.buildActivity(FunctionExtendWebViewActivity.class, open).setup().get()));
    }

    @Test
    public void withoutTokenOrNetworkThePageOffersARetry() {
        // External storage is reported as mounted and the engine is released before going offline,
        // so the page opens with no token and no network. It must then offer the retry button.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
        Jobs.offline();
        Intent open = new Intent(Jobs.app(), FunctionExtendWebViewActivity.class).putExtra("webview_type", 0);
        FunctionExtendWebViewActivity web = Robolectric.buildActivity(FunctionExtendWebViewActivity.class, open).setup().get();
        assertNotNull(web.findViewById(R.id.webview_retry_btn));
    }

    private static View filePage(StorageActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Returns the first page in the pager whose storage_title is visible, or null. A visible
        // title is what marks the files page here.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View title = pager.getChildAt(i).findViewById(R.id.storage_title);
            if (title != null && title.getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void gkp2OpenLinkFromAColdStartShowsTheFolder() {
        // The link comes with the first intent of a cold start, so it must be handled while the
        // app signs in.
        StorageActivity main = Jobs.signIn(new Intent(Intent.ACTION_VIEW, Uri.parse("gkp2://open?fullpath=Documents/")));
        // filePage is called again inside the check, because the files page can appear or change
        // between polls.
        Jobs.await("the folder", () -> filePage(main) != null
                && "Documents".equals(((TextView) filePage(main).findViewById(R.id.storage_title)).getText().toString()));
        ListView files = ((PullToRefreshListView) filePage(main).findViewById(R.id.list)).getRefreshableView();
        boolean listed = false;
        // Every row is scanned and rows that are not FileData are skipped. Any row named
        // readme.txt, at any position, passes.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            Object row = files.getAdapter().getItem(i);
            listed |= row instanceof FileData && "readme.txt".equals(((FileData) row).getFilename());
        }
        assertTrue(listed);
    }

    /** Calls the server as the user of that token. */
    private static String get(String token, String url) {
        // The IOException is rethrown unchecked so that get can run inside polling lambdas.
        // HttpURLConnection throws on an error status when the body is read, so a failed call ends
        // the test. An empty token, as used for the sign-in call, still sends the header.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("x-gk-token", token);
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The "save to my files" link on the public page of a new folder in the token's user's files, shared by them. */
    private static String saveLink(String token, String folder) throws Exception {
        // The folder is made, then shared, and the share reply's JSON url is fetched as a public
        // page. The first href with a gkp or gkp2 scheme is taken from it. Because the href sits
        // in HTML, "&amp;" is turned back into "&". For example, "a=1&amp;b=2" becomes "a=1&b=2".
        String host = "http://" + Config.URL_HOST, path = URLEncoder.encode(folder, "UTF-8");
        get(token, host + "/m/file/add?fullpath=" + path);
        String share = get(token, host + "/m/share/content?fullpath=" + path);
        Matcher m = Pattern.compile("href=\"(gkp2?://[^\"]+)\"").matcher(get(token, new JSONObject(share).getString("url")));
        assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** Opens a link with the app while its main screen runs: StartActivity hands it on to StorageActivity. */
    private static void openWhileRunning(StorageActivity main, String link) {
        // StartActivity gets the link as a VIEW intent. Each started intent is consumed from the
        // queue and intents for other screens are dropped. Once an intent for StorageActivity
        // appears, it is delivered to the running main screen as a new intent, as the platform
        // would do for an activity already running.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Jobs.await("the link handed on", () -> {
            Intent next = shadowOf(Jobs.app()).getNextStartedActivity();
            if (next != null && StorageActivity.class.getName().equals(next.getComponent().getClassName())) {
                new Instrumentation().callActivityOnNewIntent(main, next);
                return true;
            }
            return false;
        });
    }

    @Test
    public void gkpSaveLinkWhileRunningSavesTheSharedFolder() throws Exception {
        StorageActivity main = Jobs.signIn();
        String name = "shared" + System.nanoTime();
        // The folder is shared from Documents/ of the signed-in user's own files. Its copy must
        // then show up at the root of the personal mount under the same name.
        openWhileRunning(main, saveLink(HttpEngine.getInstance().getToken(), "Documents/" + name + "/"));
        Jobs.await("the copy in my files", () -> HttpEngine.getInstance()
                .getFileInfoAysn(name + "/", HttpEngine.getInstance().getMountId(), "").getCode() == 200);
    }

    @Test
    public void gkpSaveLinkWithAWrongSignatureIsRefused() throws Exception {
        StorageActivity main = Jobs.signIn();
        String name = "shared" + System.nanoTime();
        openWhileRunning(main, saveLink(HttpEngine.getInstance().getToken(), "Documents/" + name + "/")
                .replaceAll("signature=[^&]*", "signature=forged"));
        // The wait passes only on a dialog with exactly this message.
        Jobs.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "this link is not valid".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void gkp2SaveAndCooperateLinksFromAColdStartEachDoTheirOwn() throws Exception {
        // alice's token comes from the password grant, with her password hashed by
        // Util.convert2MD532. get is called with an empty token because no user is signed in yet.
        String host = "http://" + Config.URL_HOST, alice = new JSONObject(get("", host
                + "/oauth/token?grant_type=password&username=alice&password=" + Util.convert2MD532("alice123"))).getString("access_token");
        String name = "coop" + System.nanoTime(), save = saveLink(alice, name + "/").replace("gkp://2", "gkp2://save");
        String sharedByAlice = host + "/m/member/shares?member_id=2";

        Jobs.signIn(new Intent(Intent.ACTION_VIEW, Uri.parse(save)));
        Jobs.await("the copy in my files", () -> HttpEngine.getInstance()
                .getFileInfoAysn(name + "/", HttpEngine.getInstance().getMountId(), "").getCode() == 200);
        // Saving copies the folder without joining it: the shares listed for member 2 must not
        // name it yet.
        assertFalse(get(HttpEngine.getInstance().getToken(), sharedByAlice).contains(name));

        // The cooperate form of the same link then has to add the folder to those shares, matched
        // by its exact JSON filename.
        Jobs.signIn(new Intent(Intent.ACTION_VIEW, Uri.parse(save.replace("gkp2://save", "gkp2://cooperate"))));
        Jobs.await("alice's folder shared to me", () -> get(HttpEngine.getInstance().getToken(), sharedByAlice)
                .contains("\"filename\":\"" + name + "\""));
    }
}
