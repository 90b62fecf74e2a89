/*
 * Lets the user pick a destination folder for a move, copy or shared-file upload, across a
 * my-files tab (0) and a team tab (1); the tab bar is hidden when the user's org id is 0. Opening
 * a folder pushes it onto that tab's header stack, stores its path as the tab's current path and
 * asks HttpEngine for up to 500 entries. onReceivedData keeps only folders and fills the tab's
 * adapter, and only for a reply whose parent path still matches the current path. The bool
 * argument threaded through openFileList, back and initData is 2 for the my-files list and 3 for
 * the team list. OK either returns the chosen path as a result extra or, for uploads, asks for a
 * file name and uploads into the my-files folder.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.braveto.adapter.FileItemView;
import com.braveto.adapter.FileListAdapter;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilFile;
import com.braveto.util.UtilOffline;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FolderActivity extends BaseActivity implements HttpEngine.DataListener, View.OnClickListener{
	
	private final String LOG_TAG = "FolderActivity";
	
	private TabHost mTH_tabView;
	private ListView mMyFilelLV;
	private ListView mTeamFileLV;
	private FileListAdapter mMyFileListAdapter;
	private FileListAdapter mTeamFileListAdapter;
	/**
	 * Stacks of folders opened in each tab; the last entry is the shown folder, added as the
	 * list's header row so position 0 leads back up.
	 */
	private ArrayList<FileData> myFileHeaderList = new ArrayList<FileData>();
	private ArrayList<FileData> teamFileHeaderList = new ArrayList<FileData>();
	// The files of the shown my-files folder, which its list leaves out; a shared file's name is
	// checked against them too.
	private ArrayList<FileData> mMyFiles = new ArrayList<FileData>();
	private ImageButton mImgBtn_Cancel;
	private ImageButton mImgBtn_Ok;
	/**
	 * Current folder path of each tab; "" is the root. A listing reply is shown only if its parent
	 * path equals the path of the tab it belongs to.
	 */
	private String mMyFileTargetPath="";
	private String mTeamFileTargetPath="";
	/**
	 * Set only for the move action; OK refuses a target equal to it.
	 */
	private String mOrignPath;
	
	private TextView mTv_Title;
	/**
	 * Set by the first accepted reply for that tab; teamIsInited stops the tab switch from
	 * refetching the team root, myFileIsInited stops the first initData call from refetching my
	 * files.
	 */
	private boolean myFileIsInited;
	private boolean teamIsInited;
	
	private String mFolderAction;
	
	public static final String FOLDER_ACTION_MOVE = "move";
	public static final String FOLDER_ACTION_COPY = "copy";
	public static final String FOLDER_ACTION_UPLOAD_FILE = "upload_file";
	public static final String EXTRA_FOLDER_ACTION = "folder_action";
	public static final String EXTRA_NAME_ORIGINPATH = "originPath";
	public static final String EXTRA_NAME_TARGETPATH = "targetPath";

	/**
	 * Org id from the user info; 0 hides the tab bar and makes every listing request use type 0.
	 */
	private int mOrg;
	/**
	 * Count of non-folder entries dropped so far from the shown folder's pages; reset by each page
	 * that starts at 0.
	 */
	private int mTeamFileStartOffset;
	private int mMyFileStartOffset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the layout is inflated with
		// it.
		setTheme(R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_view);
		mOrg = HttpEngine.getInstance().getUserInfoData().getOrgid();
		// setupViews must run first: initData reads mTH_tabView, and setRootTitle needs
		// mFolderAction.
		setupViews();
		initData("", -1);
	}
	
	private void setupViews(){
		mTv_Title = (TextView) findViewById(R.id.folder_title_tv);
		mImgBtn_Ok = (ImageButton) findViewById(R.id.folder_ok_imgbtn);
		mImgBtn_Cancel = (ImageButton) findViewById(R.id.folder_cancel_imgbtn);
		
		mImgBtn_Ok.setOnClickListener(this);
		mImgBtn_Cancel.setOnClickListener(this);
		mTeamFileLV = (ListView) findViewById(R.id.list);

		mTH_tabView = (TabHost) findViewById(android.R.id.tabhost);
		mTH_tabView.setup();
		View myfileTabV = getLayoutInflater().inflate(R.layout.tab_layout, null);
		View teamTabV = getLayoutInflater().inflate(R.layout.tab_layout, null);
		
		((TextView) myfileTabV.findViewById(R.id.text)).setText(R.string.title_special_file_myfile);
		((TextView) teamTabV.findViewById(R.id.text)).setText(R.string.title_special_file_teamfile);
		
		TabWidget mTabWidget = mTH_tabView.getTabWidget();
		mTH_tabView.addTab(mTH_tabView.newTabSpec("myfile_tab").setContent(R.id.first_tab).setIndicator(myfileTabV));
		mTH_tabView.addTab(mTH_tabView.newTabSpec("teamfile_tab").setContent(R.id.second_tab).setIndicator(teamTabV));

		LinearLayout myfile_ll = (LinearLayout) mTH_tabView.findViewById(R.id.first_tab);
		LinearLayout teamfile_ll = (LinearLayout) mTH_tabView.findViewById(R.id.second_tab);
		
		getLayoutInflater().inflate(R.layout.listview, myfile_ll);
		getLayoutInflater().inflate(R.layout.listview, teamfile_ll);
		
		mMyFilelLV = (ListView) myfile_ll.findViewById(R.id.list);
		mTeamFileLV = (ListView) teamfile_ll.findViewById(R.id.list);
		
		// Each list shows the loading layout while its adapter is empty.
		mMyFilelLV.setEmptyView(getLayoutInflater().inflate(R.layout.loading_view, null));
		mTeamFileLV.setEmptyView(getLayoutInflater().inflate(R.layout.loading_view, null));
		
		mTH_tabView.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId){
				// Fetches the team root (type 3) the first time tab 1 is shown with nothing
				// loaded.
				if (mTH_tabView.getCurrentTab() == 1 && mTeamFileListAdapter.getCount() == 0 && !teamIsInited){
					HttpEngine.getInstance().getFileListAsync(HttpEngine.getInstance().getMountId(), "", 0, true, 0, 500, "filename asc", 3, FolderActivity.this, FolderActivity.this);
				}
				// Title: the action's root prompt when the tab is at its root, otherwise the tab's
				// current folder name with slashes stripped.
				if (mTH_tabView.getCurrentTab() == 0 && mMyFileTargetPath.equals("") || (mTH_tabView.getCurrentTab() == 1 && mTeamFileTargetPath.equals(""))){
					setRootTitle();
				}else{
					mTv_Title.setText(Util.getTargetFolderName(mTH_tabView.getCurrentTab() == 0 ? mMyFileTargetPath : mTeamFileTargetPath).replace("/", ""));
				}
			}
		});
		
		mMyFileListAdapter = new FileListAdapter(this, null, mMyFilelLV, true, 0, 0);
		mTeamFileListAdapter = new FileListAdapter(this, null, mTeamFileLV, true, 0, 0);
		mMyFilelLV.setAdapter(mMyFileListAdapter);
		mTeamFileLV.setAdapter(mTeamFileListAdapter);
		
		mMyFilelLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				FileItemView itemView = (FileItemView) arg1;
				
				DebugFlag.logUI(LOG_TAG, "onItemClick(): arg2 is: " + arg2);

				// A header row at position 0 is the shown folder, so tapping it goes up; any other
				// row goes to openFileList, which ignores non-folders.
				FileData data = itemView.getFileData();
				// header
				if (arg2 == 0 && data.isHeader()) {
					FolderActivity.this.back(data, 2);
				} else {
					FolderActivity.this.openFileList(data, 2);
				}
			}
		});
		if (mOrg == 0)
			mTabWidget.setVisibility(View.GONE);
		mTeamFileLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				FileItemView itemView = (FileItemView) arg1;
				
				DebugFlag.logUI(LOG_TAG, "onItemClick(): arg2 is: " + arg2);

				FileData data = itemView.getFileData();
				// header
				if (arg2 == 0 && data.isHeader()) {
					FolderActivity.this.back(data, 3);
				} else {
					FolderActivity.this.openFileList(data, 3);
				}
			}
		});
		
		// The caller must supply EXTRA_FOLDER_ACTION: setRootTitle, onClick and onDestroy all call
		// equals on it.
		Intent intent = getIntent();
		mFolderAction = intent.getStringExtra(EXTRA_FOLDER_ACTION);
		if (mFolderAction.equals(FOLDER_ACTION_MOVE))
			mOrignPath = intent.getStringExtra(EXTRA_NAME_ORIGINPATH);
		setRootTitle();
	}
	
	/**
	 * Shows a loading dialog whose back key closes the whole activity, saves targetPath as the
	 * current tab's path, and requests entries 0 to 500 sorted by name. The request type is 0 when
	 * org is 0; with bool -1 (startup) it is 2 and is sent only if my files are not loaded;
	 * otherwise it is bool at the root and 0 below it. Example: opening team folder "a/" sends
	 * type 0, and going back to the team root sends type 3.
	 */
	private void initData(String targetPath, int bool){
		UtilDialog.showDialogLoading(FolderActivity.this,
				getString(R.string.tip_is_preparing_for_data), new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							UtilDialog.dismissLoadingDialog(FolderActivity.this);
							finish();
						}
						// Returning false leaves the key event unconsumed.
						return false;
					}
				});
		if (mTH_tabView.getCurrentTab() == 0)
			mMyFileTargetPath = targetPath;
		else 
			mTeamFileTargetPath = targetPath;
		if (mOrg == 0)
			HttpEngine.getInstance().getFileListAsync(
					HttpEngine.getInstance().getMountId(), targetPath, 0, true, 0, 500,
					"filename asc", 0, this, this);
		else if (bool == -1){
			if (!myFileIsInited) {
				HttpEngine.getInstance().getFileListAsync(
						HttpEngine.getInstance().getMountId(), targetPath, 0, true, 0, 500,
						"filename asc", 2, this, this);
			}
		}else{
			HttpEngine.getInstance().getFileListAsync(HttpEngine.getInstance().getMountId(), targetPath, 0, true, 0, 500,"filename asc",
					targetPath.equals("") ? bool : 0, this, this);
		}
	}
	
	@Override
	// back key: go up one folder in the current tab, or close
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		DebugFlag.logUI(LOG_TAG, "onKeyUp(): keyCode = " + keyCode + ", event = " + event.toString());

		boolean res = false; 
		// The back key is always consumed here, so it never reaches the default handler that
		// closes the activity.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			// Uses the top of the current tab's stack; an empty stack or a non-header top closes
			// the picker.
			ArrayList<FileData> headerList = mTH_tabView.getCurrentTab() == 0 ? myFileHeaderList : teamFileHeaderList;
			if (headerList != null && !headerList.isEmpty()) {
				FileData data = headerList.get(headerList.size() - 1);
				
				if (data.isHeader()) {
					this.back(data, mTH_tabView.getCurrentTab() == 0 ? 2 : 3);
				} else {
					FolderActivity.this.finish();
				}
			} 
			else {
				FolderActivity.this.finish();
			}

			res = true;
		} else {
			res = super.onKeyUp(keyCode, event);
		}

		return res;
	}	
	
	/**
	 * Pops the top of the stack chosen by bool, shows the parent folder's name (trailing slash
	 * removed) or the root prompt for an empty parent path, then reloads the parent path.
	 */
	private void back(FileData data, int bool) {
		
		String path = data.getUpFullpath();
		
		if (!myFileHeaderList.isEmpty() || !teamFileHeaderList.isEmpty()) {
			if (bool == 2)
				myFileHeaderList.remove(myFileHeaderList.size() - 1);
			else if (bool == 3)
				teamFileHeaderList.remove(teamFileHeaderList.size() - 1);
		}
		
		if (path.length() == 0) {
			setRootTitle();
		} else {
			mTv_Title.setText(Util.getPathName(path.endsWith("/") ? path.substring(0, path.length() - 1) : path).replace("/", ""));
		}

		initData(path, bool);
	}
	
	private void openFileList(FileData data, int bool) {
		
		// Only entries with dir == 1 can be opened; taps on other rows do nothing.
		if (data.getDir() == 1) {
			
			if (bool == 2)
				myFileHeaderList.add(data);
			else
				teamFileHeaderList.add(data);
			
			mTv_Title.setText(data.getFilename());
			initData(data.getFullpath(), bool);
		}
	}

	@Override
	public void onReceivedData(int requestId, Object data, int resultCode) {

		// Every reply closes the loading dialog; resultCode 1 shows the disconnect dialog, and
		// only request id 10 is handled as a listing.
		UtilDialog.dismissLoadingDialog(this);
		if (resultCode == 1) {
			UtilDialog.showNetDisconnectDialog(FolderActivity.this);
		}else if (requestId == 10){
		
			if (data != null){
				FileListData fileListData = (FileListData) data;
				// A reply whose parent path no longer matches the tab's current path is stale (the
				// user has moved on) and is dropped.
				if (fileListData.getCode() == 200 && 
						fileListData.getParentPath().equals(fileListData.getOrgShare() == 0 ? mMyFileTargetPath : mTeamFileTargetPath)) {
					// only folders are listed; removed files are counted so later pages keep their offset
					if (mOrg != 0 && fileListData.getOrgShare() != 0){
						teamIsInited = true;
						ArrayList<FileData> fileList = fileListData.getFileList();
						int totalCount = fileListData.getCount();
						
						if (fileListData.getStart() == 0) {
							mTeamFileStartOffset = 0;
							for (Iterator<FileData> iterator = fileList.iterator(); iterator.hasNext();) {
								if (iterator.next().getDir() != 1) {
									iterator.remove();
									totalCount--;
									mTeamFileStartOffset++;
								}
							}
							
							// The header is added after setList so the shown folder sits at
							// position 0, where the item click listener expects it.
							mTeamFileListAdapter.setList(fileListData.getFileList(), totalCount);
							if (!teamFileHeaderList.isEmpty())
								mTeamFileListAdapter.addHeader(teamFileHeaderList.get(teamFileHeaderList
										.size() - 1));
						} else {
							for (Iterator<FileData> iterator = fileList.iterator(); iterator.hasNext();) {
								if (iterator.next().getDir() != 1) {
									iterator.remove();
									totalCount--;
									mTeamFileStartOffset++;
								}
							}
							// The offset already includes this page's drops, and count minus
							// totalCount adds them back, so start is the server start less files
							// dropped from earlier pages. Example: page one drops 20 of 500 and
							// keeps 480; page two starts at 500 and drops 5, giving 500 - 25 + 5 =
							// 480, right after the kept folders.
							int start = fileListData.getStart() - mTeamFileStartOffset + (fileListData.getCount() - totalCount);
							mTeamFileListAdapter.addList(fileList, start, totalCount);
						}
						mTeamFileListAdapter.notifyDataSetChanged();
					}else{
						myFileIsInited = true;
						ArrayList<FileData> fileList = fileListData.getFileList();
						int totalCount = fileListData.getCount();
						
						if (fileListData.getStart() == 0) {
							mMyFileStartOffset = 0;
							// Cleared only on a first page, so mMyFiles holds the files of the
							// shown folder, with later pages appended.
							mMyFiles.clear();
							for (Iterator<FileData> iterator = fileList.iterator(); iterator.hasNext();) {
								FileData file = iterator.next();
								if (file.getDir() != 1) {
									mMyFiles.add(file);
									iterator.remove();
									totalCount--;
									mMyFileStartOffset++;
								}
							}
							mMyFileListAdapter.setList(fileListData.getFileList(), totalCount);
							if (!myFileHeaderList.isEmpty())
								mMyFileListAdapter.addHeader(myFileHeaderList.get(myFileHeaderList
										.size() - 1));
						} else {
							for (Iterator<FileData> iterator = fileList.iterator(); iterator.hasNext();) {
								FileData file = iterator.next();
								if (file.getDir() != 1) {
									mMyFiles.add(file);
									iterator.remove();
									totalCount--;
									mMyFileStartOffset++;
								}
							}
							int start = fileListData.getStart() - mMyFileStartOffset + (fileListData.getCount() - totalCount);
							mMyFileListAdapter.addList(fileList, start, totalCount);
						}
						mMyFileListAdapter.notifyDataSetChanged();
					}
				}
			}else {
				UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		// The progress view is shown from the start of any request until its end.
		findViewById(R.id.folder_progress).setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestEnd(int apiId) {
		findViewById(R.id.folder_progress).setVisibility(View.GONE);
	}
	
	public void more() {
		// Asks HttpEngine for a further page with this activity as listener; a page with nonzero
		// start takes the append branch above.
		HttpEngine.getInstance().more(this, true, this);
	}
	
	public void setRootTitle(){
		// Any other action leaves the title unchanged.
		if(mFolderAction.equals(FOLDER_ACTION_MOVE))
			mTv_Title.setText(R.string.tip_where_move_to);
		else if (mFolderAction.equals(FOLDER_ACTION_COPY))
			mTv_Title.setText(R.string.tip_where_copy_to);
		else if (mFolderAction.equals(FOLDER_ACTION_UPLOAD_FILE))
			mTv_Title.setText(R.string.tip_where_upload_to);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.folder_ok_imgbtn:
			String path;
			// For uploads the shared Uri's file name becomes the suggested name: a file: Uri uses
			// its path directly, any other is resolved to a real path first.
			if (getIntent().getStringExtra(EXTRA_FOLDER_ACTION).equals(FOLDER_ACTION_UPLOAD_FILE)){
				Uri shareUri = ((GKApplication) getApplication()).getShareUri();
				String path2;
				if (URLUtil.isFileUrl(shareUri.toString())){
					path2 = shareUri.getPath();
				}else{
					path2 = Util.getRealPathFromURI(shareUri);
				}
				String name = Util.getPathName(path2).replace("/", "");
				showNameDialog(name);
			}else {
				if (mTH_tabView.getCurrentTab() == 0){
					path = mMyFileTargetPath;
				}else {
					path = mTeamFileTargetPath;
				}
				// The team root cannot be a target; inside a team folder the path is returned as
				// is.
				if (mTH_tabView.getCurrentTab() == 1){
					if (path.equals("")){
						Toast.makeText(this, R.string.tip_team_files_cant_upload_file, Toast.LENGTH_SHORT).show();
						break;
					}
					if(mOrignPath != null && mOrignPath.equals(path)){	// 判断是否是同一目录
						Toast.makeText(this, R.string.tip_target_path_is_same_with_orginpath, Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent();
						intent.putExtra(EXTRA_NAME_TARGETPATH, path);
						DebugFlag.logInfo(LOG_TAG, "mMyFileTargetPath:"+path);
						setResult(RESULT_OK, intent);
						finish();
					}
				}else {
					if(mOrignPath != null && mOrignPath.equals(path)){	// 判断是否是同一目录
						Toast.makeText(this, R.string.tip_target_path_is_same_with_orginpath, Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent();
						// The my-files root is returned as "/" rather than an empty string.
						intent.putExtra(EXTRA_NAME_TARGETPATH, path.equals("") ? "/" : path);
						DebugFlag.logInfo(LOG_TAG, "mTeamFileTargetPath:"+path);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			break;
		case R.id.folder_cancel_imgbtn:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * hint is the default name. The dialog has no other button and cannot be cancelled, so it
	 * closes only through OK.
	 */
	private void showNameDialog(String hint){
		LayoutInflater factory = LayoutInflater.from(FolderActivity.this);
		final View dialog = factory.inflate(R.layout.alert_dialog_new_txt_file, null); // 引用弹窗样式

        final EditText editText = (EditText) dialog.findViewById(R.id.dialog_new_txt_edit);
        editText.setHint(hint);

        new AlertDialog.Builder(FolderActivity.this).setTitle(R.string.dialog_new_txt_title).setView(dialog).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Empty input takes the hint. A typed name with no "." whose extension differs
				// from the hint's gets the hint's extension, e.g. hint "photo.jpg" and typed
				// "holiday" give "holiday.jpg"; "holiday.png" is kept.
				String name = editText.getText().toString();
				String defautName = editText.getHint().toString();
				String extension = UtilFile.getExtension(defautName);
				if (TextUtils.isEmpty(name)) 
					name = defautName;
				else if (!UtilFile.getExtension(name).equals(extension) && !name.contains(".")) 
					name = name + "." + extension;
				
				// Names are checked against the my-files folder only, its listed folders and its
				// files. On a clash the dialog reopens, prefilled with the rejected name.
				ArrayList<FileData> taken = new ArrayList<FileData>(mMyFileListAdapter.getList());
				taken.addAll(mMyFiles);
				for (FileData file : taken){
					if (file.getFilename().equals(name)){
						Toast.makeText(FolderActivity.this, R.string.tip_same_file_name_exist, Toast.LENGTH_LONG).show();
						showNameDialog(name);
						return;
					}
				}
				
				Uri shareUri = ((GKApplication) getApplication()).getShareUri();
				// A renamed file is copied into the cache temp folder under the new name and that
				// copy is uploaded; an unchanged name uploads the shared Uri itself. Either way
				// the target is mMyFileTargetPath, whatever tab is shown.
				if (!name.equals(editText.getHint().toString())){
					String orignPath;
					if (URLUtil.isFileUrl(shareUri.toString())){
						orignPath = shareUri.getPath();
					}else{
						orignPath = Util.getRealPathFromURI(shareUri);
					}
					String tempPath = UtilOffline.getCacheTempPath() + name;
					UtilFile.copyFile(new File(orignPath), new File(tempPath));
					HttpEngine.getInstance().uploadShareFile(FolderActivity.this, mMyFileTargetPath, Uri.fromFile(new File(tempPath)));
				}else{
					HttpEngine.getInstance().uploadShareFile(FolderActivity.this, mMyFileTargetPath, shareUri);
				}
				((GKApplication) getApplication()).setShareUri(null);
				// The share Uri is cleared before finishing, so a later upload cannot reuse it.
				FolderActivity.this.finish();
			}
        	
		}).setCancelable(false).create().show();
	}
	
	@Override
	protected void onDestroy() {
		// For the upload action the share Uri is also cleared when the picker ends by cancel, back
		// or the loading dialog's back key.
		if (getIntent().getStringExtra(EXTRA_FOLDER_ACTION).equals(FOLDER_ACTION_UPLOAD_FILE))
			GKApplication.getInstance().setShareUri(null);
		super.onDestroy();
	}
}
