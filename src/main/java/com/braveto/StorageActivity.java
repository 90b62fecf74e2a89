package com.braveto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.BackMenuAdapter;
import com.braveto.adapter.BackMenuItemView;
import com.braveto.adapter.ContactItemView;
import com.braveto.adapter.CustomViewPager;
import com.braveto.adapter.FavourateItemView;
import com.braveto.adapter.FileItemView;
import com.braveto.adapter.FileListAdapter;
import com.braveto.adapter.FilePagerAdapter;
import com.braveto.adapter.RecycleListAdapter;
import com.braveto.adapter.RelativeListAdapter;
import com.braveto.adapter.RelativeShareItemView;
import com.braveto.adapter.UpdateItemChildView;
import com.braveto.camera.CameraActivity;
import com.braveto.data.BackMenuData;
import com.braveto.data.BaseData;
import com.braveto.data.ContactData;
import com.braveto.data.FileData;
import com.braveto.data.FileOperationData;
import com.braveto.data.FilterActData;
import com.braveto.data.FilterListData;
import com.braveto.data.FilterMembersData;
import com.braveto.data.OauthData;
import com.braveto.data.RelativeShareData;
import com.braveto.data.RelativeShareListData;
import com.braveto.data.UserInfoData;
import com.braveto.data.VersionData;
import com.braveto.net.NetManager;
import com.braveto.net.UIConstant;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilFile;
import com.braveto.util.UtilOffline;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Extends the sliding-menu base activity, whose getSlidingMenu, toggle, getPageTabList, getHandler
 * and resetMessage are used here. It implements HttpEngine.DataListener so it can pass itself to
 * HttpEngine requests and receive their results in onReceivedData, onRequestStart and
 * onRequestEnd.
 */
@SuppressWarnings("deprecation")
public class StorageActivity extends BaseSlidingActivity implements HttpEngine.DataListener {

    /**
     * Context-menu group and item ids for the update list on page 0. onContextItemSelected tells
     * groups apart first, so item ids may repeat across groups: the item value 1 means folder-open
     * here but folder-rename in the folder group. The five group ids in this class (1 to 5) are
     * all distinct, and that dispatch depends on it.
     */
    private static final int ID_GROUP_FILEUPDATEFILE = 1;

    private static final int ID_GROUP_FILEUPDATEFILE_ENTER = 0;

    private static final int ID_GROUP_FILEUPDATEFILE_DIR_OPEN = 1;

    private static final int ID_GROUP_FILEUPDATEFILE_FILE_OPEN = 2;

    private static final int ID_GROUP_FILEUPDATEFILE_TALK = 3;

    private static final int ID_GROUP_FILEUPDATEFILE_SHARE = 4;
    
    private static final int ID_GROUP_FILEUPDATEFILE_RECOVER = 5;
    
    private static final int ID_GROUP_FILEUPDATEFILE_COMPELETE_DELETE = 6;

    /**
     * Group and item ids for the favourites page (page 2). The group id 4 must stay different from
     * the other four groups, while the item values 0 to 7 only need to be unique inside this
     * group.
     */
    private static final int ID_GROUP_FAVOURATE = 4;

    private static final int ID_GROUP_FAVOURATE_OPEN = 0;

    private static final int ID_GROUP_FAVOURATE_FOLDER_OPEN = 1;

    private static final int ID_GROUP_FAVOURATE_CANCEL_FAVOURATE = 2;

    private static final int ID_GROUP_FAVOURATE_ENTER = 3;

    private static final int ID_GROUP_FAVOURATE_TALK = 4;

    private static final int ID_GROUP_FAVOURATE_SHARE = 5;

    private static final int ID_GROUP_FAVOURATE_DELETE_LOCAL = 6;

    private static final int ID_GROUP_FAVOURATE_VERSION =7;

    /**
     * Group and item ids for the contacts page (page 3). Dial and SMS are only added when the
     * contact has a non-empty phone, and email only when Config.isSpecialEmail rejects the
     * address.
     */
    private static final int ID_GROUP_CONTACT = 5;

    private static final int ID_GROUP_CONTACT_DIAL = 0;

    private static final int ID_GROUP_CONTACT_SMS = 1;

    private static final int ID_GROUP_CONTACT_EMAIL = 2;

    private static final int ID_GROUP_CONTACT_VIEW_DETAIL = 3;
    
    /**
     * Group ids for folder rows and file rows on the file page (page 1). onCreateContextMenu picks
     * one of the two from FileData.getDir(), so a single menu never mixes items from both groups.
     */
    private static final int Id_Group_Folder = 2;
    
    private static final int Id_Group_File = 3;
    
    private static final int Id_Group_Folder_Open = 0;
    
    private static final int Id_Group_Folder_Rename = 1;
    
    private static final int Id_Group_Folder_Delete = 2;
    
    private static final int Id_Group_Folder_Send = 3;
    
    private static final int Id_Group_Folder_Talk = 4;
    
    private static final int Id_Group_Folder_Share = 5;
    
    private static final int Id_Group_Folder_Favourate = 6;
    
    /**
     * Item ids inside the file group. The favourite item uses one id for both adding and removing,
     * and showFavourateOperation decides which at selection time from FileData.isFavourate().
     */
    private static final int Id_Group_File_Open= 0;

    private static final int Id_Group_File_Send = 1;

    private static final int Id_Group_File_Download = 2;

    private static final int Id_Group_File_Rename = 3;

    private static final int Id_Group_File_Delete = 4;

    private static final int Id_Group_File_DeleteLocal = 5;

    private static final int Id_Group_File_ReLoad = 6;

    private static final int Id_Group_File_Move = 7;

    private static final int Id_Group_File_Lock = 8;

    private static final int Id_Group_File_Unlock = 9;

    private static final int Id_Group_File_Favourate = 10;

    private static final int Id_Group_File_Talk = 11;

    private static final int Id_Group_File_Share = 12;
    
    private static final int Id_Group_File_Version=13;

    private final String LOG_TAG = "StorageActivity";

    /**
     * Intent extra keys shared with other screens. onNewIntent reads the redirect, news,
     * cleared-cache and org-share keys, while showShare, showVersion, createPicture and
     * createTxtFile write the file keys when starting other activities.
     */
    public static final String EXTRA_MOUNT_ID = "mount_id";

    public static final String EXTRA_FILE_NAME = "filename";

    public static final String EXTRA_FILE_FULLPATH = "fullpath";

    public static final String EXTRA_DIR = "dir";

    public static final String EXTRA_FILE_SIZE = "file_size";

    public static final String EXTRA_THUMB_SMALL = "thumb_samll";

    public static final String EXTRA_CLEADED_CACHE = "cleared_cache";

    public static final String EXTRA_HAS_NEWS = "has_news";

    public static final String EXTRA_FILE_REDIRECT = "file_redirect";

    public static final String EXTRA_FILE_VERSION = "version";

    public static final String EXTRA_ORG_SHARE = "org_share";

    // 传递需要上传的文件路径
    public static final String EXTRA_UPLOAD_PATH = "uploadPath";

    public static final String EXTRA_SHARE = "share";

    public static final String EXTRA_NEED_REFRESH_USERINFO = "need_refresh_userinfo";

    /**
     * Keys of a link-style action carried by an incoming intent. EXTRA_GKP_ACTION_TYPE holds an
     * int code and EXTRA_GKP2_ACTION_TYPE a word such as open, goto, save or cooperate;
     * onNewIntent reads the word form only when the int form is absent (-1).
     */
    public static final String EXTRA_GKP_ACTION_TYPE = "gkp_action_type";

    public static final String EXTRA_GKP2_ACTION_TYPE = "gkp2_action_type";

    public static final String EXTRA_GKP_URL = "url";

    public static final String EXTRA_GKP_IS_NEED_SSO = "sso";

    public static final String EXTRA_GKP_EXPIRES = "expires";

    public static final String EXTRA_GKP_SIGNATURE = "signature";
    
    /**
     * EXTRA_LOCAL_PATH_FILENAMES carries the names of all listed rows to the text editor in
     * createTxtFile. EXTRA_NAME_FULLPATHS is read back from the delete request's result in
     * onActivityResult.
     */
    public static final String EXTRA_LOCAL_PATH_FILENAMES = "localPath_filenames";
    
    public static final String EXTRA_NAME_FULLPATHS="fullpaths";
    
    public static final String EXTRA_SHARE_CMD="share_cmd";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     * RequestCode_Get_Copy_Path and RequestCode_Get_Move_Path return only a target folder; the
     * source paths wait in tempFullPaths meanwhile.
     */
    private final int RequestCode_Create_Picture = 1000;

    private final int RequestCode_Create_Video = 1001;

    private final int RequestCode_Create_Audio = 1002;

    private final int RequestCode_Create_Delete=1003;
    
    private final int RequestCode_Get_Copy_Path=1004;
    
    private final int RequestCode_Get_Move_Path=1005;
    
    public static final int RequestCode_Share_Finish=1006;
    
    public static final int RequestCode_Get_Bar_Code=1007;
    
    public static final int RequestCode_View_Pic_Finish=1009;
    
    public static final int RequestCode_Install_Apk =1010;
     
    /**
     * Static handle to the activity, set in onCreate. It is read through getStorageInstance and by
     * the handler when it dismisses the loading dialog.
     */
    public static StorageActivity instance = null;

    /**
     * True while the search action view is expanded. The expand and collapse listeners in
     * onCreateOptionsMenu set it, and the progress-bar and add-menu code check it so they do not
     * show items the search listeners hid.
     */
    private boolean isSearching = false;
    
    /**
     * Search field inside the action view that btn_search installs; fetched again each time the
     * search item is selected.
     */
    private EditText searchEditText;

    public static StorageActivity getStorageInstance() {
        return instance;
    }
    
    public boolean isSearching(){
        return isSearching;
    }

    /**
     * Read by the receiver's connect callback to check the active network; assigned in onCreate.
     */
    private ConnectivityManager mNetworkConnectivityManager;

    /**
     * Delay in milliseconds before a queued MSG_REFRESH runs. requestRefresh restarts it on every
     * call, so a burst of upload completions yields one refresh 3 s after the last of them.
     */
    static final int REFRESH_DELAY_TIME = 3000;

    /**
     * Delay in milliseconds before the startup version check; checkVersion queues
     * MSG_CHECK_VERSION with it.
     */
    static final int CHECK_VERSION_DELAY_TIME = 2000;

    /**
     * Message codes for mMsgHandler. onDestroy removes the pending refresh, version, login and
     * user-info messages and queues MSG_DISMISS_DIALOG instead.
     */
    static final int MSG_REFRESH = 1;

    static final int MSG_DISMISS_DIALOG = 2;

    static final int MSG_CHECK_VERSION = 3;

    static final int MSG_LOGIN = 4;

    static final int MSG_GET_USERINFO = 5;

    /**
     * Retry delay of 60000 ms (one minute) for login and user-info requests that failed or
     * returned no object; used by onReceivedData and showLoginError.
     */
    static final int REFRESH_USERINFO_DELAYTIME = 60000;

    /**
     * Date last chosen in the calendar dialog, held as Calendar fields with the month zero-based.
     * Zero in the date or the year means not yet set; the month is not tested because 0 is a valid
     * month. calendarInit fills all three from today.
     */
    private int mCalendarYear;

    private int mCalendarMonth;

    private int mCalendarDate;

    /**
     * Guide overlay shown in mLeadPopupWindow. Its click handler moves it from the first step to
     * the second by changing gravity and image.
     */
    private View mPopView;

    /**
     * Content of mCoverPop, a full-screen popup whose touch-down hides the adapter's popup and the
     * cover itself.
     */
    private View mCoverView;

    private View mSearchView;

    /**
     * Full-screen guide popup opened from onAttachedToWindow after a version change.
     */
    private PopupWindow mLeadPopupWindow;

    private PopupWindow mCoverPop;

    /**
     * Dialog listing the shares with one contact. It is kept in a field because the list click
     * listeners dismiss it, and those listeners are created before the dialog is built.
     */
    private AlertDialog mRelativeShareAlerDialog;

    /**
     * Modes for the multi-select action mode. onPrepareActionMode shows action item 0 for delete,
     * 1 for move, 2 for copy, and items 3 and 4 for the general multi mode.
     */
    private static final int OPERATION_MODE_MOVE = 0;

    private static final int OPERATION_MODE_COPY = 1;

    private static final int OPERATION_MODE_DELETE = 2;

    private static final int OPERATION_MODE_MUTI = 3;

    /**
     * Row long-pressed on the file page. onCreateContextMenu stores it because
     * onContextItemSelected receives only the chosen menu item.
     */
    private FileData showDataFile;

    /**
     * Single adapter behind all five pager pages. It exposes each page's list, a loaded flag per
     * page and the current folder path, and this activity calls it for every load, filter and
     * search.
     */
    private FilePagerAdapter mFilePagerAdapter;

    private LayoutInflater mInflater;

    /**
     * Pager of five pages: 0 updates, 1 files, 2 favourites, 3 contacts and 4 recycle. setupViews
     * turns swiping off, so pages change only through setCurrentItem.
     */
    private CustomViewPager mPager;

    /**
     * Receiver registered in onCreate and unregistered in onDestroy. It is set to null afterwards,
     * so a second unregister call does nothing.
     */
    private NetReceiver mNetReceiver;

    /**
     * Menu items cached in onCreateOptionsMenu. They stay null until the options menu exists,
     * which is why onPageSelected checks mMenu before touching them.
     */
    private MenuItem menuItemClear;

    private MenuItem menuItemFilter;

    private MenuItem menuItemMore;

    private MenuItem menuItemCalendar;
    
    private MenuItem menuItemAdd;
    
    private MenuItem menuItemCopy;
    
    private MenuItem menuItemDel;
    
    private MenuItem menuItemMove;
    
    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    public MenuItem getMenuItemSearch() {
        return menuItemSearch;
    }

    private MenuItem menuItemSearch;
    
    private MenuItem menuItemSort;
    
    /**
     * Options menu saved in onCreateOptionsMenu. Code reaches items by position: item 0 is swapped
     * with the progress spinner, and item 1 is hidden away from the file page and during a search.
     */
    private Menu mMenu;
    
    /**
     * True from onPrepareActionMode until onDestroyActionMode. While it is true, long presses on
     * the file page build no context menu.
     */
    private boolean isMutiMode;
    
    /**
     * Current action mode, which refreshSelectedCount retitles. startActionMode(int) sets it and
     * onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;
    
    /**
     * onPrepareActionMode reads this to choose the visible action items. startActionMode(int)
     * writes it before the mode starts.
     */
    private int operationMode = OPERATION_MODE_MOVE;
    
    /**
     * Contact, favourite and update rows captured in onCreateContextMenu for
     * onContextItemSelected, in the same way as showDataFile.
     */
    private ContactData showContactData;
    
    private FileData showFavourateData;
    
    private FileData showDataFileUpdateFile;
    
    /**
     * Pipe-separated full paths such as a/x|b/. They are kept while FolderActivity picks a target,
     * and onActivityResult reads them for copy and move.
     */
    private String tempFullPaths;// 暂存选中文件的全路径，选择目标目录后使用
    
    /**
     * Path to jump to after the file list reloads. redirectToFile and showNewDirDialog set it, and
     * it is exposed through the getter and setter near the end of the class.
     */
    private String mRedirectFilePath = "";

