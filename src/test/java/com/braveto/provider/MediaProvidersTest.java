package com.braveto.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.braveto.data.ImageData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Auto sync picks up only media files inside the chosen folders. */
@RunWith(RobolectricTestRunner.class)
public class MediaProvidersTest {

    /** Media store with four image rows. */
    public static class FakeMedia extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] { "/sd/DCIM/a.jpg", 1700000000L, 10L });
            c.addRow(new Object[] { "/sd/DCIM/sub/b.jpg", 1700000001L, 11L });
            c.addRow(new Object[] { "/sd/DCIMX/c.jpg", 1700000002L, 12L });
            c.addRow(new Object[] { "/sd/Music/d.jpg", 1700000003L, 13L });
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void keepsRowsUnderTheSyncFolders() {
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        List<?> list = new ImageProvider(RuntimeEnvironment.getApplication()).getList("/sd/DCIM:/sd/Music/", ":");
        List<String> paths = new ArrayList<>();
        for (Object o : list) {
            paths.add(((ImageData) o).getPath());
        }
        assertEquals("[/sd/DCIM/a.jpg, /sd/DCIM/sub/b.jpg, /sd/Music/d.jpg]", paths.toString());
        ImageData first = (ImageData) list.get(0);
        assertEquals("1700000000", first.getFiledate());
        assertEquals(10L, first.getFilesize());
        assertEquals(0, new ImageProvider(RuntimeEnvironment.getApplication()).getList("", ":").size());
    }
}
