/*
 * Drives the main screen's two sliding menus after Jobs.signIn. Rows of the left menu turn the
 * ViewPager, move the selected flag and close the menu. Once the server's reply adds a sixth row,
 * that row opens a web page with single sign-on. Each row of the right menu starts its own screen,
 * which is checked through the next intent the app started. The last check makes unhandled intents
 * throw, so the market row shows its toast instead.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braveto.data.BackMenuData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The left menu's pages and the server's extra links, and the right menu's items. */
@RunWith(RobolectricTestRunner.class)
public class MenusJobTest {

    /**
     * Clicks the row with a newly built row view, then returns the next activity intent the app
     * started, or null if it started none.
     */
    private static Intent tap(ListView menu, int row) {
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        return shadowOf(Jobs.app()).getNextStartedActivity();
    }

    @Test
    public void leftMenuTurnsPagesAndOpensTheServersLink() {
        StorageActivity a = Jobs.signIn();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        ListView left = a.getPageTabList();
        // The action bar's home item opens the left menu.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.getSlidingMenu().isMenuShowing());
        // Tapping row 4 must show page 4, close the menu, and move the selected flag from row 1 to
        // row 4.
        tap(left, 4);
        assertEquals(4, pager.getCurrentItem());
        assertFalse(a.getSlidingMenu().isMenuShowing());
        assertTrue(((BackMenuData) left.getAdapter().getItem(4)).isSelected());
        assertFalse(((BackMenuData) left.getAdapter().getItem(1)).isSelected());
        tap(left, 1);
        assertEquals(1, pager.getCurrentItem());

        // The sixth row only appears after the server's reply has been handled, so this waits for
        // the count to reach 6 before tapping row 5.
        Jobs.await("the server's extra link", () -> left.getAdapter().getCount() == 6);
        Intent link = tap(left, 5);
        assertEquals(FunctionExtendWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertTrue(link.getStringExtra(FunctionExtendWebViewActivity.EXTRA_WEBVIEW_URL).endsWith("/storage/mobile_notice"));
        // The link must be opened with the need-visit-SSO extra set to true. The default of false
        // means a missing extra fails the check.
        assertTrue(link.getBooleanExtra(FunctionExtendWebViewActivity.EXTRA_WEBVIEW_NEED_VISIT_SSO, false));
    }

    @Test
    public void rightMenuItemsOpenTheirScreens() {
        StorageActivity a = Jobs.signIn();
        View right = a.getSlidingMenu().getSecondaryMenu();
        ListView items = (ListView) right.findViewById(R.id.list);
        assertEquals(Jobs.USER, ((TextView) right.findViewById(R.id.username_tv)).getText().toString());

        // Rows 0 and 1 open the web view screen in two modes, QR code and notices, told apart by
        // the type extra.
        assertEquals(FunctionExtendWebViewActivity.WEBVIEW_TYPE_SHOW_MYQR,
                tap(items, 0).getIntExtra(FunctionExtendWebViewActivity.EXTRA_WEBVIEW_TYPE, -1));
        // A saved push message count of 3 must be reset to 0 once the notices row has been opened.
        Config.savePushMessageCount(a, 3);
        assertEquals(FunctionExtendWebViewActivity.WEBVIEW_TYPE_NOTICE,
                tap(items, 1).getIntExtra(FunctionExtendWebViewActivity.EXTRA_WEBVIEW_TYPE, -1));
        assertEquals(0, Config.getPushMessageCount(a));
        assertEquals(SettingActivity.class.getName(), tap(items, 2).getComponent().getClassName());
        // Row 3 asks a market app to show the app's own page.
        assertEquals(Uri.parse("market://details?id=com.braveto"), tap(items, 3).getData());
        assertEquals(TransManagerActivity.class.getName(), tap(items, 4).getComponent().getClassName());

        // With activity checks on, startActivity throws when no activity can handle an intent.
        // Tapping the market row again must then show the no_way_to_visit_market toast instead.
        shadowOf(Jobs.app()).checkActivities(true);
        tap(items, 3);
        assertEquals(a.getString(R.string.no_way_to_visit_market), ShadowToast.getTextOfLatestToast());
    }
}
