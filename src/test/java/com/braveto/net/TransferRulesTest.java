package com.braveto.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import android.database.Cursor;
import android.net.Uri;

import com.braveto.Config;
import com.braveto.HttpEngine;
import com.braveto.Jobs;
import com.braveto.data.FileData;
import com.braveto.util.Util;

/** Transfers that meet an error status: through a loopback proxy before the stand-in that fails chosen requests. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    private static final int CHUNK = 65536;

    /** "path" or "path range" of a request to fail once: with this status, or (negative) after forwarding it. */
    private final Map<String, Integer> fail = new ConcurrentHashMap<>();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private com.sun.net.httpserver.HttpServer proxy;
    private String target;

    @Before
    public void startProxy() throws IOException {
        Jobs.signIn();
        target = Config.URL_HOST;
        proxy = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", this::handle);
        proxy.start();
        Config.URL_HOST = "127.0.0.1:" + proxy.getAddress().getPort();
    }

    @After
    public void stopProxy() {
        Config.URL_HOST = target;
        proxy.stop(0);
    }

    @Test
    public void aDownloadAnsweredWithAnErrorStatusLeavesNoFinishedFile() throws Exception {
        String name = upload("rulesdl", new byte[3000]).getName();
        HttpEngine e = HttpEngine.getInstance();
        FileData info = e.getFileInfoAysn(name, e.getMountId(), "");
        File local = new File(Config.SDCARD_PATH, "dl-" + name);
        fail.put("/m/file/download", 500);
        Util.dealDownloadFile(Jobs.app(), e.getMountId(), name, info.getFilehash(), info.getFilesize(), local.getPath(), 0, "");
        Jobs.await("the download to end", () -> fail.isEmpty() && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotEquals(4, status(local.getName()));
        assertEquals(0, local.length());
    }

    @Test
    public void anUploadResumedAfterA409EndsWithTheServerHoldingTheRightBytes() throws Exception {
        fail.put("/upload/upload_part 65536-131071", 500);
        fail.put("/upload/upload_part 131072-196607", -500);
        uploadAndReadBack("rules409");
        assertTrue(replies.contains("/upload/upload_part 409"));
    }

    @Test
    public void anUploadResumedAfterA401EndsWithTheServerHoldingTheRightBytes() throws Exception {
        fail.put("/upload/upload_part 131072-196607", 401);
        uploadAndReadBack("rules401");
    }

    private void uploadAndReadBack(String test) throws Exception {
        byte[] content = new byte[4 * CHUNK + 1234];
        new Random().nextBytes(content);
        String name = upload(test, content).getName();
        assertTrue("every failure met", fail.isEmpty());
        HttpEngine e = HttpEngine.getInstance();
        try (InputStream in = new URL(e.getDownloadFileUrl(name, e.getMountId(), "")).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    /** Uploads content from the phone into My files; the row must end finished. */
    private static File upload(String test, byte[] content) throws IOException {
        File file = new File(Config.SDCARD_PATH, test + "-" + System.nanoTime() + ".bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        HttpEngine.getInstance().uploadFile(HttpEngine.getInstance().getMountId(), "", Uri.fromFile(file), 0);
        Jobs.await("the upload to end", () -> status(file.getName()) >= 4);
        assertEquals(4, status(file.getName()));
        return file;
    }

    private static int status(String title) {
        try (Cursor c = Jobs.app().getContentResolver().query(DatabaseColumns.NetColumns.CONTENT_URI, new String[] { "status" },
                "title = ?", new String[] { title }, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private void handle(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("x-gk-upload-range");
        Integer rule = fail.remove(range == null ? path : path + " " + range);
        byte[] body = ex.getRequestBody().readAllBytes();
        int code = rule == null ? 0 : Math.abs(rule);
        String type = "application/json; charset=utf-8";
        if (rule == null || rule < 0) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + target + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            ex.getRequestHeaders().forEach((k, v) -> c.setRequestProperty(k, v.get(0)));
            if (ex.getRequestMethod().matches("POST|PUT")) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            body = new String(in == null ? new byte[0] : in.readAllBytes(), ISO_8859_1).replace(target, Config.URL_HOST).getBytes(ISO_8859_1);
            replies.add(path + " " + c.getResponseCode());
            code = rule == null ? c.getResponseCode() : code;
            type = rule == null && c.getContentType() != null ? c.getContentType() : type;
        }
        if (rule != null) {
            body = ("{\"error_code\":" + code + ",\"error_msg\":\"proxy\"}").getBytes(ISO_8859_1);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
