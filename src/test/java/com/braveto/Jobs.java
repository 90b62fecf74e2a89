package com.braveto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.braveto.util.Util;
import com.braveto.util.UtilOffline;

/** Runs the app's jobs the way a user starts them: the main looper run forward, the activities it starts. */
public final class Jobs {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo123";

    private Jobs() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) forward until the condition holds, for at most 20 s of real time. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the app starts an activity of the given class and creates it with the app's intent. */
    public static <T extends Activity> T started(Class<T> type) {
        final Intent[] found = new Intent[1];
        await(type.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Launches the app as after an earlier sign-in (account saved, nothing cached), up to the main screen. */
    public static StorageActivity signIn() {
        return signIn(new Intent(Intent.ACTION_MAIN));
    }

    /** The same, with StartActivity started by that intent (a link it is opened with, say). */
    public static StorageActivity signIn(Intent start) {
        return signIn(start, USER, PASSWORD);
    }

    /** The same, as another user. */
    public static StorageActivity signIn(Intent start, String user, String password) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
        UtilOffline.delUserInfo();
        Config.saveAccount(app(), user, Util.convert2MD532(password));
        Config.saveVersion(app());
        Robolectric.buildActivity(StartActivity.class, start).setup();
        return started(StorageActivity.class);
    }

    /** The SHA-1 of the bytes in hex, as the server names file contents. */
    public static String sha1(byte[] bytes) throws java.security.NoSuchAlgorithmException {
        return String.format("%040x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(bytes)));
    }

    /** Takes the device off the network: the app's calls then end with its "no network" error (1). */
    public static void offline() {
        shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /**
     * What a WebView of the app shows: its last address fetched, each redirect first offered to the app's
     * WebViewClient as the WebView does, with the cookie the server set. Returns "code body".
     */
    public static String page(android.webkit.WebView view) throws java.io.IOException {
        org.robolectric.shadows.ShadowWebView web = shadowOf(view);
        await("a page to load", () -> web.getLastLoadedUrl() != null);
        String cookie = "";
        for (int redirects = 0;; redirects++) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(web.getLastLoadedUrl()).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cookie", cookie);
            String next = c.getHeaderField("Location"), set = c.getHeaderField("Set-Cookie");
            cookie = set != null ? set.split(";")[0] : cookie;
            if (next == null || redirects == 5) {
                java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                return c.getResponseCode() + " " + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            String before = web.getLastLoadedUrl();
            if (!web.getWebViewClient().shouldOverrideUrlLoading(view, next) && before.equals(web.getLastLoadedUrl())) {
                view.loadUrl(next);
            }
        }
    }
}