    /**
     * Passes the title resource to the base sliding activity.
     */
    public StorageActivity() {
        super(R.string.app_activity_file);
    }

    /**
     * Builds the pager, registers the receiver, starts the download service, handles an
     * unread-news flag, forwards the launch intent to onNewIntent and schedules the version check.
     * setContentView has to come before setupViews, because setupViews looks the pager up by id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the analytics library's error reporting for this activity.
        MobclickAgent.onError(this);
        setContentView(R.layout.pager);
        Config.createRootPath();// 创建根目录
        Config.createThumbNailPath();
        instance = this;
        setupViews();
        registerScreenReceiver();
        mNetworkConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent intentDownload = new Intent(this, DownloadService.class);
        startService(intentDownload);
        // The sync service starts only when the stored sync setting is on, while the download
        // service always starts.
        if (Config.getSyncStatus(this)) {
            Intent intentSync = new Intent(this, SyncService.class);
            startService(intentSync);
        }
        boolean hasNewMsg = getIntent().getBooleanExtra(EXTRA_HAS_NEWS, false);
        if (hasNewMsg) {
            // instance was just set to this, so this call resets this activity's message state
            // before the notice page opens.
            instance.resetMessage();
            FunctionExtendWebViewActivity.actionNotice(this);
        }
        // Hand the link extras on once the pager has loaded its pages.
        final Intent handOn = new Intent(getIntent()).putExtra(EXTRA_HAS_NEWS, false);
        // The copy forces EXTRA_HAS_NEWS to false because the news flag was handled just above;
        // otherwise the notice page would open twice. Posting to the pager runs the call later on
        // the UI thread instead of inside onCreate.
        mPager.post(new Runnable() { public void run() { onNewIntent(handOn); } });
        // Queues the version check 2 s later. Its result arrives in onReceivedData's VersionData
        // branch, which may then start the login.
        checkVersion();

    }

    private void checkVersion() {
        mMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_VERSION, CHECK_VERSION_DELAY_TIME);
    }

    /**
     * Unregisters the receiver and drops pending refresh, version, login and user-info messages,
     * so none of them starts a request for a destroyed screen. The dismiss message is sent rather
     * than removed, so any open loading dialog still closes on the next handler pass.
     */
    @Override
    protected void onDestroy() {
        unregisterScreenReceiver();
        mMsgHandler.removeMessages(MSG_REFRESH);
        mMsgHandler.removeMessages(MSG_CHECK_VERSION);
        mMsgHandler.removeMessages(MSG_LOGIN);
        mMsgHandler.removeMessages(MSG_GET_USERINFO);
        mMsgHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
        super.onDestroy();
    }

