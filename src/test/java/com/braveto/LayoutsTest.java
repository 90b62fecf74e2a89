/*
 * Inflates the app's layouts and checks that each holds a view of the type the app casts it to,
 * along with a few id relations the app relies on. Each CASES row names a layout, a view id (0
 * meaning the root) and the expected class. The first test inflates every row's layout with a
 * themed inflater, looks up the view, and asserts that it exists and has that type; failure
 * messages name the layout by its resource entry name. The second test uses a plain inflater to
 * check the root ids of two layouts, and that the four password field ids are consecutive.
 */
package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import com.braveto.adapter.*;
import com.braveto.camera.FocusRectangle;
import com.braveto.camera.PreviewFrameLayout;
import com.braveto.camera.RotateImageView;
import com.braveto.camera.ShutterButton;
import com.braveto.gallery.touchview.TouchImageView;
import com.braveto.gallery.touchwedgit.GalleryViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Inflates every layout the code uses and checks the view (id 0 = root) the code casts. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * A layout may appear in several rows so that more than one view is checked; grid_view, for
     * example, is checked for both its grid and its empty text. Because the check is isInstance, a
     * View.class row only proves the view is present. A subclass of the expected class also
     * passes.
     */
    private static final Object[][] CASES = {
        {R.layout.about, R.id.about_version_tv, TextView.class},
        {R.layout.alert_dialog_find_password, R.id.dialog_enter_email_edit, EditText.class},
        {R.layout.alert_dialog_new_dir, 0, LinearLayout.class},
        {R.layout.alert_dialog_new_dir, R.id.dialog_new_folder_edit, EditText.class},
        {R.layout.alert_dialog_new_txt_file, R.id.dialog_new_txt_edit, EditText.class},
        {R.layout.app_lock, R.id.pwd_et4, EditText.class},
        {R.layout.back_menu_list_item, 0, BackMenuItemView.class},
        {R.layout.bar_code_generater, R.id.iv_qr_image, ImageView.class},
        {R.layout.calendar, R.id.CalendarViewFlipper, ViewFlipper.class},
        {R.layout.calendar, R.id.yearMonthWeekNameLl, LinearLayout.class},
        {R.layout.camera_control_left, R.id.camera_flash_mode_btn, RotateImageView.class},
        {R.layout.camera_control_right, R.id.take_pic_imgbtn, ShutterButton.class},
        {R.layout.camera_setting_list_view, R.id.setting_list, ListView.class},
        {R.layout.camera_setting_menu, R.id.settting_item_whitebalance_ll, View.class},
        {R.layout.comments_item, 0, CommentsItemView.class},
        {R.layout.cover_page, 0, View.class},
        {R.layout.dialog_filter_list, R.id.action_spinner, Spinner.class},
        {R.layout.dialog_message_reply, R.id.comment, EditText.class},
        {R.layout.download_item, R.id.download_progress_layout, FrameLayout.class},
        {R.layout.dropdown_delete_item, R.id.dropdown_clear, ImageView.class},
        {R.layout.empty, R.id.empty, TextView.class},
        {R.layout.empty_imageview, 0, ImageView.class},
        {R.layout.expandablelistview, R.id.expandable_list, ExpandableListView.class},
        {R.layout.file_item, 0, FileItemView.class},
        {R.layout.fileupdate_child_ep_item, 0, UpdateItemChildView.class},
        {R.layout.fileupdate_group_ep_item, 0, UpdateItemGroupView.class},
        {R.layout.flash_mode_menu, R.id.btn_flash_off, RotateImageView.class},
        {R.layout.folder_view, android.R.id.tabhost, TabHost.class},
        {R.layout.folder_view, R.id.folder_ok_imgbtn, ImageButton.class},
        {R.layout.gallery_title_view, R.id.gallery_indexer_tv, TextView.class},
        {R.layout.gallery_view, R.id.viewer, GalleryViewPager.class},
        {R.layout.gokuai_camera, R.id.frame_layout, PreviewFrameLayout.class},
        {R.layout.gokuai_camera, R.id.focus_rectangle, FocusRectangle.class},
        {R.layout.grid_view, R.id.gridview, AutoMeasureGridView.class},
        {R.layout.grid_view, R.id.empty, TextView.class},
        {R.layout.grid_view_header, R.id.grid_header_tv, TextView.class},
        {R.layout.grid_view_upload_item, 0, GridViewItemLayout.class},
        {R.layout.grid_view_upload_item, R.id.upload_item_check_item_cb, CheckBox.class},
        {R.layout.image_detail_fragment, R.id.imageview, TouchImageView.class},
        {R.layout.lead_page_item_view, R.id.begin_gokuai_btn, Button.class},
        {R.layout.lead_pop_up_window, 0, LinearLayout.class},
        {R.layout.listview, 0, ListView.class},
        {R.layout.loading_pop_up_window, 0, View.class},
        {R.layout.loading_view, R.id.progress_horizontal_bar, ProgressBar.class},
        {R.layout.member_group_item, R.id.list, ListView.class},
        {R.layout.menu_frame, R.id.btn_qr_find, Button.class},
        {R.layout.menu_popup_window, R.id.pop_more_rl, RelativeLayout.class},
        {R.layout.out_of_network_view, R.id.retry_btn, Button.class},
        {R.layout.pager, R.id.pager, CustomViewPager.class},
        {R.layout.pull_to_refresh_expandable_list, R.id.pull_refresh_expandable_list, PullToRefreshExpandableListView.class},
        {R.layout.pull_to_refresh_listview, R.id.list, PullToRefreshListView.class},
        {R.layout.pull_to_refresh_scrollview, R.id.pull_refresh_scrollview, PullToRefreshScrollView.class},
        {R.layout.retry_view, R.id.webview_retry_btn, Button.class},
        {R.layout.scrolllinearlayout, R.id.ll, LinearLayout.class},
        {R.layout.search_view, 0, View.class},
        {R.layout.second_menu_frame, R.id.unlink_btn, Button.class},
        {R.layout.second_menu_item, R.id.second_menu_news, ImageView.class},
        {R.layout.share, R.id.share_msg_btn, LinearLayout.class},
        {R.layout.share_member_child_item, 0, ShareMemberItemView.class},
        {R.layout.start, R.id.start_version, TextView.class},
        {R.layout.storage_collapsible_search, R.id.search_key_word_et, EditText.class},
        {R.layout.tab_layout, R.id.text, TextView.class},
        {R.layout.tab_view, R.id.second_tab, LinearLayout.class},
        {R.layout.talk_item, 0, RemindItemView.class},
        {R.layout.talk_popup_window, R.id.pop_talk_ll, LinearLayout.class},
        {R.layout.transmite, R.id.empty_view, TextView.class},
        {R.layout.txt_saver, R.id.content_et, EditText.class},
        {R.layout.view, R.id.indicator, TabPageIndicator.class},
        {R.layout.web_view, R.id.webview, android.webkit.WebView.class},
        {R.layout.contact_item, 0, ContactItemView.class},
        {R.layout.member_child_item, 0, MemberItemView.class},
        {R.layout.group_item, 0, GroupItemView.class},
        {R.layout.favourate_item, 0, FavourateItemView.class},
        {R.layout.recycle_item, 0, RecycleItemView.class},
        {R.layout.localfile_item, 0, LocalFileItemView.class},
        {R.layout.relative_share_item, R.id.rl, RelativeLayout.class},
        {R.layout.file_version_item, R.id.file_version_btn_view, Button.class},
        {R.layout.share_member_group_item, R.id.list, ListView.class},
        {R.layout.lead_pager_view, R.id.pager, android.support.v4.view.ViewPager.class},
        {R.layout.qr_scanner, R.id.preview_view, android.view.SurfaceView.class},
        {R.layout.keyboard_aware_linearlayout, R.id.pull_refresh_expandable_list, PullToRefreshExpandableListView.class},
        {R.layout.login, R.id.login_account_lv, ListView.class},
        {R.layout.register, R.id.register_confirm_password_et, EditText.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeCasts() {
        // Inflates under the app's Sherlock light theme instead of the bare application context,
        // so theme attributes used in the layouts resolve as they do in the app.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_Sherlock_Light_DarkActionBar));
        for (Object[] c : CASES) {
            // No parent is given, so the root keeps no layout params from its XML. Only lookups
            // and types are checked, so that makes no difference here.
            View root = inflater.inflate((Integer) c[0], null);
            int id = (Integer) c[1];
            // Id 0 selects the root itself. Any other id is searched for with findViewById over
            // the whole inflated tree.
            View v = id == 0 ? root : root.findViewById(id);
            // Looks up the layout's resource entry name, such as "file_item", so a failure says
            // which layout broke.
            String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) c[0]);
            assertNotNull(name + " lacks its view", v);
            // The message carries the actual class name, so a mismatch shows what the layout
            // really contains.
            assertTrue(name + ": " + v.getClass().getName(), ((Class<?>) c[2]).isInstance(v));
        }
    }

    @Test
    public void rootIdsAndPasswordIdsFollowTheCode() {
        // No theme is needed here, because only root ids are read.
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // The listview and empty layouts must carry list and empty as their root ids, not only on
        // some child view.
        assertEquals(R.id.list, inflater.inflate(R.layout.listview, null).getId());
        assertEquals(R.id.empty, inflater.inflate(R.layout.empty, null).getId());
        // The four password field ids must be consecutive, so pwd_et1 plus an offset reaches each
        // one; for example, pwd_et1 + 3 is pwd_et4.
        assertEquals(R.id.pwd_et1 + 1, R.id.pwd_et2);
        assertEquals(R.id.pwd_et1 + 2, R.id.pwd_et3);
        assertEquals(R.id.pwd_et1 + 3, R.id.pwd_et4);
    }
}
