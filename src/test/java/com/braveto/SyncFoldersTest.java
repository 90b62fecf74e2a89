/*
 * Checks that the folder choice on SettingSyncActivity is stored and restored. The test makes
 * three folders under Config.SDCARD_PATH and opens the folder dialog from the screen's preference
 * list. It checks that DCIM starts ticked, ticks Music, confirms, and reads the stored value back
 * through Config. It then builds a fresh screen and checks that the stored choice comes back
 * ticked. Rows are found by their position among the ListPreference's entry values, so a folder
 * missing from those values gives index -1.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncFoldersTest {

    @Test
    public void checkedFoldersAreStoredColonSeparatedForSyncManager() {
        // mkdir returns full paths, which is the form index() looks up among the entry values and
        // the form the stored value joins.
        String dcim = mkdir("DCIM"), music = mkdir("Music");
        String notes = mkdir("Notes");
        SettingSyncActivity screen = Robolectric.buildActivity(SettingSyncActivity.class).setup().get();

        AlertDialog dialog = openFolderDialog(screen);
        // First run: DCIM is preselected as the default sync folder.
        ListView items = dialog.getListView();
        assertTrue(items.isItemChecked(index(screen, dcim)));
        // A click on a row of a checkable list toggles it, so Music becomes ticked while DCIM
        // stays ticked.
        items.performItemClick(null, index(screen, music), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm posted to the main looper before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();

        // SyncManager reads this value and splits it on ":".
        assertEquals(dcim + ":" + music, Config.getSyncMountDirs(screen));

        // Coming back to the screen shows the stored choice checked.
        screen = Robolectric.buildActivity(SettingSyncActivity.class).setup().get();
        // A new activity has no dialog state of its own, so the ticks it shows can only come from
        // the stored value.
        items = openFolderDialog(screen).getListView();
        assertTrue(items.isItemChecked(index(screen, dcim)));
        assertTrue(items.isItemChecked(index(screen, music)));
        // Notes exists as a folder but was never ticked, so its row must stay unchecked.
        assertFalse(items.isItemChecked(index(screen, notes)));
    }

    private static AlertDialog openFolderDialog(SettingSyncActivity screen) {
        // Row 0 is the "sync content" category, row 1 the folder choice.
        screen.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int index(SettingSyncActivity screen, String path) {
        // Returns -1 when the path is not among the entry values, for example when its folder was
        // not made before the screen was built.
        return Arrays.asList(((ListPreference) screen.findPreference("setting_sync_dirs_key")).getEntryValues())
                .indexOf(path);
    }

    private static String mkdir(String name) {
        File dir = new File(Config.SDCARD_PATH, name);
        dir.mkdirs();
        return dir.getPath();
    }
}
