/*
 * Launch screen that decides where the app goes next. onCreate stores a shared stream from an
 * ACTION_SEND intent on GKApplication, and createStartView keeps an ACTION_VIEW data URI in
 * gkpString. checkSdcard then posts MSG_CHECK_ACCOUNT_BIND to mHandler, whose handler runs
 * checkBindingAccount. That method forwards at once when HttpEngine already holds user info,
 * starts an asynchronous login with the stored credentials or key, or opens the web login. Login
 * and user-info replies come back through onReceivedData, which forwards to FolderActivity,
 * StorageActivity, AppLeaderActivity or Util.gkpAction, or shows a failure dialog or the offline
 * retry view.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.braveto.data.OauthData;
import com.braveto.data.UserInfoData;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;

@SuppressWarnings("unused")
public class StartActivity extends SherlockActivity implements HttpEngine.DataListener {

	/**
	 * The only message mHandler acts on; delivering it runs checkBindingAccount on the main
	 * thread.
	 */
	private static final int MSG_CHECK_ACCOUNT_BIND = 0;
	private TextView mTV_Version;
	
	private String mAccount;
    private String mPassword;
    private String mKey;
    private UserInfoData mUserInfoData;
    private Handler mHandler;
    
    /**
     * Data URI of an ACTION_VIEW launch, as text. Empty means a normal launch. When it is
     * non-empty and no shared stream waits, success paths hand off to Util.gkpAction instead of
     * the storage screens.
     */
    private String gkpString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window this activity
		// creates.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		
		// Created before createStartView runs, because checkSdcard posts to it. The default
		// constructor binds it to the looper of the thread running onCreate, so
		// checkBindingAccount runs on the UI thread.
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                	case MSG_CHECK_ACCOUNT_BIND:
                		checkBindingAccount();
                		emptyNewAysncTask();
                        break;
                    default:
                        break;
                }
            }
            
            private void emptyNewAysncTask() {
            	new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                    }
                }.equals("");
            }
        };
        
		// A share into the app stores the stream URI on GKApplication. checkSdcard and
		// checkBindingAccount read it back to choose the immediate upload path.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			GKApplication.getInstance().setShareUri((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		}
		createStartView();
	}

	
	private void createStartView() {
		setContentView(R.layout.start);
		mTV_Version = (TextView) findViewById(R.id.start_version);

		mTV_Version.setText(getString(R.string.version_format,
				Util.getVersion(StartActivity.this)));
		// Clear the apk url for this start.
		GKApplication.getInstance().setApkUrl(null);
		// 加载用户信息
		checkSdcard();
		
		// Runs after checkSdcard has only queued the message, so gkpString is already set when the
		// handler later delivers it and checkBindingAccount reads it.
		Intent commonIntent = getIntent();
		if( Intent.ACTION_VIEW.equals(commonIntent.getAction())){
			Uri uri = commonIntent.getData();
			gkpString = uri.toString();
		}
		
	}

	/**
	 * With storage mounted, the account check is queued: at once when a shared stream waits,
	 * otherwise after 260 ms. Without storage, only the no-sdcard dialog is shown and no
	 * navigation happens.
	 */
	private void checkSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			
			if( ((GKApplication)getApplication()).getShareUri() != null ){
				/*try to open file manager and auto-jump into upload dialog*/
				mHandler.sendEmptyMessage(MSG_CHECK_ACCOUNT_BIND);
			}else{
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_ACCOUNT_BIND, 260);
			}
			
		} else {
			UtilDialog.showDialogNoSdcard(this);
		}
	}
	
	/**
	 * Credentials count as present when both account and password are non-empty, or when the key
	 * is non-empty. Example: account set, password empty and key set leads to
	 * otherMethodToLoginAysnc. All three empty opens the web login and finishes this screen.
	 */
	private void checkBindingAccount() {
		mAccount = Config.getAccountName(this);
		mPassword = Config.getAccountPassword(this);
		mKey = Config.getKey(this);
		
		if (((!TextUtils.isEmpty(mAccount)) && (!TextUtils.isEmpty(mPassword))) ||(!TextUtils.isEmpty(mKey))) {
			// Cached user info from an earlier login skips any network request.
			mUserInfoData = HttpEngine.getInstance().getUserInfoData();
			
			if( mUserInfoData != null ){
				/*Login info already exists*/
				if  (((GKApplication)getApplication()).getShareUri() == null ){
					if( TextUtils.isEmpty(gkpString) ){
						// When the app version matches the version stored in Config, the flow goes
						// to StorageActivity; a mismatch goes to AppLeaderActivity.
						if (Util.getVersion(this).equals(Config.getVersion(this))) {
							Util.startActivity(this, StorageActivity.class);
						} else {
							Util.startActivity(this, AppLeaderActivity.class);
						}
						finish();
					}else{
						Util.gkpAction(this, gkpString);
						finish();
					}
					
				}
				else{
					// A pending shared stream takes precedence over gkpString and opens
					// FolderActivity with the upload_file action.
					Intent intent = new Intent(StartActivity.this, FolderActivity.class);
					intent.putExtra("folder_action", "upload_file");
					startActivity(intent);
					finish();
				}
			}else{
				DebugFlag.logInfo("Login", "loginAsync" + mAccount);
				// Account and password are preferred over the key when both are stored. The reply
				// arrives in onReceivedData.
				if( ( !TextUtils.isEmpty(mAccount) ) && ( !TextUtils.isEmpty(mPassword) ) ){
					HttpEngine.getInstance().loginAsync(mAccount, mPassword, this);
				}else{
					if( !TextUtils.isEmpty(mKey) ){
						HttpEngine.getInstance().otherMethodToLoginAysnc(mKey, this);
					}else{
						FunctionExtendWebViewActivity.actionLogin(StartActivity.this);
						finish();
					}
				}
			}
		} else {
			FunctionExtendWebViewActivity.actionLogin(StartActivity.this);
			finish();
		}
	}
	
	/**
	 * The dialog is not cancelable, so the only way out is OK, which opens the web login and
	 * finishes this screen.
	 */
	private void showDialogLoginFailed(String msg) {
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_dialog)
		.setTitle(R.string.tip_login_failed)
		.setMessage(msg)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FunctionExtendWebViewActivity.actionLogin(StartActivity.this);
				finish();
				
			}
		}).create();
		dlg.setCancelable(false);
		dlg.show();
	}

	/**
	 * Pairs with the fade-in set in onCreate, so every exit path, including those started from
	 * dialogs, fades out.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}

	@Override
	public void onRequestStart(int apiId) {

	}

	@Override
	public void onReceivedData(int apiId, Object obj, int cmdErrorCode) {
		UtilDialog.dismissLoadingDialog(this);
		// 网络断开，需要判断是否登录过后，再跳转
		if ( cmdErrorCode == 1 ) {
			// Offline handling. With a stored name or key and no gkpString, cached user info lets
			// the app continue to AppLeaderActivity or StorageActivity; without cached info the
			// retry view appears. Every other offline case shows the disconnect dialog.
			String name = Config.getAccountName(this);
			String key = Config.getKey(this);
			// && binds tighter than ||, so this reads as "name non-empty, or key non-empty".
			if ( (name != null) && (name.length() > 0) || ( key != null ) && (key.length() > 0) ) {
				if( TextUtils.isEmpty(gkpString) ){//open with GOKuaiEn application
					UserInfoData data = HttpEngine.getInstance().getUserInfoData();
					
					if ( data == null ) {
						createNoNetWorkView();
					} else {
						if (!Util.getVersion(this).equals(Config.getVersion(this))) {
							Util.startActivity(this, AppLeaderActivity.class);
						} else {
							Util.startActivity(this, StorageActivity.class);
						}
						finish();
					}
				}else{//open with BraveTo*.gkp file
					showNetDisconnectDialog();
				}
			} else {
				showNetDisconnectDialog();
			}
			return;
		}
		
		// Replies carrying OauthData (apiId 1 and 51) are handled the same way. Code 200 closes
		// any running StorageActivity and requests user info with this class as the listener. Any
		// other code shows the server's error text in the login-failed dialog. A null object shows
		// the server-failed dialog.
		if (apiId == 1) {
			if (obj != null) {
				OauthData oauthData = (OauthData) obj;
				if (oauthData.getCode() == 200) {
					if( StorageActivity.instance != null ){
						StorageActivity.instance.finish();
					}
					HttpEngine.getInstance().getUserInfoAsync(this, this);
				} else {
					showDialogLoginFailed(oauthData.getError());
				}
			} else {
				showDialogServerFailed();
			}
		} else if (apiId == 2) {
			if (obj != null) {
				UserInfoData data = (UserInfoData) obj;
				if (data.getCode() == 200) {
					// On success without gkpString, the push binding request is sent before
					// forwarding, and the next screen receives need_refresh_userinfo set to false.
					if( TextUtils.isEmpty(gkpString) ){
						HttpEngine.getInstance().pushBdBindAsyn(this);
						
						if( !Util.getVersion(this).equals(Config.getVersion(this)) ){
							Intent intent = new Intent(this, AppLeaderActivity.class );
							intent.putExtra("need_refresh_userinfo", false);
							startActivity(intent);
						}else{
							Intent intent = new Intent(this, StorageActivity.class);
							intent.putExtra("need_refresh_userinfo", false);
							startActivity(intent);
						}
						finish();
					}
					else{
						Util.gkpAction(this, gkpString);
						finish();
					}
				} else {
					showDialogServerFailed();
				}
			} else {
				showDialogServerFailed();
			}
		}
		else if (apiId == 51){
			if (obj != null) {
				OauthData oauthData = (OauthData) obj;
				if (oauthData.getCode() == 200) {
					if( StorageActivity.instance != null ){
						StorageActivity.instance.finish();
					}
					HttpEngine.getInstance().getUserInfoAsync(this, this);
				} else {
					showDialogLoginFailed(oauthData.getError());
				}
			} else {
				showDialogServerFailed();
			}
		}
		
	}
	
	/**
	 * OK swaps in the offline retry view. If show throws, the web login is started and the process
	 * is killed through closeApplication.
	 */
	private void showDialogServerFailed() {
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_dialog)
		.setTitle(R.string.logo_text)
		.setMessage(R.string.tip_connect_server_failed)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				createNoNetWorkView();
			}
		}).create();
		dlg.setCancelable(false);
		try{
			dlg.show();
		}catch(Exception e){
			FunctionExtendWebViewActivity.actionLogin(StartActivity.this);
			closeApplication();
		}
	}
	
	private void showNetDisconnectDialog(){
		UtilDialog.showNetDisconnectDialog(this);
	}
	
	/**
	 * finish runs before the package is killed.
	 */
	private void closeApplication(){
		finish();
		DebugFlag.logUI(getClass().getName(), "onClick to close Application");
		GKApplication.killApplicationByPackageName(this, this.getPackageName());
	}
	
	/**
	 * Replaces the whole layout. Retry rebuilds the start view, which again clears the apk url,
	 * checks storage and queues the account check.
	 */
	private void createNoNetWorkView() {
		setContentView(R.layout.out_of_network_view);
		Button retryBtn = (Button) findViewById(R.id.retry_btn);

		retryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createStartView();
			}
		});
	}

	@Override
	public void onRequestEnd(int apiId) {

	}

}
