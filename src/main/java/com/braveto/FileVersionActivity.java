/*
 * Shows the version history of one remote file. The request starts from onCreateOptionsMenu rather
 * than onCreate: it keeps the menu, hides the refresh item behind the progress spinner and calls
 * initData. initData reads the fullpath and version extras and asks HttpEngine for the versions,
 * with this activity as listener. onReceivedData restores the menu and, on a good reply, swaps the
 * loading view for a pull-to-refresh list backed by FileVersionAdapter. The refresh item and the
 * pull gesture both end in refresh, which sends the request again.
 */
package com.braveto;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.FileVersionAdapter;
import com.braveto.data.VersionFileListData;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 文件版本界面
 *
 */
public class FileVersionActivity extends BaseSherlockActivity implements HttpEngine.DataListener {

    //标题栏刷新按钮
    Menu                mMenu;
    /**
     * Passed to FileVersionAdapter together with the version list on each successful reply.
     */
    String              mVersion;//当前文件的版本
    PullToRefreshListView mList;
    /**
     * Set in onCreate and returned by getInstance. It holds the most recently created instance.
     */
    private static FileVersionActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        setupVew();
        instance = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate的menu就是要显示的menu
        getSupportMenuInflater().inflate(R.menu.menu_only_with_refresh, menu);
        mMenu  = menu;
        //显示进度动画控件
        showProgress();
        initData();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing until the menu exists, because item 0 is the refresh button it hides.
     */
    private void showProgress(){
        //设置不显示按钮
        if(mMenu != null){
            mMenu.getItem(0).setVisible(false);
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    private void hideProgress(){
        //设置显示按钮
        if(mMenu != null){
            mMenu.getItem(0).setVisible(true);
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    private void setupVew() {
        setContentView(R.layout.loading_view);
    }

    /**
     * 根据intent的信息初始化
     *
     */
    private void initData() {
        Intent intent=getIntent();
        String fullPath = intent.getStringExtra("fullpath");
        // The title is the name from Util.getPathName with every "/" removed.
        String fileName = Util.getPathName(fullPath).replace("/", "");
        mVersion = intent.getStringExtra("version");
        this.setTitle(fileName);
        // Without a path no request is sent, so the spinner is stopped here and a load-failed
        // toast is shown.
        if(null!=fullPath&&!fullPath.equals("")){
            HttpEngine httpEngine = HttpEngine.getInstance();
            //请求版本信息
            httpEngine.getVersionAsyn(this,
                    httpEngine.getMountId(),
                    fullPath,
                    this);
        }else{
            hideProgress();
            Toast.makeText(this, getString(R.string.tip_load_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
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

    /**
     * 刷新列表
     */
    public void refresh() {
        showProgress();
        initData();
    }

    public static FileVersionActivity getInstance(){
        return instance;
    }

    /**
     * 回调函数，处理收到的消息
     * apiId -- HttpEngine中定义的接口号
     * object -- 与apiId对应的返回值对象
     * errorId -- 错误码
     */
    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // The spinner stops on every reply, whichever branch follows.
        hideProgress();	//停止进度动画
        //如果无网络则提示退出
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog(this);
        }else {
            // Only replies with apiId 79 are handled; other api ids are ignored.
            if (apiId == 79) {
                if (object != null) {
                    // The layout is replaced on each reply, so every refresh builds a new list
                    // view and a new adapter.
                    setContentView(R.layout.pull_to_refresh_listview);
                    mList = (PullToRefreshListView)findViewById(R.id.list);
                    mList.getRefreshableView().setDividerHeight(0);//设置分隔栏的高度
                    VersionFileListData listData = (VersionFileListData) object;
                    // A code of 200 fills the list; any other code shows the reply's error
                    // message.
                    if (listData.getCode() == 200) {
                        FileVersionAdapter adapter = new FileVersionAdapter(this, listData.getVersionFileList(), mVersion);
                        mList.setAdapter(adapter);
                        // The pull gesture stamps the last-updated label with the current date and
                        // time, then starts GetDataTask, which leads to refresh.
                        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                                // Update the LastUpdatedLabel
                                String label = getString(R.string.tip_last_refresh_time) + DateUtils.formatDateTime(FileVersionActivity.this, System.currentTimeMillis(), 
                                        DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);

                                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                                // Do work to refresh the list here.
                                new GetDataTask().execute();
                            }
                        });
                    }else {
                        UtilDialog.showError(this, listData.getErrorMsg());
                    }
                }else {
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
     * doInBackground does no work and returns null. onPostExecute, which runs on the main thread,
     * calls refresh to send the version request again.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Reload the version list
        	refresh();
            super.onPostExecute(result);
        }
    };
}
