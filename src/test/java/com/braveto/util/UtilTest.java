package com.braveto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.braveto.Config;
import com.braveto.HttpEngine;
import com.braveto.Jobs;
import com.braveto.R;
import com.braveto.StorageActivity;

import java.io.File;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Path building, size and time texts, hashes, local file moves and the image loader's lock that the file jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pathNameAndPartSplitAtTheLastSlash() {
        assertEquals("/c.txt", Util.getPathName("a/b/c.txt"));
        assertEquals("a.txt", Util.getPathName("a.txt"));
        assertEquals("a/b", Util.getPathPart("a/b/c.txt"));
        assertEquals("", Util.getPathPart("c.txt"));
        assertEquals("/team", Util.getTargetFolderName("my/team/"));
        assertEquals("doc", UtilFile.getExtension("a.b.doc"));
        assertEquals("", UtilFile.getExtension("dir.v2/README"));
    }

    @Test
    public void localPathsLiveUnderTheMountFolderThatClearCacheDeletes() {
        String tab = ctx.getResources().getStringArray(R.array.storage_tab_items)[1];
        String mountRoot = Config.getRootPath() + "/" + tab + "/" + HttpEngine.getInstance().getMountId() + "/";
        assertTrue(Config.getRootPath().startsWith(Config.SDCARD_PATH));
        assertEquals(mountRoot, Config.getLocalFilePath(""));
        assertEquals(mountRoot + "a/b.txt", Config.getLocalFilePath("/a/b.txt"));
        assertEquals(mountRoot + "a/b.txt", Config.getLocalFilePath("a/b.txt"));
    }

    @Test
    public void sizeAndTimeTexts() {
        assertEquals("512B", Util.getDownloadingText(0, 512));
        assertEquals("1.5MB/3.0MB", Util.getDownloadingText(3L * 1024 * 1024, 1536L * 1024));
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2024-01-02 03:04", Util.formateTime(1704164640L));
            assertEquals("2024/01/02", Util.formateTime(1704164640L * 1000L, "yyyy/MM/dd"));
        } finally {
            TimeZone.setDefault(saved);
        }
        long now = Util.getUnixDateline();
        assertTrue(Math.abs(now - System.currentTimeMillis() / 1000) <= 1);
        assertTrue(Util.timeago((int) (now - 300)).contains("5"));
    }

    @Test
    public void hashes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.convert2MD532("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.hex_sha1("abc"));
        String json = "{\"username\":\"张三\",\"id\":7}\n";
        String hidden = Util.strEnDecodeXor(json);
        assertFalse(json.equals(hidden));
        assertEquals(json, Util.strEnDecodeXor(hidden));
        assertEquals(Util.generateSignForOss("u", 1, 2L, "t"), Util.generateSignForOss("u", 1, 2L, "t"));
    }

    @Test
    public void uploadInfoHashesTheContent() throws Exception {
        File f = tmp.newFile("a.txt");
        UtilFile.writeFileData(f.getPath(), "abc", "UTF-8");
        UtilFile.FileInfo info = UtilFile.getFileInfo(ctx, Uri.fromFile(f));
        assertEquals("a.txt", info.filename);
        assertEquals(3, info.filesize);
        assertEquals(SHA1.hex_sha1("abc"), info.filehash);
    }

    @Test
    public void localCopiesFollowServerOperations() throws Exception {
        File dir = tmp.newFolder("files");
        File a = new File(dir, "a.txt");
        assertFalse("false means written", UtilFile.writeFileData(a.getPath(), "x", "UTF-8"));
        assertTrue(UtilFile.writeFileData(dir.getPath(), "x", "UTF-8"));

        assertTrue(Util.renameFile(a.getPath(), "b.txt"));
        File b = new File(dir, "b.txt");
        assertTrue(b.exists() && !a.exists());

        File target = new File(dir, "sub/c.txt");
        assertTrue(Util.copyFile(b.getPath(), target.getPath()));
        assertEquals("x", UtilFile.readFileData(target.getPath(), "UTF-8"));
        assertTrue(Util.moveFile(target.getPath(), new File(dir, "d.txt").getPath()));
        assertFalse(target.exists());
        assertFalse("no local copy, nothing to move", Util.moveFile(target.getPath(), b.getPath()));

        assertTrue(Util.deleteFile(dir.getPath() + "/"));
        assertFalse(dir.exists());
        assertTrue("a missing path is not an error", Util.deleteFile(dir.getPath()));
    }

    @Test
    public void gkpLinkReachesTheMainScreenWithItsExtras() {
        Util.gkpAction(ctx, "http://x/?go=gkp://2?fullpath=a%2Fb.txt&expires=99&signature=s");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra(StorageActivity.EXTRA_GKP_ACTION_TYPE, -1));
        assertEquals("a/b.txt", i.getStringExtra(StorageActivity.EXTRA_FILE_FULLPATH));
        assertEquals("99", i.getStringExtra(StorageActivity.EXTRA_GKP_EXPIRES));
        assertEquals("s", i.getStringExtra(StorageActivity.EXTRA_GKP_SIGNATURE));

        Util.gkpAction(ctx, "gkp2://goto?url=%2Fqr%2Fx&sso=1");
        i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("goto", i.getStringExtra(StorageActivity.EXTRA_GKP2_ACTION_TYPE));
        assertEquals(-1, i.getIntExtra(StorageActivity.EXTRA_GKP_ACTION_TYPE, -1));
        assertTrue(i.getBooleanExtra(StorageActivity.EXTRA_GKP_IS_NEED_SSO, false));
        assertEquals("/qr/x", i.getStringExtra(StorageActivity.EXTRA_GKP_URL));
    }

    @Test
    public void imagesHeldWhileTheListScrolledLoadWhenItsNewListingResetsTheLoader() throws InterruptedException {
        SyncImageLoader loader = new SyncImageLoader();
        loader.lock();
        final boolean[] answered = {false};
        loader.loadImage(0, "", new SyncImageLoader.OnImageLoadListener() {
            public void onImageLoad(Integer t, Drawable drawable) {
                answered[0] = true;
            }

            public void onError(Integer t) {
                answered[0] = true;
            }
        }, SyncImageLoader.IMAGE_TYPE_FILE);
        Thread.sleep(200); // the loader's thread now waits for the lock to open
        loader.restore();
        Jobs.await("the image's answer", () -> answered[0]);
    }
}
