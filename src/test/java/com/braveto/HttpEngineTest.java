/*
 * Checks how HttpEngine reports failures to the listeners its callers pass in: a refused login, a
 * device with no network, an access token that is lost and then renewed, and a server error on a
 * file call. Before each test, setUp calls HttpEngine.realseEngine. Each test then starts an async
 * call with a recording Listener and runs the main looper through Jobs.await until the last
 * recorded callback is an "end". The Listener fails the test if any callback arrives off the main
 * looper, and it keeps the object and error id from the latest onReceivedData. Tests that need a
 * session log in first, passing the password through Util.convert2MD532 as loginAsync expects.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.braveto.data.FileOperationData;
import com.braveto.data.OauthData;
import com.braveto.data.UserInfoData;
import com.braveto.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error paths the callers of HttpEngine handle, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {

    /** Records the callbacks; they must all arrive on the UI thread. */
    static class Listener implements HttpEngine.DataListener {
        /**
         * Callbacks are stored in arrival order as "start N", "data N" or "end N", where N is the
         * api id, so a test can compare the whole list at once. For example, a login gives start
         * 1, data 1, end 1.
         */
        final List<String> calls = new ArrayList<>();
        Object obj;
        /**
         * Starts at -1 so a test can tell that onReceivedData never ran from a run that set 0 or
         * 1.
         */
        int errorId = -1;

        private void add(String call) {
            // Fails the test at the first callback the engine delivers from a worker thread
            // instead of the main looper.
            assertTrue(call + " off the UI thread", Looper.myLooper() == Looper.getMainLooper());
            calls.add(call);
        }

        @Override
        public void onRequestStart(int apiId) {
            add("start " + apiId);
        }

        @Override
        public void onReceivedData(int apiId, Object object, int errorId) {
            add("data " + apiId);
            this.obj = object;
            this.errorId = errorId;
        }

        @Override
        public void onRequestEnd(int apiId) {
            add("end " + apiId);
        }

        Listener await() {
            // Returns only once the newest entry is an end callback. Anything the engine reports
            // after that is not waited for.
            Jobs.await("the reply", () -> !calls.isEmpty() && calls.get(calls.size() - 1).startsWith("end"));
            return this;
        }
    }

    private static Listener login(String password) {
        Listener l = new Listener();
        HttpEngine.getInstance().loginAsync(Jobs.USER, Util.convert2MD532(password), l);
        return l.await();
    }

    @Before
    public void setUp() {
        // Calls realseEngine so the test starts without a token or mount id left over from an
        // earlier test.
        HttpEngine.realseEngine();
    }

    @Test
    public void wrongPasswordIsRefusedWithTheOauthError() {
        Listener l = login("not-the-password");
        // Exactly three callbacks, all for api id 1, in start, data, end order.
        assertEquals(List.of("start 1", "data 1", "end 1"), l.calls);
        OauthData data = (OauthData) l.obj;
        assertEquals(400, data.getCode());
        assertEquals("invalid_grant", data.getErrorDesc());
        // A refused login must leave the engine without a token.
        assertNull(HttpEngine.getInstance().getToken());
    }

    @Test
    public void withoutNetworkNothingIsSentAndErrorIdIsOne() {
        ConnectivityManager cm = (ConnectivityManager) Jobs.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device looks offline, so the engine must fail with error
        // id 1, pass no object and keep no token.
        shadowOf(cm).setActiveNetworkInfo(null);
        Listener l = new Listener();
        HttpEngine.getInstance().loginAsync(Jobs.USER, Util.convert2MD532(Jobs.PASSWORD), l);
        l.await();
        assertEquals(1, l.errorId);
        assertNull(l.obj);
        assertNull(HttpEngine.getInstance().getToken());
    }

    @Test
    public void aLostAccessTokenIsRefreshedAndTheCallRepeated() {
        assertEquals(200, ((OauthData) login(Jobs.PASSWORD).obj).getCode());
        String first = HttpEngine.getInstance().getToken();
        // Releasing the engine drops the first token. The user-info call that follows can only
        // succeed if the engine gets a new token by itself, and the later checks require that
        // token to differ from the first.
        HttpEngine.realseEngine();

        Listener l = new Listener();
        HttpEngine.getInstance().getUserInfoAsync(Jobs.app(), l);
        UserInfoData info = (UserInfoData) l.await().obj;
        assertEquals(200, info.getCode());
        assertEquals(Jobs.USER, info.getUsername());
        assertNotNull(HttpEngine.getInstance().getToken());
        assertFalse(first.equals(HttpEngine.getInstance().getToken()));
        // The engine's mount id must match the one in the user-info reply.
        assertEquals(info.getMountId(), HttpEngine.getInstance().getMountId());
    }

    @Test
    public void aServerErrorComesBackWithItsMessage() {
        // A login plus a user-info fetch gives the engine the mount id that the delete call needs.
        login(Jobs.PASSWORD);
        Listener info = new Listener();
        HttpEngine.getInstance().getUserInfoAsync(Jobs.app(), info);
        info.await();

        Listener l = new Listener();
        HttpEngine engine = HttpEngine.getInstance();
        // Deleting a file that does not exist must come back as a 404 with a non-empty message.
        // The local path passed in, "/x", must be echoed in the reply.
        engine.deleteFileAsync(engine.getMountId(), "no-such-file.txt", "no-such-file.txt", "/x", l);
        FileOperationData data = (FileOperationData) l.await().obj;
        assertEquals(404, data.getCode());
        assertFalse(data.getErrnoMsg().isEmpty());
        assertEquals("/x", data.getFileLocalPath());
    }
}
