/*
 * Discussion screen for one file or folder. The item's fullpath, mount id, name and share flags
 * come from the launching intent and set the action bar title and icon. initData asks
 * HttpEngine.getDiscussAsyn for the entries of fullPath, and sendMessage posts the text field
 * through remindAsyn. Every reply arrives in onReceivedData, which clears the loading indicators
 * and then either rebuilds the expandable list through bindView or calls refresh to reload. The
 * adapter's popup is dismissed on keyboard changes, button presses, refresh and back.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.InputDetectLinearLayout;
import com.braveto.adapter.TalkItemListAdapter;
import com.braveto.data.BaseData;
import com.braveto.data.RemindData;
import com.braveto.data.RemindListData;
import com.braveto.util.DebugFlag;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;

public class TalkActivity extends SherlockActivity implements HttpEngine.DataListener {
	private static final String LOG_TAG = "TalkActivity";
	private InputDetectLinearLayout detectLinearLayout;
	public static final int MENU_GROUP_COMMENT = 0;
	public static final int MENU_GROUP_REPLY = 1;
	public static final int MENU_COMMENT_DELETE = 0;
	public static final int MENU_COMMENT_REPLY = 1;
	public static final int MENU_REPLY_DELETE = 0;
	/**
	 * Request code matched in onActivityResult for the result started by the @ button.
	 */
	public static final int REQUESTCODE_GET_REMEMBERED_NAMES = 1001;

	private Menu mMenu;

	private Button mButton_Send;
	private ImageButton mButton_At;
	private ImageButton mButton_At_All;

	private EditText mEdit_Talk;
	/**
	 * Selection start of the talk field, captured when an @ button is pressed.
	 */
	private int mCursor;

	private CheckBox mCheck_As_Task;
	private TextView mTv_EditTask;

	private PullToRefreshExpandableListView mPullToRefreshExpandableListView;

	private ArrayList<RemindData> mRemindDataList;

	private String fullPath;

	private int mountId;

	/**
	 * Popup owned by the current TalkItemListAdapter. It is replaced on each bindView and is null
	 * until the first list load succeeds.
	 */
	private PopupWindow pop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		// The root layout is built in code so that its keyboard callbacks can be registered in
		// setupView. requestWindowFeature has to come before setContentView, as Android requires.
		detectLinearLayout = new InputDetectLinearLayout(this, null);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(detectLinearLayout);
		setupView();
		// The dialog is dismissed in onReceivedData when any reply comes back.
		showLoadingDialog();
		initData();

	}

	private void setupView() {
		mPullToRefreshExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.pull_refresh_expandable_list);
		mButton_Send = (Button) findViewById(R.id.talk_send_btn);
		mButton_At = (ImageButton) findViewById(R.id.talk_at_btn);
		mButton_At_All = (ImageButton) findViewById(R.id.talk_at_all_btn);
		mEdit_Talk = (EditText) findViewById(R.id.talk_et);
		mCheck_As_Task = (CheckBox) findViewById(R.id.talk_as_task_cb);
		mTv_EditTask = (TextView) findViewById(R.id.talk_edit_task_tv);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bar_repeat));
		
		
		mButton_At.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent mItent = new Intent();
				startActivityForResult(mItent, REQUESTCODE_GET_REMEMBERED_NAMES);
				mCursor = mEdit_Talk.getSelectionStart();
				hidePopWindow();
			}
        });
		
		mCheck_As_Task.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
			
		});
		
		mButton_Send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendMessage();
				hidePopWindow();
			}
        });
		
		mButton_At_All.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Inserts "@all " at the selection start. Example: with "hi there" and the cursor
				// at 3, the text becomes "hi @all there".
				mCursor = mEdit_Talk.getSelectionStart();
				String str = "@all ";
				mEdit_Talk.getText().insert(mCursor, str);
				hidePopWindow();
			}
        });
		
		mTv_EditTask.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});

		Intent intent = getIntent();
		// Missing extras default to 0 for the ints and null for the strings.
		fullPath = intent.getStringExtra("fullpath");
		mountId = intent.getIntExtra("mount_id", 0);
        String fileName = intent.getStringExtra("filename");
        int dir = intent.getIntExtra("dir", 0);
        int share = intent.getIntExtra("share", 0);
        int shareCmd = intent.getIntExtra("share_cmd", 0);
        // dir 1 marks a folder. A share flag of 1, or a share_cmd of at least 1000, picks the
        // shared-folder icon: share 0 with share_cmd 1000 is shared, share_cmd 999 is not. Files
        // get an icon chosen from their name's extension.
        if( dir == 1 ){
        	if(share == 1 || shareCmd >= 1000){
    			getSupportActionBar().setIcon(R.drawable.ic_dir_share);
    		}else{
    			getSupportActionBar().setIcon(R.drawable.ic_dir);	
    		}
        }
        else{
			getSupportActionBar().setIcon(UtilFile.getExtensionIcon(this, fileName));
        }
        
        // The popup is closed whenever the keyboard is shown or hidden.
        detectLinearLayout.addKeyboardStateChangedListener(new InputDetectLinearLayout.IKeyboardChanged() {
            public void onKeyboardShown() {
            	hidePopWindow();
            }

            public void onKeyboardHidden() {
            	hidePopWindow();
            }
        });
        
		getSupportActionBar().setTitle(fileName);
	}

	/**
	 * The text is sent as typed. The field is cleared in onReceivedData only when an apiId 38
	 * reply has code 200.
	 */
	private void sendMessage() {
		showSendingDailong();
		String messageContent = mEdit_Talk.getText().toString();

		HttpEngine.getInstance().remindAsyn(mountId, false, messageContent,
				"", fullPath, this);
	}

	/**
	 * Refresh reloads the list and home finishes the activity; both still fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_refresh:
			refresh();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

		
	/**
	 * Back first closes an open popup and consumes the key. Otherwise the activity finishes and
	 * the method returns false.
	 */
	@Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) && (KeyEvent.KEYCODE_BACK == keyCode)) {
             if((pop!=null)&&(pop.isShowing())){
            	pop.dismiss();
            	return true;
            }
            finish();
            return false;
        }
        return super.onKeyUp(keyCode, event);  
    }  
	
	/**
	 * Shared reload path: it shows the loading dialog and spinner and sends a new discussion
	 * request. onReceivedData clears both when the reply arrives.
	 */
	public void refresh() {
		showLoadingDialog();
		initData();
		hidePopWindow();
	}

	/**
	 * Acts only after onCreateOptionsMenu has stored mMenu. Before that the call does nothing,
	 * leaving the loading dialog as the only indicator. Item 0 of the menu is hidden while the
	 * indeterminate spinner shows.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.menu_only_with_refresh, menu);
		mMenu = menu;

		return true;
	}

	/**
	 * The reply is delivered to onReceivedData, with this class as the listener.
	 */
	private void initData() {
		showProgress();
		HttpEngine.getInstance().getDiscussAsyn(mountId, 500, fullPath, this);
	}

	private void showLoadingDialog() {
		String msg = getResources().getString(
				R.string.tip_is_loading_the_talk_data);
		UtilDialog.showDialogLoading(this, msg, null);
	}
	private void showSendingDailong(){
		String msg =  getResources().getString(R.string.tip_is_sending_message);
		UtilDialog.showDialogLoading(this, msg, null);
	}

	/**
	 * Rebuilt on every successful list load: a new adapter over mRemindDataList replaces the old
	 * one and supplies a new popup. Pull-to-refresh stamps the last-updated label with the current
	 * date and time, then starts GetDataTask.
	 */
	private void bindView() {
		mPullToRefreshExpandableListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						String label = getString(
								R.string.tip_last_refresh_time)
								+ DateUtils.formatDateTime(
										TalkActivity.this,
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						new GetDataTask().execute();

					}
				});

		View v = findViewById(R.id.empty_view);
		mPullToRefreshExpandableListView.setEmptyView(v);

		ExpandableListView mRefreshableView = mPullToRefreshExpandableListView
				.getRefreshableView();
		
		TalkItemListAdapter adapter = new TalkItemListAdapter(
				TalkActivity.this, mRemindDataList, mRefreshableView);

		pop = adapter.getPop();
		mRefreshableView.setAdapter(adapter);
		
		// Returning true consumes group clicks, so tapping a group does not collapse it.
		mRefreshableView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		// The count is read once before the loop, while the new adapter's groups are still
		// collapsed.
		int count = mRefreshableView.getCount();
		for (int i = 0; i < count; i++) {
			mRefreshableView.expandGroup(i);
		}
	}

	public void showDialogMessageReply(RemindData remindData) {
		LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.dialog_message_reply, null);
		final EditText editReply = (EditText) dialogLayout
				.findViewById(R.id.comment);
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(
								R.string.dialog_message_reply_add_tip))
				.setView(dialogLayout)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								String replyContent = editReply.getText()
										.toString();

								if (replyContent.length() > 0) {
								}
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();

	}

	@Override
	public void onRequestStart(int apiId) {
	}

	@Override
	public void onReceivedData(int apiId, Object obj, int cmdErrorCode) {

		// Every reply first clears the loading dialog, the spinner and any pull-to-refresh state,
		// so none of them stays up on errors.
		UtilDialog.dismissLoadingDialog(this);
		hideProgress();
		if (mPullToRefreshExpandableListView != null) {
			mPullToRefreshExpandableListView.onRefreshComplete();
		}

		if (cmdErrorCode == 1) {
			UtilDialog.showNetDisconnectDialog(this); // 网络断开
			return;
		}

		// A RemindListData with code 200 replaces the list and rebuilds the view. Other codes show
		// the server's error text. A null object shows the connect-failed message.
		if (apiId == 39) {
			if (obj != null) {
				RemindListData data = (RemindListData) obj;

				if (data.getCode() == 200) {
					mRemindDataList = data.getFileList();
					bindView();
				} else {
					UtilDialog.showError(this, data.getError_msg());
				}
			} else {
				UtilDialog.showNoTitleNoBtnDialog(this,
						getString(R.string.tip_connect_server_failed));
			}
		} else if (apiId == 38) {
			if (obj != null) {
				RemindListData data = (RemindListData) obj;
				// On success the list is reloaded and the input field is cleared.
				if (data.getCode() == 200) {
					refresh();
					mEdit_Talk.setText("");
				} else {
					UtilDialog.showError(this, data.getError_msg());
				}
			} else {
				UtilDialog.showNoTitleNoBtnDialog(this,
						getString(R.string.tip_connect_server_failed));
			}
		} else if (apiId == 49) {
			if (obj != null) {
				BaseData data = (BaseData) obj;
				// BaseData replies with code 200 (apiId 49, 52 and 53) reload the list; 52 and 53
				// first show a success message.
				if (data.getCode() == 200) {
					refresh();
				} else {
					UtilDialog.showError(this, data.getErrorMsg());
				}
			} else {
				UtilDialog.showNoTitleNoBtnDialog(this,
						getString(R.string.tip_connect_server_failed));
			}
		} else if (apiId == 52) {
			if (obj != null) {
				BaseData data = (BaseData) obj;
				if (data.getCode() == 200) {
					String msg = getString(R.string.tip_delete_remark_success);
					UtilDialog.showSuccess(this, msg);
					refresh();
				} else {
					UtilDialog.showError(this, data.getErrorMsg());
				}
			} else {
				UtilDialog.showNoTitleNoBtnDialog(this,
						getString(R.string.tip_connect_server_failed));
			}
		} else if (apiId == 53) {
			if (obj != null) {
				BaseData data = (BaseData) obj;
				if (data.getCode() == 200) {
					String msg = getString(R.string.tip_delete_comment_success);
					UtilDialog.showSuccess(this, msg);
					refresh();
				} else {
					UtilDialog.showError(this, data.getErrorMsg());
				}
			} else {
				UtilDialog.showNoTitleNoBtnDialog(this,
						getString(R.string.tip_connect_server_failed));
			}
		}
	}
	
	/**
	 * Only the @ button's request code is handled; a successful result with data reads the extras
	 * of the returned intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugFlag.logInfo(LOG_TAG, "onActivityResult requestCode is:"+requestCode);
		switch (requestCode){
			case REQUESTCODE_GET_REMEMBERED_NAMES:
				if (resultCode == RESULT_OK && data!= null){
					data.getExtras();
				}
				break;
		}
		
	}

	/**
	 * Safe to call whether or not the popup exists or is visible.
	 */
	private void hidePopWindow() {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
	}

	@Override
	public void onRequestEnd(int apiId) {
	}

	/**
	 * Used only by pull-to-refresh. doInBackground returns null at once and onPostExecute calls
	 * refresh on the main thread, so the real reload still goes through initData.
	 */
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
