/*
 * Tests the calendar, photo and video picker, QR code and search screens under Robolectric, plus
 * the content provider's account and transfer tables. Each test builds its screen from an Intent,
 * drives it through views, dialogs or adapters, and checks the result code, the adapter state or
 * the provider rows. The tests share no state among themselves, but the provider test reads and
 * writes the app's database through the content resolver and the account and net helpers.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braveto.SyncAndPushJobsTest.Media;
import com.braveto.data.GridItemData;
import com.braveto.net.AccountManager;
import com.braveto.net.DatabaseColumns.AccountColumns;
import com.braveto.net.DatabaseColumns.NetColumns;
import com.braveto.net.NetManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The calendar, photo/video picker, QR code and search screens, and the transfer/account provider. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensJobsTest {

    @Test
    public void calendarReturnsTheChosenDate() {
        // The screen reads its starting date from the int array under the key "orignalDate", so
        // the picker should open on day 10.
        Intent start = new Intent(Jobs.app(), CalendarActivity.class).putExtra("orignalDate", new int[] { 2024, 1, 10 });
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, start).setup().get();
        // Tapping the year and month header opens a DatePickerDialog. It is fetched as the latest
        // dialog, so nothing else may open one in between.
        calendar.findViewById(R.id.yearMonthWeekNameLl).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(10, picker.getDatePicker().getDayOfMonth());
        // DatePicker months are zero-based, so 4 here is May. That is why the expected result
        // further down reads "2025:5:20".
        picker.updateDate(2025, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued date-set callback so the screen holds the new date before OK is pressed.
        ShadowLooper.idleMainLooper();

        // Drives the OK action straight through onOptionsItemSelected, using a menu item that
        // carries the btn_ok id.
        calendar.onOptionsItemSelected(TransfersJobsTest.item(R.id.btn_ok));
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
        assertEquals("2025:5:20", shadowOf(calendar).getResultIntent().getStringExtra(CalendarActivity.EXTRA_DATE));
    }

    @Test
    public void picVideoUploaderSelectsPhotosAndVideos() throws Exception {
        Media.start();
        // The same path is added twice. The photo grid later counts 2, so each media row becomes
        // its own cell even when the paths match.
        Media.add(Media.images, "DCIM/pic35.jpg");
        Media.add(Media.images, "DCIM/pic35.jpg");
        Media.add(Media.videos, "DCIM/video35.mp4");
        PicVideoUploaderActivity screen = Robolectric.buildActivity(PicVideoUploaderActivity.class).setup().get();
        ExpandableListView groups = (ExpandableListView) screen.findViewById(R.id.expandable_list);
        // Both groups (photos at 0, videos at 1) start out expanded.
        assertTrue(groups.isGroupExpanded(0) && groups.isGroupExpanded(1));

        // Taps photo cell 1 and video cell 0. The checks below show that only the tapped cells
        // become checked.
        GridView photos = tapCell(groups, 0, 1);
        GridView videos = tapCell(groups, 1, 0);
        assertEquals(2, photos.getAdapter().getCount());
        assertFalse(((GridItemData) photos.getAdapter().getItem(0)).isChecked());
        assertTrue(((GridItemData) photos.getAdapter().getItem(1)).isChecked());
        assertTrue(((GridItemData) videos.getAdapter().getItem(0)).isChecked());
    }

    @Test
    public void picVideoUploaderSaysWhenThereAreNoPhotosOrVideos() {
        Media.start();
        PicVideoUploaderActivity screen = Robolectric.buildActivity(PicVideoUploaderActivity.class).setup().get();
        ExpandableListView groups = (ExpandableListView) screen.findViewById(R.id.expandable_list);
        int[] tips = { R.string.tip_no_pic_in_sd_card, R.string.tip_no_video_in_sd_card };
        for (int group = 0; group < 2; group++) {
            // Each group has a single child row holding its grid. Passing a null convertView makes
            // the adapter build a fresh row.
            View child = groups.getExpandableListAdapter().getChildView(group, 0, true, null, groups);
            TextView none = (TextView) child.findViewById(R.id.empty);
            assertEquals(View.VISIBLE, none.getVisibility());
            assertEquals(screen.getString(tips[group]), none.getText().toString());
            assertEquals(View.GONE, child.findViewById(R.id.gridview).getVisibility());
        }
    }

    /**
     * Builds the group's grid row and clicks the given cell through the grid's own item-click
     * path. The grid is returned so the caller can read the checked state from its adapter.
     */
    private static GridView tapCell(ExpandableListView groups, int group, int cell) {
        GridView grid = (GridView) groups.getExpandableListAdapter().getChildView(group, 0, true, null, groups)
                .findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, 0);
        return grid;
    }

    @Test
    public void qrCodeScreenShowsTheCodeOfItsText() throws Exception {
        String text = "https://example.test/qr35";
        Intent start = new Intent(Jobs.app(), QrCodeGeneraterActivity.class)
                .putExtra(QrCodeGeneraterActivity.EXTRA_GENERATED_STRING, text);
        QrCodeGeneraterActivity screen = Robolectric.buildActivity(QrCodeGeneraterActivity.class, start).setup().get();
        // Reads back the bitmap that the screen put into its image view.
        Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        // Decodes the shown image with ZXing. A match with the input text proves the image is a
        // readable QR code of that exact string.
        assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void searchScreenOpens() {
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void downloadProviderServesTheTransferAndAccountTables() {
        // The nanoTime suffix gives each run its own account name, so rows left by earlier runs
        // cannot match the query.
        String name = "account35-" + System.nanoTime();
        AccountManager.addAccount(Jobs.app(), name);
        long id;
        // Not getAllAccount: it opens braveto.db by path, while the helper singleton keeps the first test's file.
        try (Cursor c = Jobs.app().getContentResolver().query(AccountColumns.CONTENT_URI, null, "name = ?", new String[] { name }, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndex(AccountColumns._ID));
        }
        assertEquals(name, AccountManager.getAccoutColumnById(Jobs.app(), id, AccountManager.COLUMNS_NAME));
        AccountManager.deleteItemById(Jobs.app(), id);
        // Once the row is deleted, the column lookup by that id yields null.
        assertEquals(null, AccountManager.getAccoutColumnById(Jobs.app(), id, AccountManager.COLUMNS_NAME));

        ContentValues row = new ContentValues();
        row.put("uri", "Documents/" + name);
        row.put("_data", Config.SDCARD_PATH + "/" + name);
        row.put("title", name);
        // Links the transfer row to the account that Config currently holds.
        row.put("account", Config.getAccountId(Jobs.app()));
        // The provider returns the new row's URI, and parseId takes the id from its last path
        // segment.
        long item = ContentUris.parseId(Jobs.app().getContentResolver().insert(NetColumns.CONTENT_URI, row));
        try (Cursor c = NetManager.getItemCursor(item)) {
            assertTrue(c.moveToFirst() && name.equals(c.getString(NetManager.COLUMNS_TITLE)));
        }
        NetManager.deleteNetItem(Jobs.app(), item);
        // After deleteNetItem, the info lookup for the same id gives null.
        assertEquals(null, NetManager.getDBItemInfo(item));
    }
}