    /**
     * Registers one receiver for connectivity changes and for the download, error, open, share and
     * upload-complete actions. The anonymous subclass overrides the callbacks that affect this
     * screen.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(UIConstant.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(UIConstant.ACTION_ERROR);
        intentFilter.addAction(UIConstant.ACTION_OPEN);
        intentFilter.addAction(UIConstant.ACTION_SHARE);
        intentFilter.addAction(UIConstant.ACTION_UPLOAD_COMPLETE);
        mNetReceiver = new NetReceiver() {
            // Upload completions go through requestRefresh, so several that finish close together
            // cause a single reload.
            @Override
            public void onReceiverUploadComplete(Intent intent) {
                super.onReceiverUploadComplete(intent);
                // 上传成功后更新文件列表状态
                requestRefresh();
            }

            @Override
            public void onReceiverDownloadComplete(Intent intent) {
                // A finished download changes which rows have a local copy, so the adapter marks
                // local files again.
                super.onReceiverDownloadComplete(intent);
                if (mFilePagerAdapter != null) {
                    mFilePagerAdapter.updateDataFileLocal();
                }

            }

            @Override
            public void onReceiverOpen(Intent intent) {
                super.onReceiverOpen(intent);
                // The download id is looked up in NetManager's cursor, and column 2 of the row is
                // used as the local file location to open. -1 is the default when the extra is
                // missing. The cursor is closed whether or not a row was found.
                long itemId = intent.getLongExtra("extra.id", -1);
                Cursor cursor = NetManager.getItemCursor(itemId);
                if (cursor.moveToFirst()) {
                    String uriString = cursor.getString(2);
                    Util.openLocalFile(StorageActivity.this, uriString);
                }
                cursor.close();
                if (mFilePagerAdapter != null) {
                    mFilePagerAdapter.updateDataFileLocal();
                }
            }

            @Override
            public void onReceiverSend(Intent intent) {
                super.onReceiverSend(intent);
                // Same lookup as onReceiverOpen, but the local file goes to Util.send instead of
                // being opened.
                long itemId = intent.getLongExtra("extra.id", -1);
                Cursor cursor = NetManager.getItemCursor(itemId);
                if (cursor.moveToFirst()) {
                    String uriString = cursor.getString(2);
                    Util.send(StorageActivity.this, uriString);
                }
                cursor.close();
                if (mFilePagerAdapter != null) {
                    mFilePagerAdapter.updateDataFileLocal();
                }
            }

            @Override
            public void onReceiverConnect(Intent intent) {

                // Only a network in the CONNECTED state is rebroadcast as the app's own net
                // action; no active network, or any other state, sends nothing.
                NetworkInfo info = mNetworkConnectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    NetworkInfo.State state = info.getState();
                    if (state == NetworkInfo.State.CONNECTED) {
                        // 网络已连接时发送广播
                        Intent intentNet = new Intent("com.braveto.action_net");
                        sendBroadcast(intentNet);
                    }
                }

            }

            @Override
            public void onReceiverError(Intent intent) {
                super.onReceiverError(intent);
            }

            @Override
            public void onReceiveVersionView(Intent intent) {
                super.onReceiveVersionView(intent);
            }

        };
        registerReceiver(mNetReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        if (mNetReceiver != null) {
            unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }

    }

    /**
     * Debounces refreshes: removing the pending MSG_REFRESH before queuing a new one means only
     * the last call within 3 s leads to refresh(). For example, calls at 0 s and 2 s give one
     * refresh at 5 s.
     */
    private void requestRefresh() {
        mMsgHandler.removeMessages(MSG_REFRESH);
        mMsgHandler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY_TIME);
    }

    /**
     * Runs delayed work: refresh, closing the loading dialog, the version check, and the login and
     * user-info retries queued by onReceivedData and showLoginError. Each network call passes this
     * activity as listener, so the results return to onReceivedData.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH:
                refresh();
                break;
            case MSG_DISMISS_DIALOG:
                // Uses the static instance, so a dismissal queued by onDestroy still has an
                // activity to act on.
                UtilDialog.dismissLoadingDialog(instance);
                break;
            case MSG_CHECK_VERSION:
                HttpEngine.getInstance().checkVersionAsync(Util.getVersion(StorageActivity.this),
                        StorageActivity.this);
                break;
            case MSG_LOGIN:
                HttpEngine.getInstance().loginAsync(Config.getAccountName(StorageActivity.this),
                        Config.getAccountPassword(StorageActivity.this), StorageActivity.this);
                break;
            case MSG_GET_USERINFO:
                HttpEngine.getInstance().getUserInfoAsync(StorageActivity.this, StorageActivity.this);
                break;
            }
        }

    };

    /**
     * Handles back in order of priority. An open edit popup from the adapter is closed first. Then
     * an open secondary sliding menu returns to the content, and an open primary menu asks whether
     * to exit. On the file page the adapter may consume the key itself. Only when none of these
     * apply does the default back handling run.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DebugFlag.logUI(LOG_TAG, "onKeyUp(): keyCode = " + keyCode + ", event = " + event.toString());
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 编辑弹出菜单
                if (mFilePagerAdapter.getPopUpWindow(1).isShowing()) {
                    mFilePagerAdapter.getPopUpWindow(1).dismiss();
                    return true;
                }
                if (getSlidingMenu().isMenuShowing() || getSlidingMenu().isSecondaryMenuShowing()) {
                    if (getSlidingMenu().isSecondaryMenuShowing()) {
                        getSlidingMenu().showContent();
                        return true;
                    } else {
                        UtilDialog.showExitDialog(this);
                        return true;
                    }
                }
                // onBackKeyEvent is asked only on page 1; it returns true when the adapter
                // consumed the key.
                if ((mPager.getCurrentItem() == 1 && mFilePagerAdapter.onBackKeyEvent())) {
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles intents delivered to the running activity, and the launch intent that onCreate
     * forwards. Independent flags can each act: a cleared cache reloads files and favourites,
     * unread news opens the notice page, a file redirect opens a folder or a file's parent, and a
     * link action opens, saves or shows a web page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        boolean clearedCach = intent.getBooleanExtra(StorageActivity.EXTRA_CLEADED_CACHE, false);
        boolean hasNewMsg = intent.getBooleanExtra(EXTRA_HAS_NEWS, false);
        boolean fileRedirect = intent.getBooleanExtra(EXTRA_FILE_REDIRECT, false);
        // Turned below into redirectToFile's mode: -1 (absent) gives 0, 0 gives 2 and any other
        // value gives 3.
        int orgShare = intent.getIntExtra(EXTRA_ORG_SHARE, -1);
        if (clearedCach) {
            mFilePagerAdapter.refreshDataFileSync();
            mFilePagerAdapter.initDataFavourateSync();
        }
        // 有新消息时展示消息界面

        if (hasNewMsg) {
            instance.resetMessage();
            FunctionExtendWebViewActivity.actionNotice(this);
        }
        if (fileRedirect) {
            String fullPath = intent.getStringExtra(EXTRA_FILE_FULLPATH);
            // A full path ending in / names a folder and is opened directly. Any other path is
            // treated as a file, and the list jumps to its parent folder.
            if (fullPath.endsWith("/")) {
                openFileDir(fullPath);
            } else {
                if (orgShare != -1) {
                    redirectToFile(fullPath, orgShare == 0 ? 2 : 3);
                } else {
                    redirectToFile(fullPath, 0);
                }

            }
        }
        // The int code takes precedence over the word form. Codes 1, 2, 3 and 5 are handled and
        // any other code does nothing; the word form is read only when this extra is absent.
        int gkpActionType = intent.getIntExtra(EXTRA_GKP_ACTION_TYPE, -1);
        if (gkpActionType != -1) {
            String fullpath = intent.getStringExtra(StorageActivity.EXTRA_FILE_FULLPATH);
            switch (gkpActionType) {
            case 1:
                if (fullpath.endsWith("/")) {
                    openFileDir(fullpath);
                } else {
                    if (orgShare != -1) {
                        redirectToFile(fullpath, orgShare == 0 ? 2 : 3);
                    } else {
                        redirectToFile(fullpath, 0);
                    }
                }
                break;
            case 2:
            // Codes 2 and 3 go straight to gkpSaveFile with the expiry and signature from the
            // intent, on the current mount. The result returns to onReceivedData.
            case 3: {
                String expires = intent.getStringExtra(StorageActivity.EXTRA_GKP_EXPIRES);
                String sign = intent.getStringExtra(StorageActivity.EXTRA_GKP_SIGNATURE);
                HttpEngine.getInstance().gkpSaveFile(gkpActionType, HttpEngine.getInstance().getMountId(), fullpath,
                        expires, sign, this);
            }
                break;
            // Code 5 opens a URL in the inner web view, with single sign-on when the sso extra is
            // true.
            case 5: {
                String url = intent.getStringExtra(StorageActivity.EXTRA_GKP_URL);
                boolean sso = intent.getBooleanExtra(StorageActivity.EXTRA_GKP_IS_NEED_SSO, false);
                FunctionExtendWebViewActivity.actionInnerWebView(this, sso, url);
            }
                break;
            }
        } else {
            // The word form mirrors the int codes: open matches 1, goto matches 5, and save and
            // cooperate become 2 and 3 for gkpSaveFile. Unknown words do nothing.
            String gkp2ActionTypeString = intent.getStringExtra(EXTRA_GKP2_ACTION_TYPE);
            if (gkp2ActionTypeString != null) {
                String fullpath = intent.getStringExtra(StorageActivity.EXTRA_FILE_FULLPATH);
                if (gkp2ActionTypeString.equals("open")) {
                    if (fullpath.endsWith("/")) {
                        openFileDir(fullpath);
                    } else  
                    {
                        if (orgShare != -1) {
                            redirectToFile(fullpath, orgShare == 0 ? 2 : 3);
                        } else {
                            redirectToFile(fullpath, 0);
                        }
                        
                    }

                } else if (gkp2ActionTypeString.equals("goto")) {
                    String url = intent.getStringExtra(StorageActivity.EXTRA_GKP_URL);
                    boolean sso = intent.getBooleanExtra(StorageActivity.EXTRA_GKP_IS_NEED_SSO, false);
                    FunctionExtendWebViewActivity.actionInnerWebView(this, sso, url);
                } else if (gkp2ActionTypeString.equals("save") || gkp2ActionTypeString.equals("cooperate")) {
                    String expires = intent.getStringExtra(StorageActivity.EXTRA_GKP_EXPIRES);
                    String sign = intent.getStringExtra(StorageActivity.EXTRA_GKP_SIGNATURE);
                    HttpEngine.getInstance().gkpSaveFile(gkp2ActionTypeString.equals("save") ? 2 : 3,
                            HttpEngine.getInstance().getMountId(), fullpath, expires, sign, this);
                }
            }
        }
        super.onNewIntent(intent);
    }
    
    /**
     * Inflates the storage menu and caches the items that later code toggles. It wires the search
     * item's expand and collapse so that item 0 and item 1 hide during a search on the file page.
     * Personal accounts (org id 0) get the root menu items shown at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_storage, menu);
        mMenu=menu;
        menuItemClear = menu.findItem(R.id.btn_clear);
        menuItemFilter = menu.findItem(R.id.btn_filter);
        menuItemMore = menu.findItem(R.id.btn_more);
        menuItemCalendar = menu.findItem(R.id.btn_calendar);
        menuItemAdd=menu.findItem(R.id.btn_add_menu);
        menuItemCopy=menu.findItem(R.id.btn_file_copy);
        menuItemDel=menu.findItem(R.id.btn_file_delete);
        menuItemMove=menu.findItem(R.id.btn_file_move);
        menuItemSort=menu.findItem(R.id.btn_file_sort);
        menuItemSearch=menu.findItem(R.id.btn_search);
        menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearching=true;
                // Only the file page changes the menu here; onPageSelected collapses the search on
                // every other page. With no current folder path, item 1 is left as it is.
                if (mPager.getCurrentItem() == 1) {
                    mMenu.getItem(0).setVisible(false);
                    if(mFilePagerAdapter.getCurrentFullPath()!=null){
                        // At the organisation folder root the org-specific layout applies.
                        // isSearching is already true, so setOrgFolderActionMenu hides the add
                        // item as well.
                        if (mFilePagerAdapter.isOrgFolderRoot()) {
                            setOrgFolderActionMenu();
                        } else {
                            mMenu.getItem(1).setVisible(false);
                        }
                        }
                    menuItemSearch.setVisible(false);
                   }
                return true;
            }
            
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restores what expand hid. isSearching is cleared first so that
                // setOrgFolderActionMenu shows the add item again.
                isSearching=false;
                if (mPager.getCurrentItem() == 1) {
                    mMenu.getItem(0).setVisible(true);
                    if(mFilePagerAdapter.getCurrentFullPath()!=null){
                    if (mFilePagerAdapter.isOrgFolderRoot()) {
                        setOrgFolderActionMenu();
                    } else {
                        mMenu.getItem(1).setVisible(true);
                    }
                    }
                    menuItemSearch.setVisible(true);
                   }
                // Hides the keyboard through the focused view's window token, which relies on some
                // view having focus when the search collapses.
                InputMethodManager imm = (InputMethodManager) StorageActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;
            }
        });
        // An org id of 0 marks a personal account, whose file root shows the full add, copy, sort,
        // delete and move set right away. For organisation accounts the items are left as
        // inflated, and onPageSelected and setOrgFolderActionMenu adjust them later.
        UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
        if (userInfoData.getOrgid() == 0) {
            setRootMenuVisiable(true);
        } 
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Routes action-bar items. Every branch ends at return false, whether or not the id was
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home button opens or closes the sliding menu.
        case android.R.id.home:
            toggle();
            break;
        case R.id.btn_refresh:
            this.refresh();
            break;
        case R.id.btn_file_sort:
            sort();
            break;
        case R.id.btn_dir_add:
            showNewDirDialog();
            break;
        case R.id.btn_txt_add:
            createTxtFile();
            break;
        case R.id.btn_file_add:
            createFile();
            break;
        case R.id.btn_photo_add:
            createPicture();
            break;
        case R.id.btn_record_add:
            createAudio();
            break;
        case R.id.btn_video_add:
            createVideo();
            break;
        case R.id.btn_file_move:
            startActionMode(OPERATION_MODE_MOVE);
            break;
        case R.id.btn_file_copy:
            startActionMode(OPERATION_MODE_COPY);
            break;
        case R.id.btn_file_delete:
            startActionMode(OPERATION_MODE_DELETE);
            break;
        // Clear acts on the current page: page 2 clears all favourites, page 4 empties the recycle
        // list, and other pages ignore it.
        case R.id.btn_clear:
            if (mPager.getCurrentItem() == 2) {
                showClearFavOperation();
            } else if (mPager.getCurrentItem() == 4) {
                showClearReycleOperation();
            }
            break;
        // Filter first fetches the member and action lists. The filter dialog is built only when
        // that result arrives in onReceivedData as FilterListData.
        case R.id.btn_filter:
            UtilDialog.showDialogLoading(StorageActivity.this, getString(R.string.tip_is_preparing_for_data), null);
            HttpEngine.getInstance().getUpdateFilterAsyn(StorageActivity.this, StorageActivity.this);           
            break;
        case R.id.btn_search:
            // A new search layout is installed on each selection, so the listener below is
            // attached again to the new field each time.
            item.setActionView(R.layout.storage_collapsible_search);
            searchEditText=(EditText) item.getActionView().findViewById(R.id.search_key_word_et);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean returnKey = false;
                    // Only the IME search action is handled. An empty query shows a toast and is
                    // consumed. A non-empty query starts the adapter's search, hides the keyboard
                    // and retitles the list. Other actions return false, so the default editor
                    // handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (TextUtils.isEmpty(searchEditText.getText())) {
                            UtilDialog.showTopToast(StorageActivity.this, R.string.tip_search_key_no_empty);
                            returnKey = true;
                        }
                        else {
                            String fileName = searchEditText.getText().toString();
                            String message = getString(R.string.tip_searching);
                            UtilDialog.showDialogLoading(StorageActivity.this, message,  null);
                            mFilePagerAdapter.searchDataSync(fileName);
                            InputMethodManager imm = (InputMethodManager) StorageActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                            setStorageTitle(getString(R.string.tip_the_file_searched));
                            returnKey = true;
                        }
                    }
                    return returnKey;
                }
            });
            break;
        // Home counts as already reached in two cases: an organisation account (org id not 0) with
        // no current path, or a personal account whose current path is the empty string. In every
        // other case backToRoot returns to the account's root list.
        case R.id.btn_home:
            // 当前目录为主页时无需跳转
            if ((mFilePagerAdapter.getCurrentFullPath() == null && 
                    HttpEngine.getInstance().getUserInfoData().getOrgid() != 0)
                    || (mFilePagerAdapter.getCurrentFullPath().equals("") && 
                        HttpEngine.getInstance().getUserInfoData().getOrgid() == 0)) {
                Toast.makeText(this, this.getResources().getString(R.string.tip_already_home_page), Toast.LENGTH_SHORT).show();
            } else {
                // 跳转至组织或个人目录列表首页
                mFilePagerAdapter.backToRoot();
            }
            break;
        case R.id.btn_calendar:
            // Only unset fields are filled from today, so reopening the picker shows the date
            // chosen last time.
            if (mCalendarDate == 0 || mCalendarYear == 0) {
                calendarInit();
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(StorageActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Choosing the same date again does nothing. A new date becomes the
                            // start of that day in local time, in seconds: set() zeroes hour,
                            // minute and second, and the division by 1000 drops the milliseconds
                            // left over from getInstance(). monthOfYear is zero-based, as Calendar
                            // expects.
                            if (mCalendarDate != dayOfMonth || mCalendarMonth != monthOfYear || mCalendarYear != year) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year,monthOfYear,dayOfMonth,0,0,0);
                                long dateline = calendar.getTimeInMillis()/1000;
                                mFilePagerAdapter.filterDateSync(dateline);
                                mCalendarDate = dayOfMonth;
                                mCalendarMonth = monthOfYear;
                                mCalendarYear = year;
                            }
                        }
                    }, mCalendarYear, mCalendarMonth, mCalendarDate);
            datePickerDialog.show();
            break;         
        }
        return false;
    }
    
    private void calendarInit() {
        mCalendarDate = Calendar.getInstance().get(Calendar.DATE);
        mCalendarMonth = Calendar.getInstance().get(Calendar.MONTH);
        mCalendarYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Dispatches results by request code. Video and audio captures upload the returned URI to the
     * current folder after a same-name check. The delete, copy and move pickers lead to
     * confirmation dialogs. Share, scan and picture-viewer results reload lists or open other
     * screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugFlag.logInfo(LOG_TAG, "onActiviytResult requestCode is:" + requestCode);
        if (requestCode == RequestCode_Create_Video) {
            // A capture app may return RESULT_OK with no data URI; such results are ignored.
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                checkUploadFile(data.getData());
            }
        } else if (requestCode == RequestCode_Create_Audio) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                checkUploadFile(data.getData());
            }
        } else if (requestCode == RequestCode_Create_Delete) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns pipe-separated full paths for the batch delete confirmation,
                // which runs against the signed-in user's mount.
                String fullPaths = data.getStringExtra(EXTRA_NAME_FULLPATHS);
                DebugFlag.logInfo(LOG_TAG, "fullpaths:" + fullPaths);
                UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
                int mountId = userInfoData.getMountId();
                showBatchDelete(mountId, fullPaths);
            }
        } else if (requestCode == RequestCode_Get_Copy_Path) {
            if (resultCode == Activity.RESULT_OK) {
                UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
                int mountId = userInfoData.getMountId();
                // The source paths come from tempFullPaths, stored when the action mode launched
                // the folder picker; the picker returns only targetPath.
                String fullPaths = tempFullPaths;
                String targetPath = data.getStringExtra("targetPath");
                DebugFlag.logInfo(LOG_TAG, "targetPath:" + targetPath);
                showBatchCopy(mountId, fullPaths, targetPath);
            }
        }else if (requestCode == RequestCode_Get_Move_Path) {
            if (resultCode == Activity.RESULT_OK) {
                UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
                int mountId = userInfoData.getMountId();
                String fullPaths = tempFullPaths;
                String targetPath = data.getStringExtra("targetPath");
                DebugFlag.logInfo(LOG_TAG, "targetPath:" + targetPath);
                showBatchMove(mountId, fullPaths, targetPath);
            }
        }else if(requestCode==RequestCode_Share_Finish){
            if (resultCode == Activity.RESULT_OK) {
                mFilePagerAdapter.initDataContactAndGroup("");
                mFilePagerAdapter.refreshDataFileSync();
            }
        }else if (requestCode == RequestCode_Get_Bar_Code) {
            if (resultCode == Activity.RESULT_OK) {
                // The scan text is passed to the web view, opened with type 7.
                Bundle bunle = data.getExtras();  
                final  String result = bunle.getString("result");  
                Intent intent = new Intent(StorageActivity.this, FunctionExtendWebViewActivity.class);
                intent.putExtra("webview_type", 7);
                intent.putExtra("webview_scan_result", result);
                startActivity(intent);
            }
        }else if (requestCode == RequestCode_View_Pic_Finish) {
            if (resultCode == Activity.RESULT_OK) {
                if (mPager != null) {
                    // The current page reloads at once, and the loaded flags of the other two of
                    // pages 0 to 2 are cleared so they reload when next selected. For example,
                    // returning on page 1 clears the update and favourite flags.
                    this.refresh();
                    switch (mPager.getCurrentItem()) {
                    case 0:
                        mFilePagerAdapter.setFileLoaded(false);
                        mFilePagerAdapter.setFavourateLoaded(false);
                        break;
                    case 1:
                        mFilePagerAdapter.setUpdateLoaded(false);
                        mFilePagerAdapter.setFavourateLoaded(false);
                        break;
                    case 2:
                        mFilePagerAdapter.setUpdateLoaded(false);
                        mFilePagerAdapter.setFileLoaded(false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Breadcrumb list from the adapter. Callers treat its last element as the folder that new
     * uploads, folders and files go into.
     */
    private ArrayList<FileData> getHeaderList() {
        return mFilePagerAdapter.getHeaderList();
    }

    /**
     * Uploads only when a folder is open (the header list is not empty) and no listed file has the
     * same name; on a name clash the dialog decides.
     */
    private void checkUploadFile(Uri uri) {
        ArrayList<FileData> headerList = getHeaderList();
        // 检测同名文件
        if (!headerList.isEmpty() && !showSameNameDialog(uri)) {
            uploadFile(uri);
        }
    }

    /**
     * Builds the server folder path from the last header. A folder gives upFullpath + name + /, or
     * just name + / when upFullpath is empty; anything else gives the empty root path. For
     * example, upFullpath docs/ and name img give docs/img/. createFile, createPicture,
     * createTxtFile and the move action repeat the same derivation.
     */
    private void uploadFile(Uri uri) {
        ArrayList<FileData> headerList = getHeaderList();
        FileData fileData = headerList.get(headerList.size() - 1);
        String path = "";
        if (fileData.getDir() == 1) {
            path = fileData.getFilename() + File.separator;
            if (fileData.getUpFullpath() != null && fileData.getUpFullpath().length() > 0) {
                path = fileData.getUpFullpath() + fileData.getFilename() + File.separator;
            }
        }
        // When the application's pool manager status is true, the pool is resumed before the
        // upload is queued.
        if (GKApplication.getInstance().getPoolManagerStatus()) {
            GKApplication.getInstance().resumePoolManager();
        }
        HttpEngine.getInstance().uploadFile(HttpEngine.getInstance().getMountId(), path, uri, 0);
    }

    /**
     * Looks for a listed file, skipping folders, whose name exactly equals the URI's file name,
     * case included. On a match it shows a replace-or-retain dialog and returns true at once; the
     * upload then happens only if Replace is pressed. It returns false when there is no clash and
     * leaves the upload to the caller.
     */
    private boolean showSameNameDialog(final Uri uri) {// 有同名文件时提示替换或保留

        String fileName = UtilFile.getFileName(this, uri);
        boolean isSame = false;
        ArrayList<FileData> curFileList = mFilePagerAdapter.getAdapterFileList();
        Iterator<FileData> iter = curFileList.iterator();
        while (iter.hasNext()) {
            FileData fileData = iter.next();
            if (fileData.getDir() != 1) {
                if (fileName.equals(fileData.getFilename())) {
                    isSame = true;
                    break;
                }
            }
        }
        if (isSame) {
            String msg = String.format(getResources().getString(R.string.dialog_upload_same_name_tip), fileName);
            new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                    .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            uploadFile(uri);// 同名上传
                        }
                    }).setNegativeButton(R.string.retain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            UtilDialog.showNoTitleNoBtnDialog(StorageActivity.this,
                                    getString(R.string.retain_file_tip));
                        }
                    }).create().show();
        }
        return isSame;

    }

    /**
     * Builds the long-press menu for the current page's list and stores the pressed row in a field
     * for onContextItemSelected. Page 0 uses the update list's child rows, page 1 the file list,
     * page 2 favourites, and page 3 contacts on tab 0. Page 4 and contact tab 1 get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        DebugFlag.logUI(LOG_TAG, "onCreateContextMenu(): v = " + v.getId());
        if (v.getId() == android.R.id.list || v.getId() == R.id.list) {
            if (mPager.getCurrentItem() == 0) {
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                // Only child rows (packed position type 1) get a menu; group rows in the update
                // list fall through with nothing added.
                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                if (type == 1) {
                    UpdateItemChildView itemChildView = (UpdateItemChildView) info.targetView;
                    FileData data = itemChildView.getFileData();
                    if (!data.isEmptyUpdate()) {// 隐藏的项
                        showDataFileUpdateFile = data;
                        if (data.getCmd()==0){//cmd==0代表该文件不存在了
                            Toast.makeText(this, R.string.tip_file_not_exist, Toast.LENGTH_SHORT).show();
                        } else {
                            menu.setHeaderTitle(data.getFilename());
    
                            if (data.getDir() == 1) {// 文件夹
                                menu.add(ID_GROUP_FILEUPDATEFILE, ID_GROUP_FILEUPDATEFILE_DIR_OPEN, 0,
                                        R.string.cm_folder_open);// 打开文件夹
                            } else {// 文件
                                menu.add(ID_GROUP_FILEUPDATEFILE, ID_GROUP_FILEUPDATEFILE_ENTER, 0,
                                        R.string.cm_file_enter);// 进入目录
                                // A file row always gets enter-folder, but open only when its cmd
                                // is positive; a negative cmd leaves enter, talk and share.
                                if (data.getCmd() > 0) {
                                    menu.add(ID_GROUP_FILEUPDATEFILE, ID_GROUP_FILEUPDATEFILE_FILE_OPEN, 0,
                                            R.string.cm_file_open);
                                }
                                
                            }
                            menu.add(ID_GROUP_FILEUPDATEFILE, ID_GROUP_FILEUPDATEFILE_TALK, 0,
                                    R.string.cm_talk_and_remind);// 讨论组
                            menu.add(ID_GROUP_FILEUPDATEFILE, ID_GROUP_FILEUPDATEFILE_SHARE, 0,
                                    R.string.cm_share);// 分享
                        }
                    }
                }
            } else if (mPager.getCurrentItem() == 1) {
                // No menu while multi-select is active or when no folder path is set; header rows
                // are skipped as well.
                if(!isMutiMode&&mFilePagerAdapter.getCurrentFullPath()!=null){
                FileItemView itemView = (FileItemView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                FileData data = itemView.getFileData();
                showDataFile = data;
                if (!data.isHeader()) {// 隐藏的项
                    if (data.getDir() == 1) {// 文件夹
                        menu.setHeaderTitle(data.getFilename());
    
                        menu.add(Id_Group_Folder, Id_Group_Folder_Open, 0, R.string.cm_folder_open);// 打开文件夹
                        menu.add(Id_Group_Folder, Id_Group_Folder_Talk, 0, R.string.cm_talk_and_remind);// 讨论组
                        menu.add(Id_Group_Folder, Id_Group_Folder_Share, 0, R.string.cm_share);// 分享
                        // Rename and delete appear only when the row's org share value is 0.
                        if (data.getOrgShare() == 0) {
                            menu.add(Id_Group_Folder, Id_Group_Folder_Rename, 0, R.string.cm_folder_rename);// 重命名
                            menu.add(Id_Group_Folder, Id_Group_Folder_Delete, 0, R.string.cm_folder_delete);// 删除
                        }
                        if (!data.isFavourate()) {// 未收藏则显示添加收藏
                            menu.add(Id_Group_Folder, Id_Group_Folder_Favourate, 0, R.string.cm_favourate);// 收藏
                        } else {
                            menu.add(Id_Group_Folder, Id_Group_Folder_Favourate, 0, R.string.cm_cancel_favourate);// 取消收藏
                        }
                        menu.add(Id_Group_Folder, Id_Group_Folder_Send, 0, R.string.cm_send_to_another_app);// 发送
                    } else {// 文件
                        menu.setHeaderTitle(data.getFilename());
                        menu.add(Id_Group_File, Id_Group_File_Open, 0, R.string.cm_file_open);
                        menu.add(Id_Group_File, Id_Group_File_Talk, 0, R.string.cm_talk_and_remind);// 讨论组
                        menu.add(Id_Group_File, Id_Group_File_Share, 0, R.string.cm_share);// 分享
                        if (data.getOrgShare() == 0) {
                            // android.view.MenuItem is written out in full because the unqualified
                            // MenuItem in this file is the action-bar library's type.
                            android.view.MenuItem renameMenuItem = menu.add(Id_Group_File, Id_Group_File_Rename, 0,
                                    R.string.cm_file_rename);
                            android.view.MenuItem deleteMenuItem = menu.add(Id_Group_File, Id_Group_File_Delete, 0,
                                    R.string.cm_file_delete);// 删除
                            if (data.isDownload()) {// 如果当前文件正在下载或等待下载则无法重命名和删除
                                renameMenuItem.setEnabled(false);
                                deleteMenuItem.setEnabled(false);
                            }
                        }
                        if (data.isLocal()) {
                            menu.add(Id_Group_File, Id_Group_File_DeleteLocal, 0, R.string.cm_file_delete_local);// 删除本地文件
                        }
                        
                        // The favourite item uses one id in both states; only its label changes.
                        if (!data.isFavourate()) {
                            menu.add(Id_Group_File, Id_Group_File_Favourate, 0, R.string.cm_favourate);// 收藏
                        } else {
                            menu.add(Id_Group_File, Id_Group_File_Favourate, 0, R.string.cm_cancel_favourate);// 取消收藏
                        }
                        menu.add(Id_Group_File, Id_Group_File_Send, 0, R.string.cm_send_to_another_app);// 发送
                        
                        // The version entry uses a literal label instead of a string resource; its
                        // id routes to showVersion.
                        menu.add(Id_Group_File, Id_Group_File_Version, 0, "\u5386\u53f2\u7248\u672c");
                    }
                }
            }
        } else if (mPager.getCurrentItem() == 2) {
                // Favourite folders get only open-folder. Favourite files get open, enter (which
                // jumps to the parent folder) and delete-local when a local copy exists. Version
                // history is offered for files only.
                FavourateItemView itemView = (FavourateItemView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                FileData data = itemView.getFileData();
                showFavourateData = data;
                menu.setHeaderTitle(data.getFilename());
                if (data.getDir() == 1) {// 文件夹
                    menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_FOLDER_OPEN, 0, R.string.cm_folder_open);// 打开文件夹
                } else {// 文件
                    menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_OPEN, 0, R.string.cm_file_open);
                    menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_ENTER, 0, R.string.cm_file_enter);
                    if (data.isLocal()) {
                        menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_DELETE_LOCAL, 0,
                                R.string.cm_file_delete_local);// 删除本地文件
                    }
                }
                menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_TALK, 0, R.string.cm_talk_and_remind);// 讨论组
                menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_SHARE, 0, R.string.cm_share);// 分享
                
                menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_CANCEL_FAVOURATE, 0, R.string.cm_cancel_favourate);// 取消收藏
                if (data.getDir() != 1) {
                    menu.add(ID_GROUP_FAVOURATE, ID_GROUP_FAVOURATE_VERSION, 0, R.string.cm_version);
                 }
            } else if (mPager.getCurrentItem() == 3) {
            // Only the contact tab (0) gets a menu; the other tab stays empty.
            if (mFilePagerAdapter.getCurrentTab() == 0) {
                ContactItemView itemView = (ContactItemView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                showContactData = itemView.getmContactData();
                menu.setHeaderTitle(showContactData.getName());
                // getPhone() is tested with equals, so the contact's phone is expected to be
                // non-null; an empty phone hides dial and SMS.
                if (!showContactData.getPhone().equals("")) {
                    menu.add(ID_GROUP_CONTACT, ID_GROUP_CONTACT_DIAL, 0, R.string.cm_member_phone);
                    menu.add(ID_GROUP_CONTACT, ID_GROUP_CONTACT_SMS, 0, R.string.cm_member_message);
                }
                if (!Config.isSpecialEmail(showContactData.getEmail())) {
                    menu.add(ID_GROUP_CONTACT, ID_GROUP_CONTACT_EMAIL, 0, R.string.cm_member_email);
                }
                menu.add(ID_GROUP_CONTACT, ID_GROUP_CONTACT_VIEW_DETAIL, 0, R.string.cm_view_share_relative);
            } else if (mFilePagerAdapter.getCurrentTab() == 1) {
            }
        }
        }
    }

    /**
     * Dispatches first by group id, then by item id, and acts on the row stored when the menu was
     * built. Each group reads its own stored field, so a row stored for another page is not
     * touched.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        DebugFlag.logUI(LOG_TAG, "onContextItemSelected(): GroupId = " + item.getGroupId() + ", ItemId = "
                + item.getItemId());
        if (item.getGroupId() == ID_GROUP_FILEUPDATEFILE) {
            switch (item.getItemId()) {
            case ID_GROUP_FILEUPDATEFILE_ENTER:
                // For organisation accounts the redirect mode comes from the row's org share:
                // nonzero gives 3 and zero gives 2. Personal accounts always use 0.
                if (HttpEngine.getInstance().getUserInfoData().getOrgid() != 0) {
                    redirectToFile(showDataFileUpdateFile.getFullpath(), showDataFileUpdateFile.getOrgShare() != 0 ? 3 : 2);
                } else {
                    redirectToFile(showDataFileUpdateFile.getFullpath(), 0);   
                }
                break;

            case ID_GROUP_FILEUPDATEFILE_DIR_OPEN:
                openFileDir(showDataFileUpdateFile.getFullpath());
                break;
                
            case ID_GROUP_FILEUPDATEFILE_FILE_OPEN:
                openFile(showDataFileUpdateFile);
                break;
            case ID_GROUP_FILEUPDATEFILE_TALK:
                showTalk(showDataFileUpdateFile);
                break;
            case ID_GROUP_FILEUPDATEFILE_SHARE:
                showShare(showDataFileUpdateFile);
                break;
                
            case ID_GROUP_FILEUPDATEFILE_RECOVER:
                showBatchRecover(HttpEngine.getInstance().getMountId(),  showDataFileUpdateFile.getFullpath());
                break;
            case ID_GROUP_FILEUPDATEFILE_COMPELETE_DELETE:
                showBatchCompeleteDelete(HttpEngine.getInstance().getMountId(),  showDataFileUpdateFile.getFullpath());
                break;
            }
            
        } else if (item.getGroupId() == Id_Group_Folder) {
            switch (item.getItemId()) {
            case Id_Group_Folder_Open:
                // Opening a folder row loads it in the adapter on the same page.
                mFilePagerAdapter.openFileLists(showDataFile);//文件夹
                break;
            case Id_Group_Folder_Rename:
                showRenameDialog(showDataFile);
                break;
            case Id_Group_Folder_Delete:
                showDeleteDialog(showDataFile);
                break;
            case Id_Group_Folder_Talk:
                showTalk(showDataFile);
                break;
            case Id_Group_Folder_Share:
                showShare(showDataFile);
                break;
            case Id_Group_Folder_Favourate:
                showFavourateOperation(showDataFile);
                break;
            case Id_Group_Folder_Send:
                sendFolder(showDataFile);
                break;
            }
        } else if (item.getGroupId() == Id_Group_File) {
            switch (item.getItemId()) {
            case Id_Group_File_Open:
                openFile(showDataFile);//文件
                break;
            case Id_Group_File_Send:
                sendFile(showDataFile);
                break;
            case Id_Group_File_Download:
                downloadFile(showDataFile,0);
                break;
            case Id_Group_File_Rename:
                showRenameDialog(showDataFile);
                break;
            case Id_Group_File_Delete:
                showDeleteDialog(showDataFile);
                break;
            case Id_Group_File_DeleteLocal:
                deleteLocalFile(showDataFile);
                break;
            case Id_Group_File_ReLoad:
                reloadFile(showDataFile,0);
                break;
            case Id_Group_File_Move:
                showMoveDialog(showDataFile);
                break;
            case Id_Group_File_Talk:
                showTalk(showDataFile);
                break;
            case Id_Group_File_Lock:
                showLockOperationDialog(showDataFile);
                break;
            case Id_Group_File_Unlock:
                showLockOperationDialog(showDataFile);
                break;
            case Id_Group_File_Favourate:
                showFavourateOperation(showDataFile);
                break;
            case Id_Group_File_Share:
                showShare(showDataFile);
                break;
            case Id_Group_File_Version:
                showVersion(showDataFile);
                break;            
            }
        } else if (item.getGroupId() == ID_GROUP_FAVOURATE) {
            switch (item.getItemId()) {
            case ID_GROUP_FAVOURATE_OPEN:
                openFile(showFavourateData);
                break;
            // Opening a favourite folder loads it into the file list and switches to page 1.
            case ID_GROUP_FAVOURATE_FOLDER_OPEN:
                mFilePagerAdapter.initDataFileSyncFrom(showFavourateData.getFullpath(), "", 0);
                mPager.setCurrentItem(1);
                break;
            case ID_GROUP_FAVOURATE_CANCEL_FAVOURATE:
                // Cancelling a favourite goes straight to the server without confirmation; the
                // result returns in onReceivedData.
                HttpEngine.getInstance().delFavoritesAsyn(HttpEngine.getInstance().getMountId(),
                        showFavourateData.getFullpath(), this);
                break;
            case ID_GROUP_FAVOURATE_ENTER:
                // Unlike the update list, the choice here treats org share -1 as the personal
                // marker: -1 gives 0, 0 gives 2 and any other value gives 3.
                if (showFavourateData.getOrgShare() != -1) {
                    redirectToFile(showFavourateData.getFullpath(), showFavourateData.getOrgShare() != 0 ? 3 : 2);
                } else {
                    redirectToFile(showFavourateData.getFullpath(), 0);
                }
                break;
            case ID_GROUP_FAVOURATE_SHARE:
                showShare(showFavourateData);
                break;
            case ID_GROUP_FAVOURATE_TALK:
                showTalk(showFavourateData);
                break;
            case ID_GROUP_FAVOURATE_DELETE_LOCAL:
                deleteLocalFile(showFavourateData);
                break;
            case ID_GROUP_FAVOURATE_VERSION:
                showVersion(showFavourateData);
                break;
            }
        } else if (item.getGroupId() == ID_GROUP_CONTACT) {
            switch (item.getItemId()) {
            case ID_GROUP_CONTACT_DIAL:
                Util.sendCall(this, showContactData.getPhone());
                break;
            case ID_GROUP_CONTACT_SMS:
                Util.sendSms(this, showContactData.getPhone());
                break;
            case ID_GROUP_CONTACT_EMAIL:
                Util.sendEmail(this, showContactData.getEmail());
                break;
            // Loads the shares with this contact; onReceivedData builds the two-list dialog from
            // the RelativeShareListData reply.
            case ID_GROUP_CONTACT_VIEW_DETAIL:
                UtilDialog.showDialogLoading(this, getString(R.string.tip_is_preparing_for_data), null);
                HttpEngine.getInstance().getRelativeShareAysn(StorageActivity.this, showContactData.getId());
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Pause and resume are reported to the analytics agent and to the application's activity
     * paused and resumed hooks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        GKApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        DebugFlag.logInfo(LOG_TAG, "OnResume");
        GKApplication.activityResumed();
    }

    @Override
    protected void onStop() {
        DebugFlag.logInfo(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        DebugFlag.logInfo(LOG_TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Sets up the action bar, the pager and its page listener, the guide and cover popups, and the
     * sliding-menu tab list that drives the pager. The adapter is created before the pager lookup
     * and attached before the listener, so page callbacks always find it.
     */
    private void setupViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bar_repeat));
        
        setSlidingActionBarEnabled(true);

        mFilePagerAdapter = new FilePagerAdapter(this, 0,"");
        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setHorizontalScrollEnable(false);
        // A limit of 5 keeps every other page of the five alive, so switching pages does not
        // rebuild a page's view.
        mPager.setOffscreenPageLimit(5);
        mPager.setAdapter(mFilePagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page sets its own title, indicator, icon and menu, then loads its data only
                // when the adapter's loaded flag for that page is false, so coming back to a page
                // reuses its list. Until the options menu exists (mMenu null), only the title and
                // indicator change.
                StorageActivity.this.setTitle(mFilePagerAdapter.getTitle(position));
                StorageActivity.this.setPageIndicator(position);
                if( mMenu!= null){
                if (position == 0) {
                    // Leaving the file page collapses any open search, since search acts only on
                    // the file list.
                    if(menuItemSearch.isActionViewExpanded()){
                        menuItemSearch.collapseActionView();
                    }
                    mMenu.getItem(1).setVisible(false);
                    menuItemClear.setVisible(false);
                    menuItemFilter.setVisible(true);
                    menuItemMore.setVisible(false);
                    menuItemCalendar.setVisible(true);
                    setIcon(R.drawable.ic_on_bar_update);
                    if (!mFilePagerAdapter.isUpdateLoaded()) {
                        mFilePagerAdapter.initDataLastUpdateSync();
                    }
                } else if (position == 1) {
                    mMenu.getItem(1).setVisible(true);
                    menuItemClear.setVisible(false);
                    menuItemFilter.setVisible(false);
                    menuItemMore.setVisible(true);
                    menuItemCalendar.setVisible(false);
                    setStorageTitle(mFilePagerAdapter.getCurrentPageName());
                    setIcon(R.drawable.ic_on_bar_file);
                    // With no current folder path on page 1, setRootMenuVisiable(false) hides the
                    // add, copy, sort, delete and move items.
                    if (mFilePagerAdapter.getCurrentFullPath() == null) {
                        setRootMenuVisiable(false);
                    }
                    if (!mFilePagerAdapter.isFileLoaded()) {
                        mFilePagerAdapter.refreshDataFileSync();
                    }
                } else if (position == 2) {
                    if(menuItemSearch.isActionViewExpanded()){
                        menuItemSearch.collapseActionView();
                    }
                    mMenu.getItem(1).setVisible(false);
                    menuItemClear.setVisible(true);
                    menuItemFilter.setVisible(false);
                    menuItemMore.setVisible(false);
                    menuItemCalendar.setVisible(false);
                    setIcon(R.drawable.ic_on_bar_favourate);
                    if (!mFilePagerAdapter.isFavourateLoaded()) {
                        mFilePagerAdapter.initDataFavourateSync();
                    }
                } else if (position == 3) {
                    if(menuItemSearch.isActionViewExpanded()){
                        menuItemSearch.collapseActionView();
                    }
                    mMenu.getItem(1).setVisible(false);
                    menuItemClear.setVisible(false);
                    menuItemFilter.setVisible(false);
                    menuItemMore.setVisible(false);
                    menuItemCalendar.setVisible(false);
                    setIcon(R.drawable.ic_on_bar_contact);
                    if (!mFilePagerAdapter.isContactAndGroupLoaded()) {
                        mFilePagerAdapter.initDataContactAndGroup("");
                    }
                }else if (position == 4) {
                    if(menuItemSearch.isActionViewExpanded()){
                        menuItemSearch.collapseActionView();
                    }
                    mMenu.getItem(1).setVisible(false);
                    menuItemClear.setVisible(true);
                    menuItemFilter.setVisible(false);
                    menuItemMore.setVisible(false);
                    menuItemCalendar.setVisible(false);
                    setIcon(R.drawable.ic_on_bar_recycle);
                    if (!mFilePagerAdapter.isReyCycleLoaded()) {
                        mFilePagerAdapter.initDataRecycle();
                    }
                }
                }
            }
        });
        // Starts on the file page. The listener is already registered, and any callback it
        // triggers now finds mMenu still null, so it skips the menu work.
        mPager.setCurrentItem(1, false);
        DebugFlag.logInfo(LOG_TAG, "tag:setupview");

        setIcon(R.drawable.ic_on_bar_file);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopView = mInflater.inflate(R.layout.lead_pop_up_window, null);
        mPopView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The guide has two steps. If the sliding menu is already open, a tap closes the
                // guide and checks for a pending shared file. Otherwise the overlay moves its
                // image to the top, shows the second picture and opens the menu, so the next tap
                // ends the guide.
                if (mLeadPopupWindow.isShowing()) {
                    if (getSlidingMenu().isMenuShowing()) {
                        mLeadPopupWindow.dismiss();
                        getShareUpload();
                    } else {
                        ((LinearLayout) mPopView).setGravity(Gravity.TOP);
                        ImageView image = (ImageView) mPopView.findViewById(R.id.imageview);
                        image.setImageResource(R.drawable.cover_img_2);
                        // Padding of 50 dp on the left and 70 dp on top, converted to pixels for
                        // the screen density.
                        image.setPadding(Util.dip2px(StorageActivity.this, 50), Util.dip2px(StorageActivity.this, 70), 0,
                                0);
                        toggle();
                    }
                }
            }
        });

        mLeadPopupWindow = new PopupWindow(mPopView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        mCoverView = LayoutInflater.from(this).inflate(R.layout.cover_page, null);
        mSearchView = LayoutInflater.from(this).inflate(R.layout.search_view, null);
        mCoverPop = new PopupWindow(mCoverView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // The cover lets the input method show over it and is not dismissed by outside touches.
        mCoverPop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mCoverPop.setOutsideTouchable(false);
        getPageTabList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                DebugFlag.logInfo(LOG_TAG, "tag:getPageTabList");
                // Tab rows 0 to 4 select pager pages. Later rows are web links whose URL and
                // sign-on flag come from the row's BackMenuData. In both cases the sliding menu is
                // then toggled.
                if (position <= 4) {
                    mPager.setCurrentItem(position, false);
                } else {
                    String webUrl = ((BackMenuItemView) arg1).getmBackMenuData().getWebUrl();
                    boolean isSso = ((BackMenuItemView) arg1).getmBackMenuData().isSso();
                    FunctionExtendWebViewActivity.actionInnerWebView(StorageActivity.this, isSso, webUrl);
                }
                StorageActivity.this.toggle();
            }
        });
    }

    /**
     * Shows the full-screen cover over the pager; a touch-down on it hides the adapter's popup and
     * the cover. Returning false leaves the touch unconsumed.
     */
    public void showCoverPop() {
        mCoverPop.showAtLocation(findViewById(R.id.pager), Gravity.LEFT | Gravity.TOP, 0, 0);
        mCoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    StorageActivity.this.hidePopUpWindow();
                }
                return false;
            }
        });
    }

    public void hideCoverPop() {
        if (mCoverPop != null && mCoverPop.isShowing()) {
            mCoverPop.dismiss();
        }
    }

    /**
     * Runs once the window exists, since showing a PopupWindow needs an attached anchor view. When
     * the saved version string does not end with the installed version, the new version is saved,
     * the offline cache is deleted, optional release notes are shown and the guide opens.
     * Otherwise a pending shared file is offered for upload.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        String version = Util.getVersion(this);
        if (!Config.getVersion(this).endsWith(Util.getVersion(this))) {
            Config.saveVersion(this);
            UtilOffline.delCache();// 有新版本更新时删除缓存
            String versionUpdate = getString(R.string.dialog_version_update);
            // An empty release-note string means no dialog is shown; the OK button only closes it.
            if (versionUpdate.length() > 0) {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name)
                        .setMessage(String.format(versionUpdate, version))
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create().show();
            }
            showLeadPop();
        } else {
            getShareUpload();
        }
    }

    private void showLeadPop() {
        mLeadPopupWindow.showAtLocation(findViewById(R.id.pager), Gravity.LEFT | Gravity.TOP, 0, 0);
    }

    /**
     * Marks exactly one tab row as selected: all rows are cleared first, then the one at position
     * is set. position has to be a valid row index.
     */
    public void setPageIndicator(int position) {
        BackMenuAdapter adapter = (BackMenuAdapter) getPageTabList().getAdapter();
        for (BackMenuData data : adapter.getList()) {
            data.setSelected(false);
        }
        ((BackMenuData) adapter.getItem(position)).setSelected(true);
        adapter.notifyDataSetChanged();
    }

    public void setIcon(int resId) {
        getSupportActionBar().setIcon(resId);
    }

    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
    
    /**
     * Writes into the adapter's own title view, not the action bar; nothing happens while the
     * adapter does not exist yet.
     */
    public void setStorageTitle(String title){
        if (mFilePagerAdapter != null) {
            mFilePagerAdapter.getTitleTv().setText(title);
        }
    }

    /**
     * Shows menu item 0 again in place of the spinner. It is skipped while searching because the
     * search listeners control item 0 then.
     */
    public void hideProgressBar() {
        if (mMenu != null && !isSearching) {
            MenuItem menuItem = mMenu.getItem(0);
            menuItem.setVisible(true);
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Hides menu item 0 and shows the indeterminate spinner in its place; it does nothing before
     * the menu exists or during a search.
     */
    public void showProgressBar() {
        if (mMenu != null && !isSearching) {
            MenuItem menuItem = mMenu.getItem(0);
            menuItem.setVisible(false);
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Reloads only the page now shown. Page 0 also resets the calendar fields to today, so the
     * next date pick is compared with today. Page 3 clears cached member thumbnails first, but
     * only when the network is up, so they are kept while offline.
     */
    public void refresh() {
        if (mPager.getCurrentItem() == 0) {
            calendarInit();
            mFilePagerAdapter.initDataLastUpdateSync();
        } else if (mPager.getCurrentItem() == 1) {
            setStorageTitle(mFilePagerAdapter.getCurrentPageName());
            mFilePagerAdapter.refreshDataFileSync();
        } else if (mPager.getCurrentItem() == 2) {
            mFilePagerAdapter.initDataFavourateSync();
        } else if (mPager.getCurrentItem() == 3) {
            if (Util.isNetworkAvailableEx()) {
                Util.clearUserThumbNail();
            }
            mFilePagerAdapter.initDataContactAndGroup("");
        } else if (mPager.getCurrentItem() == 4) {
            mFilePagerAdapter.initDataRecycle();
        }
    }

    /**
     * Asks the adapter for more file rows; other pages ignore it.
     */
    public void more() {
        if (mPager.getCurrentItem() == 1) {
            mFilePagerAdapter.moreDataFileSync();
        }
    }


    /**
     * The chosen row index selects the sort key from a parallel string array. Out-of-range indexes
     * and pages other than 1 are ignored, and any exception during the lookup is swallowed, so the
     * dialog just closes.
     */
    private void sort() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_sort_title)
                .setItems(R.array.dialog_sort_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int whichButton = which;
                        DebugFlag.logUI(LOG_TAG, "btn_file_sort:  whichButton = " + whichButton);
                        try {
                            String[] orders = getResources().getStringArray(R.array.key_sort_items);
                            if (orders.length > whichButton && mPager.getCurrentItem() == 1) {
                                mFilePagerAdapter.sortDataFileSync(orders[whichButton]);
                            }
                        } catch (Exception e) {
                        }
                    }
                }).create().show();
    }

    /**
     * Images open in the gallery screen with the current page as viewType (0 to 2; other pages
     * send none), and the pages reload on return. Other files open from the local copy when the
     * row is marked local. Otherwise the download helper is asked to fetch the file with operation
     * 1, and local markers are redone when it returns true.
     */
    public void openFile(FileData data) {
        // 判断是否为图片文件，如果是则用图片浏览界面打开
        boolean isImg = false;
        for (String ext : UtilFile.IMG) {
            // Extensions are compared with equals, so a match depends on the case used by
            // UtilFile.IMG and getExtension.
            if (ext.equals(UtilFile.getExtension(data.getFilename()))) {
                isImg = true;
                break;
            }
        }
        if (isImg) {
            Intent intent = new Intent(this, GalleryUrlActivity.class);
            intent.putExtra("localFilePath", data.getFullpath());
            switch (mPager.getCurrentItem()) {
            case 0:
                intent.putExtra("viewType", 0);
                break;
            case 1:
                intent.putExtra("viewType", 1);
                break;
            case 2:
                intent.putExtra("viewType", 2);
                break;
            }
            startActivityForResult(intent, RequestCode_View_Pic_Finish);
        } else {
            String fileLocalPath = Config.getLocalFilePath(data);// 文件下载的路径
            if (data.isLocal()) {
                // 如果已有本地文件直接打开本地
                Util.openLocalFile(this, fileLocalPath);

            } else {
                // Only on the update page: a file already at the local path with exactly the
                // server's size is opened without a download, even if the row is not marked local.
                if (mPager.getCurrentItem() == 0) {
                    File file = new File(fileLocalPath);
                    if (file.exists() && file.length() == data.getFilesize()) {
                        Util.openLocalFile(this, fileLocalPath);
                        return;
                    }
                }
                if (Util.dealDownloadFile(this, HttpEngine.getInstance().getMountId(), data.getFullpath(),
                        data.getFilehash(), data.getFilesize(), fileLocalPath, 1,
                        "")) {
                    if (mFilePagerAdapter != null) {
                        mFilePagerAdapter.updateDataFileLocal();
                    }
                }
            }
        }
    }

    /**
     * Sends the local copy, or asks the download helper for it with operation 2, where openFile
     * uses 1.
     */
    public void sendFile(FileData data) {
        String fileLocalPath = Config.getLocalFilePath(data);// 文件下载的路径
        if (data.isLocal()) {
            // 如果已有本地文件直接发送本地文件
            Util.send(this, fileLocalPath);
        } else {
            if (Util.dealDownloadFile(this, HttpEngine.getInstance().getMountId(), data.getFullpath(),
                    data.getFilehash(), data.getFilesize(), fileLocalPath, 2, "")) {
                if (mFilePagerAdapter != null) {
                    mFilePagerAdapter.updateDataFileLocal();
                }
            }
        }
    }
    
    /**
     * Sends the folder's local path directly, without any download step.
     */
    public void sendFolder(FileData data) {
        String folderLocalPath = Config.getLocalFilePath(data);// 文件夹路径
        Util.send(this, folderLocalPath);
    }

    /**
     * Passes the caller's operation code to the download helper and redoes local markers only when
     * the helper returns true.
     */
    private void downloadFile(FileData data, int operation) {
        String fileLocalPath = Config.getLocalFilePath(data);// 文件下载的路径
        if (Util.dealDownloadFile(this, HttpEngine.getInstance().getMountId(), data.getFullpath(), data.getFilehash(),
                data.getFilesize(), fileLocalPath, operation, "")) {
            if (mFilePagerAdapter != null) {
                mFilePagerAdapter.updateDataFileLocal();
            }
        }
    }

    /**
     * Deletes the local copy first, so the helper has to fetch the file again, then requests it
     * with operation 0.
     */
    private void reloadFile(FileData data,int operation) {
        String fileLocalPath = Config.getLocalFilePath(data);// 文件下载的路径
        Util.deleteFile(fileLocalPath);
        if (Util.dealDownloadFile(this, HttpEngine.getInstance().getMountId(), data.getFullpath(), data.getFilehash(),
                data.getFilesize(), fileLocalPath, 0, "")) {
            if (mFilePagerAdapter != null) {
                mFilePagerAdapter.updateDataFileLocal();
            }
        }
    }

    /**
     * Removes only the copy on the device; the server file is untouched. The adapter then marks
     * local state again.
     */
    public void deleteLocalFile(FileData data) {
        String filePath = Config.getLocalFilePath(data);
        Util.deleteFile(filePath);
        if (mFilePagerAdapter != null) {
            mFilePagerAdapter.updateDataFileLocal();
        }
    }


    /**
     * Lists upload types and launches the upload screen for the current folder. The chosen row
     * index maps to uploadType index + 1, so row 2 sends 3. The folder path is worked out when a
     * row is tapped, in the same way as in uploadFile.
     */
    private void createFile() {
        new AlertDialog.Builder(this).setItems(R.array.upload_file_type, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                ArrayList<FileData> headerList = getHeaderList();
                FileData fileData = headerList.get(headerList.size() - 1);

                String path = "";
                if (fileData.getDir() == 1) {
                    path = fileData.getFilename() + File.separator;
                    if (fileData.getUpFullpath() != null && fileData.getUpFullpath().length() > 0) {
                        path = fileData.getUpFullpath() + fileData.getFilename() + File.separator;
                    }
                }
                Intent intent = new Intent(StorageActivity.this, FileUploadActivity.class);
                intent.putExtra("mountId", HttpEngine.getInstance().getMountId());
                intent.putExtra("path", path);
                switch (item) {
                case 0:
                    intent.putExtra("uploadType", 1);
                    break;
                case 1:
                    intent.putExtra("uploadType", 2);
                    break;
                case 2:
                    intent.putExtra("uploadType", 3);
                    break;
                case 3:
                    intent.putExtra("uploadType", 4);
                    break;
                case 4:
                    intent.putExtra("uploadType", 5);
                    break;
                }

                startActivity(intent);
            }
        }).create().show();
    }

    /**
     * Opens the in-app camera and passes the current folder path (derived as in uploadFile) and
     * the mount id.
     */
    private void createPicture() {
        ArrayList<FileData> headerList = getHeaderList();
        FileData fileData = headerList.get(headerList.size() - 1);

        String path = "";
        if (fileData.getDir() == 1) {
            path = fileData.getFilename() + File.separator;
            if (fileData.getUpFullpath() != null && fileData.getUpFullpath().length() > 0) {
                path = fileData.getUpFullpath() + fileData.getFilename() + File.separator;
            }
        }

        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(EXTRA_UPLOAD_PATH, path);
        intent.putExtra(EXTRA_MOUNT_ID, HttpEngine.getInstance().getMountId());
        startActivity(intent);
    }

    /**
     * Starts an external video capture; the catch covers devices with no app for the intent. The
     * result returns to onActivityResult, which uploads it after the same-name check.
     */
    private void createVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            startActivityForResult(intent, RequestCode_Create_Video);
        } catch (Exception e) {
            Toast.makeText(this, R.string.tip_no_available_device_to_take_video, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same as createVideo, for a sound recorder.
     */
    private void createAudio() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        try {
            startActivityForResult(intent, RequestCode_Create_Audio);
        } catch (Exception e) {
            Toast.makeText(this, R.string.tip_no_available_device_to_take_audio, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks for a folder name and creates it under the current folder; an empty name does nothing.
     * The new path is the last header's full path plus the name and /, so docs/ and plans give
     * docs/plans/. At the organisation folder root it is created as an org folder instead of a
     * plain folder. The path is also stored as the redirect target.
     */
    private void showNewDirDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_dialog_new_dir, null);
        final EditText edit = (EditText) layout.findViewById(R.id.dialog_new_folder_edit);
        new AlertDialog.Builder(this).setTitle(R.string.dialog_new_folder_title).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = edit.getText().toString();
                        if (name.length() > 0) {
                            DebugFlag.logUI(LOG_TAG, "showNewDirDialog(): ok, name = " + name + ", whichButton = "
                                    + whichButton);
                            String message  = String.format(getResources().getString(R.string.tip_is_creating_folder), name);
                            UtilDialog.showDialogLoading(StorageActivity.this,message, null);
                            ArrayList<FileData> headerList = getHeaderList();
                            if (!headerList.isEmpty()) {
                                FileData data = headerList.get(headerList.size() - 1);
                                String dirFullPath = data.getFullpath() + name + "/";
                                if (mFilePagerAdapter.isOrgFolderRoot()) {
                                    HttpEngine.getInstance().createOrgFolderAsyn(StorageActivity.this,
                                            StorageActivity.this, dirFullPath);
                                } else {
                                    HttpEngine.getInstance().addFileAsync(HttpEngine.getInstance().getMountId(),
                                            dirFullPath, "", 0, StorageActivity.this);
                                }
                                mRedirectFilePath = dirFullPath;
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }
    
    /**
     * Opens the text editor with the current folder path and the names of every row in the current
     * list, folders included.
     */
    private void createTxtFile() {
        ArrayList<FileData> headerList = getHeaderList();
        FileData fileData = headerList.get(headerList.size() - 1);

        String path = "";
        if (fileData.getDir() == 1) {
            path = fileData.getFilename() + File.separator;
            if (fileData.getUpFullpath() != null && fileData.getUpFullpath().length() > 0) {
                path = fileData.getUpFullpath() + fileData.getFilename() + File.separator;
            }
        }

        Intent intent = new Intent(this, TextFileEditorActivity.class);
        intent.putExtra(EXTRA_FILE_FULLPATH, path);
        // 获取所有同级文件名列表
        ArrayList<FileData> dataList = mFilePagerAdapter.getAdapterFileList();
        String[] fileNames = new String[dataList.size()];
        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = dataList.get(i).getFilename();
        }
        intent.putExtra(EXTRA_LOCAL_PATH_FILENAMES, fileNames);
        startActivity(intent);
    }

    /**
     * Fills in the current name and selects the part before the last dot, so report.pdf selects
     * report; a name with no dot, or whose only dot is its first character, is selected whole. The
     * old local path is worked out now and handed to renameFileAsync with the new name. The rename
     * branch of onReceivedData later renames the local file named in its reply.
     */
    public void showRenameDialog(final FileData data) {
        if (data != null) {
            final String fileLocalPath = Config.getLocalFilePath(data);

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_dialog_new_dir, null);
            TextView rename = (TextView) layout.findViewById(R.id.dialog_new_folder_text);
            rename.setText(R.string.dialog_rename_tip);
            final EditText edit = (EditText) layout.findViewById(R.id.dialog_new_folder_edit);
            edit.setText(data.getFilename());
            int dot = data.getFilename().lastIndexOf(".");
            if (dot > 0) {
                edit.setSelection(0, dot);
            } else {
                edit.setSelection(0, data.getFilename().length());
            }

            new AlertDialog.Builder(this).setTitle(R.string.dialog_rename_title).setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String newName = edit.getText().toString();
                            if (newName.length() > 0) {
                                DebugFlag.logUI(LOG_TAG, "showRenameDialog(): ok, newName = " + newName
                                        + ", whichButton = " + whichButton);
                                if (data != null) {
                                    // The request is sent only while a folder is open; with an
                                    // empty header list the rename is dropped.
                                    if (!getHeaderList().isEmpty()) {
                                        DebugFlag.logInfo(LOG_TAG, "data is: "+data.toString());
                                        HttpEngine.getInstance().renameFileAsync(
                                                HttpEngine.getInstance().getMountId(), data.getFullpath(), newName,fileLocalPath,
                                                StorageActivity.this);
                                        UtilDialog.showDialogLoading(StorageActivity.this, getResources().getString(R.string.tip_is_renaming_for_data),null);
                                    }
                                }
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Builds two spinners from the filter lists, each with an all entry at index 0 whose member id
     * is 0 and whose action code is empty. The other rows are shifted by one: two members give
     * three rows, with server member i at row i + 1. On OK, the selected row indexes pick the id
     * and code passed to filterDataSync.
     */
    private void showFilterDialog(FilterListData data) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_filter_list, null);
        final Spinner mSp_members = (Spinner) layout.findViewById(R.id.member_spinner);
        final Spinner mSp_acts = (Spinner) layout.findViewById(R.id.action_spinner);

        String[] members = new String[data.getFileMembersList().size() + 1];
        String[] acts = new String[data.getFileActList().size() + 1];
        int[] is = new int[members.length];
        // memberIds and is name the same array, so filling one fills the other.
        final int[] memberIds =is;
        final String[] actCodes = new String[acts.length];

        members[0] = getResources().getString(R.string.cm_all_members);
        acts[0] = getResources().getString(R.string.cm_all_action);
        is[0] = 0;
        actCodes[0] = "";

        for (int i = 0; i < (members.length - 1); i++) {
            members[i + 1] = ((FilterMembersData) data.getFileMembersList().get(i)).getMemberName();
            memberIds[i + 1] = ((FilterMembersData) data.getFileMembersList().get(i)).getMemberId();
        }

        for (int i = 0; i < (acts.length - 1); i++) {
            acts[i + 1] = ((FilterActData) data.getFileActList().get(i)).getName();
            actCodes[i + 1] = ((FilterActData) data.getFileActList().get(i)).getType();
        }
        ArrayAdapter<String> membersAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, members);
        ArrayAdapter<String> actsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, acts);
        membersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSp_members.setAdapter(membersAdapter);
        mSp_acts.setAdapter(actsAdapter);
        new AlertDialog.Builder(this).setTitle(R.string.dialog_filter_title).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mFilePagerAdapter.filterDataSync(memberIds[mSp_members.getSelectedItemPosition()],
                                actCodes[mSp_acts.getSelectedItemPosition()]);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }


    private void showMoveDialog(final FileData data) {

    }

    /**
     * Confirms deleting one file or folder on the server. The local path goes along with the
     * request, and the delete branch of onReceivedData later removes the local file named in its
     * reply.
     */
    public void showDeleteDialog(final FileData data) {
        if (data != null) {
            final String fileLocalPath = Config.getLocalFilePath(data);
            String msg = "";
            if (data.getDir() == 1) {
                msg = String.format(getResources().getString(R.string.dialog_delete_folder_tip), data.getFilename());
            } else {
                msg = String.format(getResources().getString(R.string.dialog_delete_file_tip), data.getFilename());
            }
            new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String message = String.format(getResources().getString(R.string.tip_is_deleting_file)
                                    , data.getFilename());
                            UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                            HttpEngine.getInstance().deleteFileAsync(HttpEngine.getInstance().getMountId(),
                                    data.getFullpath(), data.getFilename(), fileLocalPath, StorageActivity.this);
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }

    }
    
    /**
     * Confirms a batch delete of pipe-separated paths. The batch-delete branch of onReceivedData
     * handles each path's result and stops at the first failure.
     */
    private  void showBatchDelete(final int mountId, final String fullpaths) {
        String msg = "";
        msg = getResources().getString(R.string.dialog_batch_delete_tip);
        new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String message = getResources().getString(R.string.tip_is_batch_deleting);
                        UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                        HttpEngine.getInstance().batchDeleteFileAsync(mountId, fullpaths, StorageActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }
    
    /**
     * Copies within one mount: the same mount id is passed as source and as target.
     */
    private  void showBatchCopy(final int mountId, final String fullpaths, final String targetPath) {
        String msg = "";
        msg = getResources().getString(R.string.dialog_batch_copy_tip);
        new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                .setPositiveButton(R.string.cm_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String message = getResources().getString(R.string.tip_is_batch_coping);
                        UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                        HttpEngine.getInstance().batchCopyFileAsync(mountId, fullpaths,mountId, targetPath, StorageActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }
    
    /**
     * Moves within one mount: the same mount id is passed as source and as target.
     */
    private  void showBatchMove(final int mountId, final String fullpaths, final String targetPath) {
        String msg = "";
        msg = getResources().getString(R.string.dialog_batch_move_tip);
        new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                .setPositiveButton(R.string.cm_move, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String message = getResources().getString(R.string.tip_is_batch_moving);
                        UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                        HttpEngine.getInstance().batchMoveFileAsync(mountId, fullpaths,mountId, targetPath, StorageActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }
    
    /**
     * Restores pipe-separated paths from the recycle list after confirmation.
     */
    private  void showBatchRecover(final int mountId, final String fullpaths) {
        String msg = "";
        msg = getResources().getString(R.string.dialog_batch_recover_tip);
        new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                .setPositiveButton(R.string.btn_recover, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String message = getResources().getString(R.string.tip_is_batch_recovering);
                        UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                        HttpEngine.getInstance().batchRecoverAysn(mountId, fullpaths, StorageActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }
    
    /**
     * Permanently deletes pipe-separated recycle paths after confirmation.
     */
    private  void showBatchCompeleteDelete(final int mountId, final String fullpaths) {
        String msg = "";
        msg = getResources().getString(R.string.dialog_batch_compeletely_delete_tip);
        new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                .setPositiveButton(R.string.btn_compelete_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String message = getResources().getString(R.string.tip_is_batch_compeletely_deleting);
                        UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                        HttpEngine.getInstance().batchDeleteCompeleteAysn(mountId, fullpaths, StorageActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Opens the web view with type 4 for the row's full path.
     */
    public void showTalk(FileData data) {
        Intent intent = new Intent();
        intent.setClass(this, FunctionExtendWebViewActivity.class);
        intent.putExtra("webview_fullpath", data.getFullpath());
        intent.putExtra("webview_type", 4);
        startActivity(intent);
    }

    /**
     * Opens the share screen for a result. RequestCode_Share_Finish then makes onActivityResult
     * reload contacts and files.
     */
    public void showShare(FileData data) {
        Intent intent = new Intent();
        intent.setClass(this, ShareActivity.class);
        intent.putExtra(StorageActivity.EXTRA_FILE_FULLPATH, data.getFullpath());
        intent.putExtra(StorageActivity.EXTRA_FILE_NAME, data.getFilename());
        intent.putExtra(StorageActivity.EXTRA_DIR, data.getDir());
        intent.putExtra(StorageActivity.EXTRA_FILE_SIZE, data.getFilesize());
        intent.putExtra(StorageActivity.EXTRA_THUMB_SMALL, data.getThumbSmall());
        startActivityForResult(intent, RequestCode_Share_Finish);
    }

    /**
     * Opens the version screen with the row's full path and its current version value.
     */
    public void showVersion(FileData data) {
         Intent intent=new Intent(StorageActivity.this, FileVersionActivity.class);
         intent.putExtra(EXTRA_FILE_FULLPATH, data.getFullpath());
         intent.putExtra(EXTRA_FILE_VERSION, data.getVersion());
         startActivity(intent);
    }

    /**
     * Single callback for HttpEngine replies, told apart by apiId. The loading dialog is closed
     * first for every reply, and errorId 1 shows the disconnected dialog and skips everything
     * else. In most branches a null object means the server could not be reached, while code 200
     * means success; the branch then adjusts local files, shows a success toast that refreshes the
     * current page, and clears other pages' loaded flags.
     */
    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        UtilDialog.dismissLoadingDialog(this);
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog(this);
        } else {
            // VersionData reply: result 0 offers the update at data.getPath(). Any other result
            // starts the login unless the launch intent set EXTRA_NEED_REFRESH_USERINFO to false;
            // the default is true. A null reply does nothing.
            if (apiId == 0) {
                if (object != null) {
                    VersionData data = (VersionData) object;
                    if (data.getResult() == 0) {
                        showCanUpdateDialog(data.getPath());
                    } else {
                        if (getIntent().getBooleanExtra(EXTRA_NEED_REFRESH_USERINFO, true)) {
                            login();
                        }
                    }
                }
            } else if (apiId == 1) {
                if (object != null) {
                    OauthData data = (OauthData) object;
                    if (data.getCode() == 200) {
                        HttpEngine.getInstance().getUserInfoAsync(this, this);
                    } else {
                        showLoginError(data);
                    }
                } else {
                    mMsgHandler.sendEmptyMessageDelayed(MSG_LOGIN, REFRESH_USERINFO_DELAYTIME);
                }
            } else if (apiId == 2) {
                if (object != null) {
                    UserInfoData data = (UserInfoData) object;
                    if (data.getCode() == 200) {
                        HttpEngine.getInstance().pushBdBindAsyn(this);
                        Handler handler = getHandler();
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                        }

                    } else {
                        mMsgHandler.sendEmptyMessageDelayed(MSG_GET_USERINFO, REFRESH_USERINFO_DELAYTIME);
                    }
                } else {
                    mMsgHandler.sendEmptyMessageDelayed(MSG_GET_USERINFO, REFRESH_USERINFO_DELAYTIME);
                }

            } else if (apiId == 51) {
                if (object != null) {
                    OauthData data = (OauthData) object;
                    if (data.getCode() == 200) {
                        HttpEngine.getInstance().getUserInfoAsync(this, this);
                    } else {
                        showLoginError(data);
                    }
                } else {
                    mMsgHandler.sendEmptyMessageDelayed(MSG_LOGIN, REFRESH_USERINFO_DELAYTIME);
                }

            } else if (apiId == 12) {
                if (object != null) {
                    FileOperationData data = (FileOperationData) object;
                    if (data.getCode() == 200) {
                       Util.renameFile(data.getFileLocalPath(), data.getFileName()); 
                        showOperationSucceed(getResources().getString(R.string.tip_rename_succeed));
                        mFilePagerAdapter.setFavourateLoaded(false);
                        mFilePagerAdapter.setUpdateLoaded(false);
                    } else {
                        UtilDialog.showError(this, data.getErrnoMsg());
                    }
                } else {
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 13) {
                if (object != null) {
                    FileOperationData data = (FileOperationData) object;
                    if (data.getCode() == 200) {
                        Util.moveFile(data.getFileLocalPath(), data.getFileName());
                        showOperationSucceed(getResources().getString(R.string.tip_move_succeed));
                        mFilePagerAdapter.setUpdateLoaded(false);
                        mFilePagerAdapter.setFavourateLoaded(false);
                    } else {

                        UtilDialog.showError(this, data.getErrnoMsg());
                    }
                }else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 35) {
                if (object != null) {
                    ArrayList<FileOperationData> datas = (ArrayList<FileOperationData>) object;
                    for(int i=0;i<datas.size();i++){
                        if (datas.get(i).getCode() == 200) {
                            Util.moveFile(datas.get(i).getFileLocalPath(), datas.get(i).getFileName());
                            DebugFlag.logInfo(LOG_TAG, "datas.get(i).getFileLocalPath():"+datas.get(i).getFileLocalPath()+",datas.get(i).getFileName():"+datas.get(i).getFileName());
                        }else{
                            UtilDialog.showError(this, datas.get(i).getErrnoMsg());
                            return;
                        }
                    }
                    String message = getResources().getString(R.string.tip_batch_move_files_succeed);
                    showOperationSucceed(message);
                    mFilePagerAdapter.setUpdateLoaded(false);
                    mFilePagerAdapter.setFavourateLoaded(false);
                    
                }else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 14) {
                if (object != null) {
                    FileOperationData data = (FileOperationData) object;
                    if (data.getCode() == 200) {
                        Util.copyFile(data.getFileLocalPath(), data.getFileName());
                        showOperationSucceed(getResources().getString(R.string.tip_copy_succeed));
                    } else {

                        UtilDialog.showError(this, data.getErrnoMsg());
                    }
                    mFilePagerAdapter.setUpdateLoaded(false);
                    mFilePagerAdapter.setFavourateLoaded(false);
                }else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 36) {
                if (object != null) {
                    ArrayList<FileOperationData> datas = (ArrayList<FileOperationData>) object;
                    for(int i=0;i<datas.size();i++){
                        if (datas.get(i).getCode() == 200) {
                            Util.copyFile(datas.get(i).getFileLocalPath(), datas.get(i).getFileName());
                            DebugFlag.logInfo(LOG_TAG, "datas.get(i).getFileLocalPath():"+datas.get(i).getFileLocalPath()+",datas.get(i).getFileName():"+datas.get(i).getFileName());
                            mFilePagerAdapter.setUpdateLoaded(false);
                            mFilePagerAdapter.setFavourateLoaded(false);
                        }else{
                            UtilDialog.showError(this, datas.get(i).getErrnoMsg());
                            return;
                        }
                    }
                    String message = getResources().getString(R.string.tip_batch_copy_files_succeed);
                    showOperationSucceed(message);
                }else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 15) {
                if (object != null) {
                    FileOperationData data = (FileOperationData) object;
                    if (data.getCode() == 200) {
                        Util.deleteFile(data.getFileLocalPath());
                        String message = String.format(
                                getResources().getString(R.string.tip_delete_file_succeed),
                                data.getFileName());
                        showOperationSucceed(message);
                        mFilePagerAdapter.setUpdateLoaded(false);
                        mFilePagerAdapter.setFavourateLoaded(false);
                        mFilePagerAdapter.setReyCycleLoaded(false);
                    } else {
                        UtilDialog.showError(this, data.getErrnoMsg());
                    }
                }else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
                
            } else if (apiId == 34) {
                if (object != null) {
                    ArrayList<FileOperationData> datas = (ArrayList<FileOperationData>) object;
                    for(int i=0;i<datas.size();i++){
                        if (datas.get(i).getCode() == 200) {
                            Util.deleteFile(datas.get(i).getFileLocalPath());
                           
                            DebugFlag.logInfo(LOG_TAG, datas.get(i).getFileLocalPath());
                            mFilePagerAdapter.setUpdateLoaded(false);
                            mFilePagerAdapter.setFavourateLoaded(false);
                            mFilePagerAdapter.setReyCycleLoaded(false);
                        }else{
                            UtilDialog.showError(this, datas.get(i).getErrnoMsg());
                            return;
                        }
                    }
                    String message = getResources().getString(R.string.tip_batch_delete_files_succeed);
                    showOperationSucceed(message);
                }
                
            } else if (apiId == 11) {
                if (object != null) {
                    FileOperationData data = (FileOperationData) object;
                    if (data.getCode() == 200) {
                      refresh();
                      mFilePagerAdapter.setUpdateLoaded(false);
                    } else {
                        UtilDialog.showError(this, data.getErrnoMsg());
                    }
                }else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
                
            }else if (apiId == 81) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                      refresh();
                      mFilePagerAdapter.setUpdateLoaded(false);
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                }else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
                
            }else if (apiId == 16) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    DebugFlag.logUI(LOG_TAG, "API_ID_FILELOCK,"+data.getCode());
                    if (data.getCode() == 200) {
                        String message = getResources().getString(R.string.tip_lock_succeed);
                        showOperationSucceed(message);
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            }else if (apiId == 17) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        String message = getResources().getString(R.string.tip_unlock_succeed);
                        showOperationSucceed(message);
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            }else if (apiId == 43) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        String message = getResources().getString(R.string.tip_add_favourate_success);
                        showOperationSucceed(message);
                        mFilePagerAdapter.setFavourateLoaded(false);
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 44) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        String message = getResources().getString(R.string.tip_delete_favourate_success);
                        showOperationSucceed(message);
                        mFilePagerAdapter.setFavourateLoaded(false);
                        mFilePagerAdapter.setFileLoaded(false);
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 45) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        String message = getResources().getString(R.string.tip_clear_all_favourate_success);
                        showOperationSucceed(message);
                        mFilePagerAdapter.setFavourateLoaded(false);
                        mFilePagerAdapter.setFileLoaded(false);
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 48) {
                if (object != null) {
                    FilterListData data = (FilterListData) object;
                    if (data.getCode() == 200) {
                        showFilterDialog(data);
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 55) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        UtilDialog.showSuccess(this, getString(R.string.tip_add_contact_success));
                        refresh();
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 63) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        UtilDialog.showSuccess(this, getString(R.string.tip_recover_succeed));
                        mFilePagerAdapter.setFileLoaded(false);
                        refresh();
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 65) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        UtilDialog.showSuccess(this, getString(R.string.tip_compeletely_delete_succeed));
                        refresh();
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 64) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        UtilDialog.showSuccess(this, getString(R.string.tip_clear_all_recycle_data_success));
                        refresh();
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            }  else if (apiId == 76) {
                if (object != null) {
                    BaseData data = (BaseData) object;
                    if (data.getCode() == 200) {
                        UtilDialog.showSuccess(this,  getString(R.string.tip_file_save_success));
                        refresh();
                    } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            } else if (apiId == 70) {
                if (object != null) {
                    RelativeShareListData data = (RelativeShareListData) object;
                    if (data.getCode() == 200) {
                        //分享：自己分享的，对方分享的
                        ArrayList<RelativeShareData> shareToMeList=new ArrayList<RelativeShareData>();
                        ArrayList<RelativeShareData> shareByMeList=new ArrayList<RelativeShareData>();
                      for(RelativeShareData relativeShareData:data.getList()){
                          if(relativeShareData.getFromMemberId() ==HttpEngine.getInstance().getMemberId()){
                              shareByMeList.add(relativeShareData);
                          }else{
                              shareToMeList.add(relativeShareData);
                          }
                      }
                     View scrollView = mInflater.inflate(R.layout.scrolllinearlayout, null);
                     LinearLayout ll=(LinearLayout) scrollView.findViewById(R.id.ll);
                     ll.removeAllViews();
                     View shareByMeMemeberItemView=mInflater.inflate(R.layout.member_group_item, null);
                     TextView shareByMe=(TextView) shareByMeMemeberItemView.findViewById(R.id.name);
                     shareByMe.setText(R.string.title_share_by_me);
                     if(shareByMeList.size()==0){
                         RelativeShareData relativeShareData=new RelativeShareData();
                         relativeShareData.setNoData(true);
                         shareByMeList.add(relativeShareData);
                     }
                      ListView shareByMeListView =(ListView) shareByMeMemeberItemView.findViewById(R.id.list);
                      RelativeListAdapter shareByMeListAdapter = new RelativeListAdapter(StorageActivity.this, shareByMeListView,
                              shareByMeList);
                      shareByMeListView.setAdapter(shareByMeListAdapter);
                      Util.autoListViewHeight(shareByMeListAdapter, shareByMeListView, 3);
                      shareByMeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                          @Override
                          public void onItemClick(AdapterView<?> arg0, View view,
                                  int position, long arg3) {
                              RelativeShareItemView itemView=(RelativeShareItemView) view;
                              if(!itemView.getFileData().isNoData()){
                                  // The dialog field is assigned below before show(), so it is set
                                  // by the time any row can be tapped.
                                  mRelativeShareAlerDialog.dismiss();
                                  // By-me rows open folders directly, while files jump to their
                                  // parent with the mode taken from org share (-1 gives 0, 0 gives
                                  // 2, else 3). To-me rows below always take the file path.
                                  if(itemView.getFileData().getDir()==1){
                                      openFileDir(itemView.getFileData().getFullPath());
                                  }else{
                                      RelativeShareData data=itemView.getFileData();
                                      if (data.getOrgShare() != -1) {
                                          redirectToFile(itemView.getFileData().getFullPath(), data.getOrgShare() == 0 ? 2 : 3);
                                      } else {
                                          redirectToFile(itemView.getFileData().getFullPath(), 0);
                                      }
                                  }
                              }
                          }
                      });
                      ll.addView(shareByMeMemeberItemView);
                      View shareToMeMemeberItemView=mInflater.inflate(R.layout.member_group_item, null);
                      TextView shareToMe=(TextView) shareToMeMemeberItemView.findViewById(R.id.name);
                      shareToMe.setText(R.string.title_share_to_me);
                      ListView shareToMeListView =(ListView) shareToMeMemeberItemView.findViewById(R.id.list);
                      if(shareToMeList.size()==0){
                          RelativeShareData relativeShareData=new RelativeShareData();
                          relativeShareData.setNoData(true);
                          shareToMeList.add(relativeShareData);
                      }
                      RelativeListAdapter shareToMeListAdapter = new RelativeListAdapter(StorageActivity.this, shareToMeListView,
                              shareToMeList);
                      shareToMeListView.setAdapter(shareToMeListAdapter);
                      shareToMeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                          @Override
                          public void onItemClick(AdapterView<?> arg0, View view,
                                  int position, long arg3) {
                              RelativeShareItemView itemView=(RelativeShareItemView) view;
                              if(!itemView.getFileData().isNoData()){
                                  mRelativeShareAlerDialog.dismiss();
                                  RelativeShareData data=itemView.getFileData();
                                  if (data.getOrgShare() != -1) {
                                      redirectToFile(itemView.getFileData().getFullPath(), data.getOrgShare() == 0 ? 2 : 3);
                                  } else {
                                      redirectToFile(itemView.getFileData().getFullPath(), 0);
                                  }
                              }
                          }
                      });
                      // The to-me list also gets the shared empty view before its height is
                      // fitted.
                      Util.setEmptyView(mInflater, shareToMeListView, R.layout.empty);
                      Util.autoListViewHeight(shareToMeListAdapter, shareToMeListView, 3);
                      ll.addView(shareToMeMemeberItemView);
                      mRelativeShareAlerDialog= new AlertDialog.Builder(this).setView(scrollView)
                                .setTitle(R.string.title_share_relative).setPositiveButton(R.string.ok, null).create();
                      mRelativeShareAlerDialog.show();
                     } else {
                        UtilDialog.showError(this, data.getErrorMsg());
                    }
                } else{
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
                }
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {

    }

    @Override
    public void onRequestEnd(int apiId) {

    }

    /**
     * Loads the folder into the file list, closes the primary sliding menu if it is open, then
     * shows page 1.
     */
    private void openFileDir(String fullPath) {
        mFilePagerAdapter.initDataFileSyncFrom(fullPath, "",  0);
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
        }
        mPager.setCurrentItem(1);
    }

    /**
     * Shows page 1, records fullPath as the redirect target and loads its parent folder. The
     * caller's mode (bool) is passed only when Util.getPathPart yields an empty parent; any other
     * parent is loaded with mode 0.
     */
    private void redirectToFile(String fullPath, int bool) {
        mPager.setCurrentItem(1);
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
        }
        mRedirectFilePath = fullPath;
        String parentPath = Util.getPathPart(fullPath);
        mFilePagerAdapter.initDataFileSyncFrom(parentPath,"",!parentPath.equals("")?0:bool);
    }

    private void showOperationSucceed(String message) {
        UtilDialog.showSuccess(this, message);
        refresh();
    }

    /**
     * Lock status 1 offers unlock and sends false to lockFileAsync; any other status offers lock
     * and sends true.
     */
    private void showLockOperationDialog(final FileData data) {
        if (data != null) {
            String msg;
            if (data.getLockStatus() == 1) {
                msg = String.format(getResources().getString(R.string.dialog_unlock_file_tip), data.getFilename());
                new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                        .setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String message = String.format(getResources().getString(R.string.tip_is_unlocking_file)
                                        , data.getFilename());
                                UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                                HttpEngine.getInstance().lockFileAsync(HttpEngine.getInstance().getMountId(),
                                        data.getFullpath(), data.getFilename(), false, StorageActivity.this);
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            } else {
                msg = String.format(getResources().getString(R.string.dialog_lock_file_tip), data.getFilename());
                new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                        .setPositiveButton(R.string.lock, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String message = String.format(getResources().getString(R.string.tip_is_locking_file)
                                        , data.getFilename());
                                UtilDialog.showDialogLoading(StorageActivity.this, message, null);
                                HttpEngine.getInstance().lockFileAsync(HttpEngine.getInstance().getMountId(),
                                        data.getFullpath(), data.getFilename(), true, StorageActivity.this);
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        }

    }


    /**
     * Toggles favourite state on the server from the row's current isFavourate value, without
     * confirmation; onReceivedData's favourite branches handle the reply.
     */
    public void showFavourateOperation(FileData data) {
        if (data != null) {
            if (!data.isFavourate()) {
                HttpEngine.getInstance().addFavoritesAsyn(HttpEngine.getInstance().getMountId(), data.getFullpath(),
                        this);
            } else {
                HttpEngine.getInstance().delFavoritesAsyn(HttpEngine.getInstance().getMountId(), data.getFullpath(),
                        this);
            }
        }
    }

    /**
     * Asks before clearing every favourite of the user's mount.
     */
    private void showClearFavOperation() {
        String msg = getResources().getString(R.string.tip_clear_all_favourate);
        new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                .setPositiveButton(R.string.cm_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
                        UtilDialog.showDialogLoading(StorageActivity.this,
                                StorageActivity.this.getString(R.string.tip_is_clearing_favourate), null);
                        HttpEngine.getInstance().clearFavoritesAsyn(userInfoData.getMountId(), StorageActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }
    
    /**
     * Asks before emptying the recycle list of the user's mount.
     */
    private void showClearReycleOperation() {
        String msg = getResources().getString(R.string.tip_clear_all_recycle_data);
        new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(msg)
                .setPositiveButton(R.string.cm_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
                        UtilDialog.showDialogLoading(StorageActivity.this,
                                StorageActivity.this.getString(R.string.tip_is_clearing_recycle), null);
                        HttpEngine.getInstance().clearRecycleAsysn(userInfoData.getMountId(), StorageActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Closes the adapter's popup at index 1 and the cover; the cover's touch handler calls it.
     */
    private void hidePopUpWindow() {
        if (mFilePagerAdapter.getPopUpWindow(1).isShowing()) {
            mFilePagerAdapter.getPopUpWindow(1).dismiss();
        }
        hideCoverPop();
    }
    
    /**
     * Stores the mode before starting the action mode, because onPrepareActionMode reads
     * operationMode. It then turns on check boxes in the file list (page 1) or the recycle list
     * (page 4); other pages start the mode with no check boxes.
     */
    private void startActionMode(int operationMode){
        this.operationMode=operationMode;
        setActionMode(startActionMode(mActionModeCallback));
        if (mPager.getCurrentItem() == 1) {
            FileListAdapter fileListAdapter = mFilePagerAdapter.getFileListAdapter();
            fileListAdapter.setIsShowCheck(true);
            fileListAdapter.notifyDataSetChanged();
        }else if(mPager.getCurrentItem() == 4){
            RecycleListAdapter recycleListAdapter = mFilePagerAdapter.getRecycleListAdapter();
            recycleListAdapter.setShowCheck(true);
            recycleListAdapter.notifyDataSetChanged(); 
        } 
       
    }
    
    /**
     * Entry point for the general multi-select mode, which shows action items 3 and 4.
     */
    public void starMutiActionMode() {
        startActionMode(OPERATION_MODE_MUTI);
    }

    /**
     * Callback for the contextual action bar used by multi-select. While the mode is active it
     * locks the sliding menu and keeps isMutiMode true.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_storage_action_mode, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Sliding is turned off so the menu cannot open during selection. The action menu is
            // expected to have at least five items, indexed as described for the OPERATION_MODE
            // constants.
            getSlidingMenu().setSlidingEnabled(false);
            isMutiMode = true;
            if (operationMode == OPERATION_MODE_DELETE) {
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setVisible(false);
            } else if (operationMode == OPERATION_MODE_MOVE) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(true);
                menu.getItem(2).setVisible(false);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setVisible(false);
            } else if (operationMode == OPERATION_MODE_COPY) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(true);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setVisible(false);
            }else if (operationMode == OPERATION_MODE_MUTI) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
                menu.getItem(3).setVisible(true);
                menu.getItem(4).setVisible(true);
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Collects the selected rows of the file page or the recycle page into a pipe-joined
            // path string. With no selection a toast appears, true is returned and the mode stays
            // open. Otherwise the chosen item launches the folder picker or a confirmation dialog
            // and closes the mode.
            boolean returnValue = false;
            UserInfoData userInfoData = HttpEngine.getInstance().getUserInfoData();
            if (mPager.getCurrentItem() == 1) {
                ArrayList<FileData> fileList = mFilePagerAdapter.getAdapterFileList();
                String fullPaths="";
                int selectedCount=0;
                for(FileData data :fileList){
                    if(data.getSelected()){
                        // Each path gets a leading |, so the string starts with one extra
                        // separator, which substring(1) removes: |a/x|b/ becomes a/x|b/.
                        fullPaths=fullPaths+"|"+data.getFullpath();
                        selectedCount++;
                    }
                }
                if (selectedCount == 0) {
                    String text = String.format(getResources().getString(R.string.tip_fileselect_error));
                    Toast.makeText(StorageActivity.this, text, Toast.LENGTH_SHORT).show();
                    returnValue = true;
                } else{
                    switch (item.getItemId()) {
                    case R.id.btn_move:
                        // Move passes the current folder as originPath, derived as in uploadFile;
                        // copy sends no origin.
                        ArrayList<FileData> headerList = getHeaderList();
                        FileData data = headerList.get(headerList.size() - 1);
                        String path = "";
                        if (data.getDir() == 1) {
                            path = data.getFilename() + File.separator;
                            if (data.getUpFullpath() != null && data.getUpFullpath().length() > 0) {
                                path = data.getUpFullpath() + data.getFilename() + File.separator;
                            }
                        }
                        tempFullPaths=fullPaths.substring(1);
                        Intent intentMove=new Intent();
                        intentMove.putExtra("folder_action", "move");
                        intentMove.setClass(StorageActivity.this, FolderActivity.class);
                        intentMove.putExtra("originPath", path);
                        startActivityForResult(intentMove, RequestCode_Get_Move_Path);
                        mode.finish();
                        returnValue = true;
                        break;
                    case R.id.btn_copy:
                        tempFullPaths=fullPaths.substring(1);
                        Intent intentCopy=new Intent();
                        intentCopy.putExtra("folder_action", "copy");
                        intentCopy.setClass(StorageActivity.this, FolderActivity.class);
                        startActivityForResult(intentCopy, RequestCode_Get_Copy_Path);
                        mode.finish();
                        returnValue = true;
                        break;
                    case R.id.btn_delete:
                        showBatchDelete(userInfoData.getMountId(), fullPaths.substring(1));
                        mode.finish();
                        returnValue = true;
                        break;
                    }
                    
                }
            }else if (mPager.getCurrentItem() == 4) {
                ArrayList<FileData> fileList = mFilePagerAdapter.getRecycleListAdapter().getList();
                String fullPaths="";
                int selectedCount=0;
                for(FileData data :fileList){
                    if(data.getSelected()){
                        fullPaths=fullPaths+"|"+data.getFullpath();
                        selectedCount++;
                    }
                }
                if (selectedCount == 0) {
                    String text = String.format(getResources().getString(R.string.tip_fileselect_error));
                    Toast.makeText(StorageActivity.this, text, Toast.LENGTH_SHORT).show();
                    returnValue = true;
                } else{
                    switch (item.getItemId()) {
                    case R.id.btn_recover:
                        showBatchRecover(userInfoData.getMountId(), fullPaths.substring(1));
                        mode.finish();
                        returnValue = true;
                        break;
                    case R.id.btn_compelete_delete:
                        showBatchCompeleteDelete(userInfoData.getMountId(), fullPaths.substring(1));
                        mode.finish();
                        returnValue = true;
                        break;
                    }
                    
                }
            }
            // Items not matched above leave false, so the action mode handles them itself.
            return returnValue;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears every row's selection and hides the check boxes on the page now shown, then
            // turns sliding back on and leaves multi mode.
            setActionMode(null);
            if (mPager.getCurrentItem() == 1) {
                FileListAdapter fileListAdapter = mFilePagerAdapter.getFileListAdapter();
                ArrayList<FileData> fileDataList = mFilePagerAdapter.getAdapterFileList();
                for (FileData data : fileDataList) {
                    data.setSelected(false);
                }
                fileListAdapter.setIsShowCheck(false);
                fileListAdapter.notifyDataSetChanged();
            }else if (mPager.getCurrentItem() == 4) {
                RecycleListAdapter fileListAdapter = mFilePagerAdapter.getRecycleListAdapter();
                ArrayList<FileData> fileDataList = mFilePagerAdapter.getRecycleListAdapter().getList();
                for (FileData data : fileDataList) {
                    data.setSelected(false);
                }
                fileListAdapter.setShowCheck(false);
                fileListAdapter.notifyDataSetChanged();
            }
            getSlidingMenu().setSlidingEnabled(true);
            isMutiMode = false;
        }
    };

    /**
     * Counts selected files and folders on page 1 or 4; other pages count nothing. The action mode
     * is titled with the combined format when both kinds are selected, so 2 files and 1 folder
     * pass (2, 1). A single kind uses its own format, and no selection gives an empty title. An
     * action mode has to be active.
     */
    public void refreshSelectedCount() {
        ArrayList<FileData> fileList = new ArrayList<FileData>();
        if (mPager.getCurrentItem() == 1) {
            fileList = mFilePagerAdapter.getAdapterFileList();
        }else if (mPager.getCurrentItem() == 4) {
            fileList = mFilePagerAdapter.getRecycleListAdapter().getList();
        }
        int selectedFileCount=0,selectedFolderCount=0;
        for(FileData data :fileList){
            if(data.getSelected()){
                if(data.getDir()==1){
                    selectedFolderCount++;
                }else{
                    selectedFileCount++;
                }
            }
        }
        if(selectedFolderCount!=0&&selectedFileCount!=0){
            mActionMode.setTitle(String.format(getString(R.string.format_action_selected_file_and_folder),selectedFileCount,selectedFolderCount));
        }else if(selectedFolderCount==0&&selectedFileCount==0){
            mActionMode.setTitle("");
        }else if(selectedFolderCount==0){
            mActionMode.setTitle(String.format(getString(R.string.format_action_selected_file),selectedFileCount));
        }else if(selectedFileCount==0){
            mActionMode.setTitle(String.format(getString(R.string.format_action_selected_folder),selectedFolderCount));
        }
    }

    public boolean isMutiMode() {
        return isMutiMode;
    }

    /**
     * Called with the new mode from startActionMode(int) and with null from onDestroyActionMode.
     */
    public void setActionMode(ActionMode mode) {
        mActionMode = mode;
    }

    public String getRedirectFilePath() {
        return mRedirectFilePath;
    }

    public void setRedirectFilePath(String mRedirectFilePath) {
        this.mRedirectFilePath = mRedirectFilePath;
    }

    /**
     * With a download URL, stores it on the application and asks whether to update. Back does not
     * cancel the dialog, and only OK starts the download.
     */
    private void showCanUpdateDialog(final String url) {
        if (url != null) {
            // 记录 apk url 地址
            GKApplication.getInstance().setApkUrl(url);

            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.logo_text)
                    .setMessage(R.string.tip_find_new_version)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            downloadApk(url);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Downloads the package to a fixed file on external storage while a loading dialog shows. The
     * installer is launched only when the download succeeded and isApkFromSameSigner accepts the
     * file. errorId 1 shows the disconnected dialog; every other outcome reports a download error.
     */
    private void downloadApk(final String url) {
        final String apkPath = Config.SDCARD_PATH + "/BraveToAndroid.apk";
        // 下载 APK
        UtilDialog.showDialogLoading(this,getString(R.string.tip_downloading_new_apk), null);
        HttpEngine.getInstance().downloadFileAsync(url, apkPath, new HttpEngine.DownloadListener() {
            @Override
            public void onFileDownload(boolean succeed, int errorId) {
                UtilDialog.dismissLoadingDialog(StorageActivity.this);
                if (errorId == 1) {
                    UtilDialog.showNetDisconnectDialog(StorageActivity.this);
                } else {
                    if (succeed && isApkFromSameSigner(apkPath)) {
                        // 打开下载文件
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                                "application/vnd.android.package-archive");
                        startActivityForResult(intent, RequestCode_Install_Apk);
                    } else {
                        showDownloadNewApkError();
                    }
                }
            }
        });
    }

    /**
     * Accepts the downloaded package only if it can be parsed with signatures, carries this app's
     * package name, and has a signature array equal to the installed one element by element, in
     * the same order. Any missing piece, or a NameNotFoundException, gives false.
     */
    private boolean isApkFromSameSigner(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reports a failed or rejected download; setCancelable(false) stops back and outside taps from
     * closing it.
     */
    private void showDownloadNewApkError() {
        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog).setTitle(R.string.logo_text)
                .setMessage(R.string.tip_downloading_new_apk_error).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * invalid_request and unrecognised errors retry the login in a minute. The four listed
     * credential errors instead show the server's message; on OK the user is logged out, the login
     * page opens and this activity finishes. The dialog cannot be cancelled.
     */
    private void showLoginError(final OauthData data) {
        if (data.getErrorDesc().equals("invalid_request")) {
            mMsgHandler.sendEmptyMessageDelayed(MSG_LOGIN, REFRESH_USERINFO_DELAYTIME);
        } else if (data.getErrorDesc().equals("invalid_client") || data.getErrorDesc().equals("unauthorized_client")
                || data.getErrorDesc().equals("invalid_grant") || data.getErrorDesc().equals("access_denied")) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.logo_text).setMessage(data.getError())
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Util.logOut(StorageActivity.this);
                            FunctionExtendWebViewActivity.actionLogin(StorageActivity.this);
                            finish();
                        }

                    }).create();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            mMsgHandler.sendEmptyMessageDelayed(MSG_LOGIN, REFRESH_USERINFO_DELAYTIME);
        }
    }


    /**
     * Logs in at once with the stored account; the MSG_LOGIN path does the same after a delay.
     */
    private void login() {
        HttpEngine.getInstance().loginAsync(Config.getAccountName(this), Config.getAccountPassword(this), this);
    }

    /**
     * 有分享进来的文件时跳转至目录选择界面
     */
    private void getShareUpload() {
        // Only the presence of the application's share URI is tested here; the URI itself is not
        // put in the intent.
        GKApplication app = (GKApplication) getApplication();
        if (app.getShareUri() != null) {
            Intent startIntent = new Intent(this, FolderActivity.class);
            startIntent.putExtra("folder_action", "upload_file");
            startActivity(startIntent);
        }
    }
    /**
     * Shows or hides the add, copy, sort, delete and move items together. When showing, and the
     * account may create organisation shares, the add sub-menu items after index 0 are shown too;
     * hiding leaves the sub-menu items as they were. The add item itself is not changed during a
     * search.
     */
    public void setRootMenuVisiable(boolean visable){
         if(HttpEngine.getInstance().getUserInfoData().isAllowCreateOrgShare()&&visable){
             for(int i=0;i<menuItemAdd.getSubMenu().size();i++){
                 if(i!=0){
                     menuItemAdd.getSubMenu().getItem(i).setVisible(visable);
                 }
             }
         }
         if(!isSearching){
         menuItemAdd.setVisible(visable);
         }
         menuItemCopy.setVisible(visable);
         menuItemSort.setVisible(visable);
         menuItemDel.setVisible(visable);
         menuItemMove.setVisible(visable); 
    }

    /**
     * Menu for the organisation folder root: copy, delete and move are hidden and sort is left as
     * it is. Accounts allowed to create org shares keep the add item, limited to its first
     * sub-item, unless a search is open; other accounts lose the add item.
     */
    public void setOrgFolderActionMenu() {
        if(HttpEngine.getInstance().getUserInfoData().isAllowCreateOrgShare()){
            if(isSearching){
            menuItemAdd.setVisible(false);
            }else{
            menuItemAdd.setVisible(true);
            for(int i=0;i<menuItemAdd.getSubMenu().size();i++){
                if(i!=0){
                    menuItemAdd.getSubMenu().getItem(i).setVisible(false);
                }
            }
            }
        }else{
            menuItemAdd.setVisible(false);
        }
        menuItemCopy.setVisible(false);
        menuItemDel.setVisible(false);
        menuItemMove.setVisible(false); 
   }
    
}
