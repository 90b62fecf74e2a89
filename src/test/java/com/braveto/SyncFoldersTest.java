package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyncFoldersTest {

    @Test
    public void checkedFoldersAreStoredColonSeparatedForSyncManager() {
        String dcim = mkdir("DCIM"), music = mkdir("Music");
        mkdir("Notes");
        SettingSyncActivity screen = Robolectric.buildActivity(SettingSyncActivity.class).setup().get();

        AlertDialog dialog = openFolderDialog(screen);
        // First run: DCIM is preselected as the default sync folder; entries are sorted by name.
        ListView items = dialog.getListView();
        assertEquals(3, items.getCount());
        assertTrue(items.isItemChecked(0));
        items.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // SyncManager reads this value and splits it on ":".
        assertEquals(dcim + ":" + music, Config.getSyncMountDirs(screen));
        Preference dirs = screen.findPreference("setting_sync_dirs_key");
        assertEquals(dcim + "等2个文件夹", dirs.getSummary().toString());

        // Coming back to the screen shows the stored choice checked.
        screen = Robolectric.buildActivity(SettingSyncActivity.class).setup().get();
        items = openFolderDialog(screen).getListView();
        assertTrue(items.isItemChecked(0));
        assertTrue(items.isItemChecked(1));
        assertFalse(items.isItemChecked(2));
    }

    private static AlertDialog openFolderDialog(SettingSyncActivity screen) {
        // Row 0 is the "sync content" category, row 1 the folder choice.
        screen.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String mkdir(String name) {
        File dir = new File(Config.SDCARD_PATH, name);
        dir.mkdirs();
        return dir.getPath();
    }
}
