/*
 * Shows the members of one group, chosen by the id and name passed in the starting intent, in
 * sections by member type inside a pull-to-refresh scroll view. Loading starts when the options
 * menu is created, and it starts again from the refresh button or a pull. Both replies, the member
 * list and a member's shared files, come back through onReceivedData. Tapping or long-pressing a
 * member opens a context menu that is built from that member's data. The menu can dial, text,
 * email, or load the member's shared files. Files shared by and to the current user open in a
 * dialog, and a file row opens StorageActivity. The mMenu and showMemberData fields carry state
 * between these callbacks.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.MemberItemView;
import com.braveto.adapter.MemberListAdapter;
import com.braveto.adapter.RelativeListAdapter;
import com.braveto.adapter.RelativeShareItemView;
import com.braveto.data.MemberData;
import com.braveto.data.MemberListData;
import com.braveto.data.RelativeShareData;
import com.braveto.data.RelativeShareListData;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Iterator;

public class MemberActivity extends BaseSherlockActivity implements
        HttpEngine.DataListener {
    /**
     * Set in onCreateOptionsMenu. While it is null, showProgress and hideProgress do nothing, so
     * the spinner and the menu item only change once the menu exists.
     */
    Menu mMenu;

    /**
     * Read by initData. If this extra is missing, the id reads as INVALID_VALUE and the screen
     * shows a load-failed toast instead of making a request.
     */
    public static final String EXTRA_MEMBER_GROUPID = "group_id";

    public static final String EXTRA_MEMBER_GROUPNAME = "group_name";

    /**
     * Every context-menu item is added to this group, and onContextItemSelected ignores items from
     * other groups. The item ids below are compared only inside the group, so DIAL having the same
     * value 0 as the group id causes no clash.
     */
    private static final int ID_GROUP_MEMBER = 0;
    private static final int ID_GROUP_MEMBER_DIAL = 0;
    private static final int ID_GROUP_MEMBER_SMS = 1;
    private static final int ID_GROUP_MEMBER_EMAIL = 2;
    private static final int ID_GROUP_MEMBER_VIEW_DETAIL = 3;

    private LayoutInflater mInflater;

    /**
     * 成员响应的dialog
     */
    private AlertDialog mRelativeShareAlerDialog;

    /**
     * group不存在
     */
    public static final int INVALID_VALUE = -1;

    /**
     * Holds the member whose row opened the context menu. It is written in onCreateContextMenu and
     * read in onContextItemSelected, because that callback only receives the MenuItem.
     */
    private MemberData showMemberData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any layout is inflated, so it applies
        // to this screen.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);

        // At first only a loading layout is shown. The member list replaces it when the reply
        // reaches onReceivedData.
        setUpView();
    }

    /** 加载群组成员列表 */
    private void initData() {
        Intent intent = getIntent();
        int groupid = intent.getIntExtra(EXTRA_MEMBER_GROUPID, INVALID_VALUE);
        String groupName = intent.getStringExtra(EXTRA_MEMBER_GROUPNAME);

        // With no group id there is nothing to request, so a toast is shown and the loading layout
        // stays in place.
        if (groupid == INVALID_VALUE) {
            Toast.makeText(this, getString(R.string.tip_load_failed),
                    Toast.LENGTH_SHORT).show();
        } else {
            setTitle(groupName);
            // Registers this activity as the listener for the reply. The member-list branch of
            // onReceivedData then builds the whole screen.
            HttpEngine.getInstance().getGroupMembersAsyn(this, this, groupid);
        }
    }

    private void setUpView() {
        setContentView(R.layout.loading_view);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Serves both requests made here. The action value tells them apart, and data is cast to the
     * matching type. Progress and the loading dialog are cleared first, so every path, including
     * failures, leaves the screen idle. A reply that comes after back has closed the screen shows
     * nothing.
     */
    public void onReceivedData(int action, Object data, int errorCode) {
        hideProgress();
        UtilDialog.dismissLoadingDialog(this);
        if (isFinishing()) {
            return;
        }

        // 网络中断
        if (errorCode == 1) {
            UtilDialog.showNetDisconnectDialog(this);
            return;
        }
        // 获取群组成员列表
        if (action == 69) {
            if (data != null) {
                // Each successful or failed member reply inflates a fresh layout. A refresh
                // therefore rebuilds every view, including the pull view and its listener, instead
                // of updating the old ones.
                setContentView(R.layout.pull_to_refresh_scrollview);
                MemberListData memberlist = (MemberListData) data;

                // Only server code 200 builds the list. Any other code shows the server's error
                // message and leaves the empty pull layout behind it.
                if (memberlist.getCode() == 200) {
                    {
                    	PullToRefreshScrollView mPullToRefreshScrollView  = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
                    	mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                            @Override
                            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                                String label = getString(R.string.tip_last_refresh_time) + DateUtils.formatDateTime(MemberActivity.this,
                                        System.currentTimeMillis(),
                                        DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);

                                // Update the LastUpdatedLabel
                                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                                // Do work to refresh the list here.
                                new GetDataTask().execute();
                            }
                        });
                    	mPullToRefreshScrollView.onRefreshComplete();
                    }
                    LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
                    ll.removeAllViews();

                    // Stays false only if every member type in the reply has an empty or null
                    // list. In that case a single "no member" image is shown instead of sections.
                    boolean hasData = false;

                    View myView;
                    // Member types are visited in the order of MemberListData.memberType, and each
                    // type with at least one member gets its own titled section. For example, if
                    // two of the types have members, two sections are added in array order.
                    for (int i : MemberListData.memberType) {
                        ArrayList<MemberData> memberDataList = memberlist
                                .getMemberList(i);
                        if (null != memberDataList && memberDataList.size() > 0) {
                            if (!hasData) {
                                hasData = true;
                            }
                            myView = mInflater.inflate(
                                    R.layout.member_group_item, null);

                            TextView mTV_Name = (TextView) myView
                                    .findViewById(R.id.name);
                            mTV_Name.setText(Util.getMemberTypeText(this, i));
                            ListView lv = (ListView) myView
                                    .findViewById(R.id.list);

                            final MemberListAdapter memberListAdapter = new MemberListAdapter(
                                    this, memberDataList, lv, false,
                                    new String[] {});
                            lv.setAdapter(memberListAdapter);

                            // Registering the list makes a long press open the menu built in
                            // onCreateContextMenu for the pressed row.
                            registerForContextMenu(lv);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                                    // Turns a plain tap into a long press, so tapping a member
                                    // opens the same context menu.
                                    view.performLongClick();
                                }
                            });

                            Util.autoListViewHeight(memberListAdapter, lv, 3);

                            ll.addView(myView);
                        }
                    }

                    if (!hasData) {
                        ImageView mIV_NoMember = (ImageView) mInflater.inflate(
                                R.layout.empty_imageview, null);
                        mIV_NoMember.setImageResource(R.drawable.bg_no_member);
                        ll.addView(mIV_NoMember);
                    } else {
                    	PullToRefreshScrollView psv = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
                        //消除顶部阴影
                    	psv.getRefreshableView().setBackgroundDrawable(null);
                    }

                } else {
                    UtilDialog.showError(this, memberlist.getErrorMsg());
                }
            } else {
                UtilDialog.showNoTitleNoBtnDialog(this,
                        getString(R.string.tip_connect_server_failed));
            }
        } else if (action == 70) {
            if (data != null) {
                RelativeShareListData shareListData = (RelativeShareListData) data;
                if (shareListData.getCode() == 200) {
                    // Splits the shares by who made them. A share whose sender id equals the
                    // signed-in member id goes to "by me", and every other share goes to "to me".
                    // For example, with current id 5, a share from 5 is "by me" and a share from 7
                    // is "to me".
                    ArrayList<RelativeShareData> listShareToMe = new ArrayList<RelativeShareData>();
                    ArrayList<RelativeShareData> listShareByMe = new ArrayList<RelativeShareData>();
                    ArrayList<RelativeShareData> shareListToUnion = shareListData
                            .getList();
                    RelativeShareData shareData;
                    for (Iterator<RelativeShareData> iterator = shareListToUnion
                            .iterator();iterator.hasNext();) {
                        shareData = iterator.next();
                        if (shareData.getFromMemberId() == HttpEngine
                                .getInstance().getMemberId()) {
                            listShareByMe.add(shareData);
                        } else {
                            listShareToMe.add(shareData);
                        }
                    }

                    View shareRelativeLayout = mInflater.inflate(
                            R.layout.scrolllinearlayout, null);
                    LinearLayout shareRelativeRoot = (LinearLayout) shareRelativeLayout
                            .findViewById(R.id.ll);
                    shareRelativeRoot.removeAllViews();
                    final View shareByMe = mInflater.inflate(
                            R.layout.member_group_item, null);
                    TextView shareByMe_Name = (TextView) shareByMe
                            .findViewById(R.id.name);
                    shareByMe_Name.setText(R.string.title_share_by_me);
                    // An empty side gets one placeholder entry marked noData, so its list still
                    // shows a row. The click handlers skip placeholder rows by checking isNoData.
                    if (listShareByMe.size() == 0) {
                        RelativeShareData temp = new RelativeShareData();
                        temp.setNoData(true);
                        listShareByMe.add(temp);
                    }
                    ListView lv_share_by_me = (ListView) shareByMe
                            .findViewById(R.id.list);
                    final RelativeListAdapter lv_sbm_adaper = new RelativeListAdapter(
                            this, lv_share_by_me, listShareByMe);
                    lv_share_by_me.setAdapter(lv_sbm_adaper);

                    Util.autoListViewHeight(lv_sbm_adaper, lv_share_by_me, 3);

                
                    lv_share_by_me.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            RelativeShareItemView itemView = (RelativeShareItemView) view;
                            // Placeholder rows do nothing. A real row closes the share dialog
                            // first and then opens StorageActivity at that file's path. The dialog
                            // field is assigned further down, before the dialog is shown, so it is
                            // set by the time any row can be clicked.
                            if (!itemView.getFileData().isNoData()) {
                                mRelativeShareAlerDialog.dismiss();

                                Intent mPreviewFolderIntent = new Intent(
                                        MemberActivity.this,
                                        StorageActivity.class);

                                // Passes the share's full path and its org_share value to
                                // StorageActivity, with file_redirect set to true.
                                mPreviewFolderIntent.putExtra(
                                        "fullpath",
                                        itemView.getFileData().getFullPath());
                                mPreviewFolderIntent.putExtra(
                                        "org_share",
                                        itemView.getFileData().getOrgShare());
                                mPreviewFolderIntent.putExtra(
                                        "file_redirect", true);
                                startActivity(mPreviewFolderIntent);

                            }
                        }

                    });
                    shareRelativeRoot.addView(shareByMe);

                    View shareToMe = mInflater.inflate(
                            R.layout.member_group_item, null);
                    TextView shareToMe_Name = (TextView) shareToMe
                            .findViewById(R.id.name);
                    shareToMe_Name.setText(R.string.title_share_to_me);
                    ListView lv_share_to_me = (ListView) shareToMe
                            .findViewById(R.id.list);
                    if (listShareToMe.size() == 0) {
                        RelativeShareData temp = new RelativeShareData();
                        temp.setNoData(true);
                        listShareToMe.add(temp);
                    }
                    final RelativeListAdapter lv_stm_adaper = new RelativeListAdapter(
                            this, lv_share_to_me, listShareToMe);
                    lv_share_to_me.setAdapter(lv_stm_adaper);
                    lv_share_to_me.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            RelativeShareItemView itemView = (RelativeShareItemView) view;
                            // Uses the same rule as the "by me" list: placeholder rows are
                            // ignored, and a real row closes the dialog and opens StorageActivity
                            // with the same three extras.
                            if (!itemView.getFileData().isNoData()) {
                                mRelativeShareAlerDialog.dismiss();
                                Intent mPreviewFolderIntent = new Intent(
                                        MemberActivity.this,
                                        StorageActivity.class);
                                mPreviewFolderIntent.putExtra(
                                        "fullpath",
                                        itemView.getFileData().getFullPath());
                                mPreviewFolderIntent.putExtra(
                                        "org_share",
                                        itemView.getFileData().getOrgShare());
                                mPreviewFolderIntent.putExtra(
                                        "file_redirect", true);
                                startActivity(mPreviewFolderIntent);
                            }
                        }

                    });
                    Util.setEmptyView(mInflater, lv_share_to_me, R.layout.empty);
                    Util.autoListViewHeight(lv_stm_adaper, lv_share_to_me, 3);
                    shareRelativeRoot.addView(shareToMe);
                    // A new dialog is built for each reply. The OK button has a null listener, so
                    // clicking it only closes the dialog.
                    mRelativeShareAlerDialog = new AlertDialog.Builder(
                            MemberActivity.this)
                            .setView(shareRelativeLayout)
                            .setTitle(R.string.title_share_relative)
                            .setPositiveButton(R.string.ok, null).create();
                    mRelativeShareAlerDialog.show();

                } else {
                    UtilDialog.showError(MemberActivity.this,
                            shareListData.getErrorMsg());
                }

            } else {
                UtilDialog.showNoTitleNoBtnDialog(MemberActivity.this,
                        getString(R.string.tip_connect_server_failed));
            }
        }
    }

    public void onRequestStart(int type) {

    }

    public void onRequestEnd(int type) {

    }

    /**
     * The first load is started here rather than in onCreate, so mMenu already exists when
     * showProgress runs and later when onReceivedData calls hideProgress.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_only_with_refresh, menu);
        mMenu = menu;

        showProgress();
        initData();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the first menu item and shows the indeterminate action-bar spinner while a request
     * runs. hideProgress reverses both changes.
     */
    public void showProgress() {
        if (mMenu != null) {
            mMenu.getItem(0).setVisible(false);
            setSupportProgressBarIndeterminateVisibility(true);
        }

    }

    public void hideProgress() {
        if (mMenu != null) {
            mMenu.getItem(0).setVisible(true);
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * The refresh button reloads the data, and the item is still passed on to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.btn_refresh:
            refresh();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Every member section's ListView comes from member_group_item and has the id list, so
        // this one check covers all sections.
        if (v.getId() == R.id.list) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Rows in these lists are MemberItemView instances. The member behind the pressed row
            // is kept in showMemberData for the item handler.
            MemberItemView mmi = (MemberItemView) acmi.targetView;
            showMemberData = mmi.getMemberData();

            menu.setHeaderTitle(showMemberData.getMemberName());

            // Dial and SMS are offered only when the member has a non-empty phone number.
            if (!showMemberData.getMemberPhone().equals("")) {
                // 电话
                menu.add(ID_GROUP_MEMBER, ID_GROUP_MEMBER_DIAL, 0,
                        R.string.cm_member_phone);
                // 短信
                menu.add(ID_GROUP_MEMBER, ID_GROUP_MEMBER_SMS, 0,
                        R.string.cm_member_message);
            }
            // 邮件
            if (!Config.isSpecialEmail(showMemberData.getMemberEmail())) {
                menu.add(ID_GROUP_MEMBER, ID_GROUP_MEMBER_EMAIL, 0,
                        R.string.cm_member_email);
            }
            // 查看关联文件
            if (showMemberData.getMemberId() != HttpEngine.getInstance()
                    .getMemberId()) {
                menu.add(ID_GROUP_MEMBER, ID_GROUP_MEMBER_VIEW_DETAIL, 0,
                        R.string.cm_view_share_relative);
            }

        }
    }

    /**
     * Takes android.view.MenuItem rather than the Sherlock type, because context menu selections
     * arrive through the platform callback.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (item.getGroupId() == ID_GROUP_MEMBER) {
            switch (item.getItemId()) {
            case ID_GROUP_MEMBER_DIAL:
                Util.sendCall(this, showMemberData.getMemberPhone());
                break;
            case ID_GROUP_MEMBER_SMS:
                Util.sendSms(this, showMemberData.getMemberPhone());
                break;
            case ID_GROUP_MEMBER_EMAIL:
                Util.sendEmail(this, showMemberData.getMemberEmail());
                break;
            case ID_GROUP_MEMBER_VIEW_DETAIL:
                UtilDialog.showDialogLoading(this,
                        getString(R.string.tip_is_preparing_for_data),
                        new DialogInterface.OnKeyListener() {

                            public boolean onKey(DialogInterface di, int i,
                                    KeyEvent ke) {
                                // Pressing back while the share list loads dismisses the dialog
                                // and finishes the whole activity. A reply that arrives later is
                                // then dropped by the isFinishing check in onReceivedData.
                                // Returning false lets the key event continue through normal
                                // handling.
                                if (ke.getAction() == KeyEvent.ACTION_UP) {
                                    if (KeyEvent.KEYCODE_BACK == i) {
                                        UtilDialog.dismissLoadingDialog(MemberActivity.this);
                                        finish();
                                    }
                                }
                                return false;
                            }
                        });

                // The reply is handled by the share branch of onReceivedData, which builds and
                // shows the share dialog.
                HttpEngine.getInstance().getRelativeShareAysn(this,
                        showMemberData.getMemberId());

                break;
            default:
                break;
            }

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows progress and then reloads the member list for the same group id from the intent.
     */
    private void refresh() {
        showProgress();
        initData();
    }
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
        	refresh();
            super.onPostExecute(result);
        }
    }
}
