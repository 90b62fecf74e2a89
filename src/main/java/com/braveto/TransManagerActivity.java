/*
 * Shows the download, upload and completed transfer queues in one list, switched through the
 * action bar's list navigation. Each queue method swaps a fresh NetManager cursor into the single
 * shared adapter, and tapping a finished row opens its file. The options menu holds a
 * pause/continue pair whose visibility follows the pool manager status, plus a clear action shown
 * only for the completed queue. Menu updates are skipped until onCreateOptionsMenu has stored
 * mMenu. An int extra chooses which queue is selected at start.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.TransManagerAdapter;
import com.braveto.net.NetManager;
import com.braveto.util.Util;

import java.io.File;

public class TransManagerActivity extends BaseSherlockActivity implements AdapterView.OnItemClickListener,
        ActionBar.OnNavigationListener {
    
    static final String LOG_TAG = "TransManagerActivity";
    /** the view showing the transfer queue */
    private ListView mListView;
    
  //菜单
    private Menu mMenu;
    /** the cursor adapter to get the transfer items */
    private TransManagerAdapter mDownloadAdapter;

    
    /**
     * Key of the int extra read in onCreate; INTENT_TYPE_DOWNLOAD selects the first navigation
     * entry and INTENT_TYPE_UPLOAD the second, while INTENT_TYPE_INVALID, a missing extra or any
     * other value leaves the default selection.
     */
    public static final String EXTRA_INTENT_TYPE = "intentType";
    /**
     * 监听转移到界面类型
     */
    public static final int INTENT_TYPE_INVALID = -1; //非法类型
    public static final int INTENT_TYPE_DOWNLOAD = 0; //下载任务
    public static final int INTENT_TYPE_UPLOAD = 1; //上传任务        

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transmite);
        // setupView installs the navigation list before the extra is read, so the selection below
        // has entries to choose from.
        setupView();  
        
        int intentType = getIntent().getIntExtra(EXTRA_INTENT_TYPE, INTENT_TYPE_INVALID);
        switch (intentType) {
            case INTENT_TYPE_DOWNLOAD:
                getSupportActionBar().setSelectedNavigationItem(0);
                break;
            case INTENT_TYPE_UPLOAD:
                getSupportActionBar().setSelectedNavigationItem(1);
                break;                  
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Only the superclass runs, so a later intent does not change the selected queue, and
        // getIntent still returns the first intent.
        super.onNewIntent(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_transmanager, menu);
        mMenu = menu;
        // Applies the pause/continue visibility right away, because setContinueOrPause does
        // nothing until mMenu is set.
        setContinueOrPause();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            case R.id.btn_clear:
                clearAll();
                break;
            case R.id.btn_pause:
            	GKApplication.getInstance().pausePoolMananger();
                // Both pool actions recompute visibility after changing the pool, so the pair
                // reflects the new status.
                setContinueOrPause();
                break;
            case R.id.btn_continue:
            	GKApplication.getInstance().resumePoolManager();
                setContinueOrPause();
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * 创建视图
     */
    private void setupView() {
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	
       mListView = (ListView) findViewById(R.id.list);
       mListView.setOnItemClickListener(this);
       
       // Runs while mMenu is still null, so it only fills the list; the menu's visibility is
       // applied later in onCreateOptionsMenu.
       showDownload();
       
       ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(this,
       			R.array.transmit_queue_items, R.layout.sherlock_spinner_item);
       		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
       		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
       		// Positions 0, 1 and 2 of transmit_queue_items map to the download, upload and
       		// completed queues in onNavigationItemSelected.
       		getSupportActionBar().setListNavigationCallbacks(list, this);
    }

    /**
     * 是否显示清除按钮 
     * @param show
     */
    private void showClearBtn(Boolean show){
    	// Before onCreateOptionsMenu there is no menu, so the whole call is skipped.
    	if (mMenu != null) {   	
    		setContinueOrPause();
            // Menu items are addressed by position: index 2 is hidden or shown here, while indices
            // 0 and 1 are toggled as a pair by setContinueOrPause.
            mMenu.getItem(2).setVisible(show);       
        }  	
    }
  
    private void showDownload(){
    	showClearBtn(false);
    	TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.tip_empty_download_queue);
        mListView.setEmptyView(emptyView);
    	
    	Cursor c = NetManager.getDownloadCursor(this);
        // The cursor is tied to the activity lifecycle; the adapter is created on first use, and
        // afterwards only its cursor is replaced.
        startManagingCursor(c);
        
        if (mDownloadAdapter == null) {
            mDownloadAdapter = new TransManagerAdapter(this, R.layout.download_item, c);
            mListView.setAdapter(mDownloadAdapter);            
        } else {
            // The old cursor is released from activity management before changeCursor closes it,
            // so the activity never touches a closed cursor.
            stopManagingCursor(mDownloadAdapter.getCursor());
            mDownloadAdapter.changeCursor(c);                      
        }
    }
    
    private void showUpload(){
    	showClearBtn(false);
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.tip_empty_upload_queue);
        mListView.setEmptyView(emptyView);
    	
    	Cursor c = NetManager.getUploadCursor(this);
        startManagingCursor(c);
        
        if (mDownloadAdapter == null) {
            mDownloadAdapter = new TransManagerAdapter(this, R.layout.download_item, c);
            mListView.setAdapter(mDownloadAdapter);
        } else {
            // Same cursor hand-over as in showDownload.
            stopManagingCursor(mDownloadAdapter.getCursor());            
            mDownloadAdapter.changeCursor(c);                        
        }
    }
    
    /**
     * 完成
     */
    private void showComplete() {
    	// The completed queue is the only one where the clear action is visible.
    	showClearBtn(true);
    	TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.tip_empty_compelete_queue);
        mListView.setEmptyView(emptyView);
    	
        Cursor c = NetManager.getCompleteCursor(this);
        startManagingCursor(c);
        
        // create the adapter if needed
        if (mDownloadAdapter == null) {
            mDownloadAdapter = new TransManagerAdapter(this, R.layout.download_item, c);
            mListView.setAdapter(mDownloadAdapter);
        } else {
            // Same cursor hand-over as in showDownload.
            stopManagingCursor(mDownloadAdapter.getCursor());
            mDownloadAdapter.changeCursor(c);            
        }
    }
      
    /**
     * 清除所有完成项
     */
    private void clearAll(){
    	// The themed wrapper gives the dialog the light theme, while the activity itself uses
    	// Theme_Sherlock.
    	new AlertDialog.Builder(new ContextThemeWrapper(TransManagerActivity.this, R.style.Theme_Sherlock_Light_DarkActionBar))
        .setIcon(R.drawable.ic_dialog)
        .setTitle(R.string.logo_text)
        .setMessage(R.string.tip_clear_all)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {                
            	// Deletes every completed item; the dialog has no cancel button, and backing out
            	// of it leaves the queue untouched.
            	NetManager.deleteCompleteItemAll(TransManagerActivity.this);
            }
        })
        .create()
        .show();
    }
    
    /*
     * 点击ITEM打开文件 
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TransManagerAdapter transAdapter = (TransManagerAdapter)parent.getAdapter();
        
        Cursor c = transAdapter.getCursor();
        // position is the row index within the adapter's current cursor; if the move fails,
        // nothing opens.
        if(c.moveToPosition(position)){        	
        	openCurrentDownload(c);
        }
    }

    /**
     * Open the file of a finished transfer item.
     */
    private void openCurrentDownload(Cursor cursor) {      
        // column 5: status, 4 = finished
        int status = cursor.getInt(5);
        // Rows that are not finished are ignored, so tapping a queued or running transfer does
        // nothing.
        if (status != 4) {
            return;
        }

        // column 13: item type
        int type = cursor.getInt(13);    
        
        // column 2: file URI
        String fileURI = cursor.getString(2);
        // 本地文件打开 (column 1: local location)
        if(type == 2){
            // Type 2 rows are opened from the local location instead of the file URI.
            fileURI = cursor.getString(1);
        }
        Uri path = Uri.parse(fileURI);
        // If there is no scheme, then it must be a file
        if (path.getScheme() == null) {
            File file = new File(fileURI);
            if(!file.exists()){
                return;
            }
            path = Uri.fromFile(file);
        }
        // get the MIME type of the file (column 4)
        String mimeType = cursor.getString(4);

        // start an activity to display the file
        Util.openFile(this, path, mimeType);
    }

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    	switch(itemPosition)
        {
        case 0://"下载"点击
        	showDownload();
        	break;
        case 1://"上传"点击
        	showUpload();
        	break;
        case 2://"完成"点击
        	showComplete();
        	break;
        default:
            break;
        }
		return false;
	}
	
	/**
	 * 根据队列状态显示还是隐藏"继续"&"暂停" 
	 */
	private void setContinueOrPause(){
		if (mMenu != null) {     
			// When the status is true, item 1 is shown and item 0 hidden, and the reverse when
			// false, so exactly one item of the pair is visible.
			boolean pause = GKApplication.getInstance().getPoolManagerStatus();
			mMenu.getItem(0).setVisible(!pause);
			mMenu.getItem(1).setVisible(pause);
        }  		
	}
    
}
