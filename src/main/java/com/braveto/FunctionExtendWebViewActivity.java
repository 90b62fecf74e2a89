/*
 * Hosts a WebView that loads one of several server pages picked by an integer type extra, and lets
 * page JavaScript drive native login. onCreate runs setUpView to wire the WebView clients and the
 * "Android" JavaScript bridge, then initData reads the intent, builds the URL and loads it
 * directly, with a generated key, or through visitBySso, which signs it with an access token.
 * Pages call WebAppInterface.send with JSON commands, and HttpEngine replies arrive in
 * onReceivedData, which chains a user-info request before opening the next screen. Load errors
 * replace the layout with a retry view whose button reruns setUpView and initData.
 */
package com.braveto;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.data.OauthData;
import com.braveto.data.UserInfoData;
import com.braveto.util.DebugFlag;
import com.braveto.util.SHA1;
import com.braveto.util.URLEncoder;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class FunctionExtendWebViewActivity extends BaseSherlockActivity {

	/**
	 * Intent extra keys that initData reads; the static action methods at the bottom fill some of
	 * them.
	 */
	public static final String EXTRA_WEBVIEW_TYPE = "webview_type";
	public static final String EXTRA_WEBVIEW_URL = "url";
	public static final String EXTRA_WEBVIEW_NEED_VISIT_SSO = "need_visit_sso";
	public static final String EXTRAS_NAME_KEY = "key";
	public static final String EXTRA_WEBVIEW_FULLPATH = "webview_fullpath";
	public static final String EXTRA_WEBVIEW_SCAN_RESULT = "webview_scan_result";
	private static final String LOG_TAG = "FunctionExtendWebViewActivity";
	/**
	 * Path taken from the intent for the share-QR and discuss types; shouldOverrideUrlLoading
	 * appends it to the next intercepted URL and then clears it, so only that one navigation
	 * carries it.
	 */
	private String mfullPath = null;
	
	/**
	 * Pending file-input callback from the page, held until onActivityResult hands it a Uri or
	 * null.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private WebView mWb_View;
	private WebSettings webSettings;
	/**
	 * Credentials set by the page's gLogin command and saved to Config only after the server
	 * accepts them.
	 */
	private String mAccount;
	private String mPassword;
	/**
	 * Random key made for the login type; it goes into the login page URL, is used by gLoginByKey
	 * and is saved on success. It stays null for other types.
	 */
	private String mKey;
	/** The page the WebView is loading, set as it starts. The bridge serves only pages of the app's own server. */
	private volatile String mPageUrl;

	/**
	 * Set from the intent, or -1 when the extra is missing.
	 */
	private int mType;
	/**
	 * Server paths that initData appends to Config.URL_HOST or passes to visitBySso.
	 */
	private final static String URL_MOBILE_SHOW_MYQR = "/qr/mobile_show_myqr";
	private final static String URL_MOBILE_SHOWSHAREQR = "/qr/mobile_showshareqr";// share
																					// code
	private final static String URL_MOBILE_LOGIN = "/account/mobile_login";
	private final static String URL_MOBILE_FIND_PASSWROD = "/account/mobile_find_password";
	private final static String URL_MOBILE_DISCUSS = "/storage/mobile_discuss";
	private final static String URL_MOBILE_NOTICE = "/storage/mobile_notice";
	/**
	 * Type codes; initData treats any value up to 0x06 as a page type and anything larger as the
	 * scan-result path.
	 */
	public static final int WEBVIEW_TYPE_SHOW_MYQR = 0x00;
	public static final int WEBVIEW_TYPE_SHOWSHAREQR = 0x01;
	public static final int WEBVIEW_TYPE_LOGIN = 0x02;
	public static final int WEBVIEW_TYPE_FIND_PASSWORD = 0x03;
	public static final int WEBVIEW_TYPE_DISSCUSS = 0x04;
	public static final int WEBVIEW_TYPE_NOTICE = 0x05;
	public static final int WEBVIEW_TYPE_INNER_WEBVIEW = 0x06;
	public static final int WEBVIEW_TYPE_SCAN_QRCODE = 0x07;
	private static final int FILECHOOSER_RESULTCODE = 1;
	
	private static final boolean DEBUG_GET_COOKIE = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views created afterwards use it.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		// setUpView must come first, because initData loads its URL into the WebView that
		// setUpView creates.
		setUpView();
		initData();
	}

	private void setUpView() {
		setContentView(R.layout.web_view);
		mWb_View = (WebView) findViewById(R.id.webview);
		mWb_View.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWb_View.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(mfullPath != null)
				{
					view.loadUrl(url + "?fullpath=" + URLEncoder.encodeUTF8(mfullPath));
					DebugFlag.logInfo(LOG_TAG, "?fullpath=" + URLEncoder.encodeUTF8(mfullPath));
					mfullPath = null;
				}
				else
				{
					// Links with the gkp or gkp2 scheme are handed to Util.gkpAction, and this
					// screen closes instead of loading them.
					if(url.contains("gkp2://") || url.contains("gkp://"))
					{
						Util.gkpAction(FunctionExtendWebViewActivity.this, url);
						finish();
					}
					else
					{
						view.loadUrl(url);
					}
				}
				DebugFlag.logInfo(LOG_TAG, "loadUrl:" + url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// reject pages whose certificate fails validation
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (mType == WEBVIEW_TYPE_LOGIN) 
				{
					createNoNetWorkView();
				} 
				else 
				{
					createRryView();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the loading dialog that onPageStarted opened.
				UtilDialog.dismissLoadingDialog(FunctionExtendWebViewActivity.this);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Recorded before any content runs, so the bridge's host check in send sees the
				// page that is being loaded.
				mPageUrl = url;
				if(!url.contains("gkp://"))
				{
					UtilDialog.showDialogLoading(FunctionExtendWebViewActivity.this, getString(R.string.tip_is_preparing_for_data), new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Pressing back while the loading dialog is up dismisses it and closes
							// the activity.
							if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
							{
								UtilDialog.dismissLoadingDialog(FunctionExtendWebViewActivity.this);
								finish();
							}
							return false;
						}
					});
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		mWb_View.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not handled in the WebView; the URL goes to whatever app handles
				// ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(url)); 
				startActivity(intent);
			}
		});
		mWb_View.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				// Page alerts become a native dialog. It cannot be cancelled, so the JsResult is
				// answered only through the OK button, and returning true tells the WebView the
				// alert is handled.
				AlertDialog.Builder builder = new AlertDialog.Builder(FunctionExtendWebViewActivity.this).setTitle(R.string.logo_text).setMessage(message)
						.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

				// Confirm boxes map OK to confirm and Cancel to cancel, which gives the page's
				// confirm() call its true or false result.
				AlertDialog.Builder builder = new AlertDialog.Builder(FunctionExtendWebViewActivity.this).setTitle(R.string.logo_text).setMessage(message)
						.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();

				return true;
			}

			/**
			 * 打开文件
			 * @param uploadMsg
			 * @param acceptType
			 */
			public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
				openFileChooser(uploadMsg);
			}

			/**
			 * 打开文件
			 * @param uploadMsg
			 * @param acceptType
			 */
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadFile) {
				System.out.println("openFileChooser");
				// Keeps the callback, then opens the system picker for any openable content; the
				// pick comes back through onActivityResult with FILECHOOSER_RESULTCODE.
				mUploadMessage = uploadFile;  
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
				i.addCategory(Intent.CATEGORY_OPENABLE);  
				i.setType("*/*");  
				startActivityForResult(Intent.createChooser(i,"Image Browser"), FILECHOOSER_RESULTCODE);
			}

		});
		webSettings = mWb_View.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
       
		// The user agent becomes "GK_ANDROID;<app version>;Android", which lets the server tell
		// requests from this app apart from browser requests.
		webSettings.setUserAgentString(String.format("GK_ANDROID;%s;Android", Util.getVersion(this)));
		webSettings.setJavaScriptEnabled(true);
		// Exposes WebAppInterface to page scripts as window.Android; send is its only method
		// marked @JavascriptInterface.
		mWb_View.addJavascriptInterface(new WebAppInterface(this), "Android");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if( requestCode==FILECHOOSER_RESULTCODE)
        {  
            // With no pending callback, such as a second result for the same request, the result
            // is ignored.
            if (null == mUploadMessage) return;
            // A cancelled pick or a missing intent delivers null. The callback is still called,
            // which ends the page's file request, and it is then cleared so a new request can
            // start.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();  
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;  
        }  
	}

	/**
	 * The bridge object also acts as the HttpEngine listener, because send passes itself to the
	 * async calls, so every login reply returns to onReceivedData here.
	 */
	public class WebAppInterface implements HttpEngine.DataListener {

		Context mContext;

		WebAppInterface( Context c ) {
			mContext = c;
		}

		/**
		 * Handles a JSON command sent from the web page
		 */
		@JavascriptInterface
		public void send( String json ) {
			// Commands run only when the current page's encoded authority, host plus any port,
			// equals Config.URL_HOST. Before the first page starts mPageUrl is null and every
			// command is dropped.
			if (mPageUrl == null || !Config.URL_HOST.equals(Uri.parse(mPageUrl).getEncodedAuthority())) {
				return;
			}
			try {
				// Expects JSON such as {"method":"gLogin","username":"u","password":"p"}.
				// optString yields "" for a missing field, so an unknown or missing method does
				// nothing.
				JSONObject obj = new JSONObject(json);
				String method = obj.optString("method");
				if (method.equals("gAlert")) {
					String message = obj.optString("message");
					UtilDialog.showNoTitleNoBtnDialog(mContext, message);
				} else if (method.equals("gLogin")) {
					mAccount = obj.optString("username");
					mPassword = obj.optString("password");
					DebugFlag.logInfo(LOG_TAG, mAccount);
					// The loading dialog stays up until a branch of onReceivedData dismisses it.
					UtilDialog.showDialogLoading(mContext, mContext.getString(R.string.tip_logining), null);
					HttpEngine.getInstance().loginAsync(mAccount, mPassword, this);
				} else if (method.equals("gLoginByKey")) {
					UtilDialog.showDialogLoading(mContext, mContext.getString(R.string.tip_logining), null);
					// The key is the one initData made for this screen, not anything sent by the
					// page.
					String key = mKey;
					HttpEngine.getInstance().otherMethodToLoginAysnc(key, this);
				} else if (method.equals("gPlay")) {
					String url = obj.optString("url");
					Util.invokeWebBrowser(mContext, url);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onRequestStart( int apiId ) {
		}

		@Override
		public void onRequestEnd( int apiId ) {
		}

		@Override
		public void onReceivedData( int apiId, Object result, int errorId ) {
			
			// When errorId equals 1 the dialog closes and a network-disconnect dialog is shown;
			// any other value goes on to the apiId branches.
			if(errorId == 1)
			{
				UtilDialog.dismissLoadingDialog(mContext);
				UtilDialog.showNetDisconnectDialog(mContext);
			}
			else
			{
				// This branch reads the result as OauthData. On code 200 it saves the account and
				// requests user info with this same listener, so the loading dialog stays up
				// across both requests. Other codes show the failure text with the server's error
				// appended.
				if(apiId == 1)
				{
					if(result != null)
					{
						OauthData oauthData = (OauthData)result;
						int code = oauthData.getCode();
						if(code == 200)
						{
							Config.saveAccount(mContext, mAccount, mPassword);
							HttpEngine.getInstance().getUserInfoAsync(mContext, this);
						}
						else
						{
							UtilDialog.dismissLoadingDialog(mContext);
							String temp = getString(R.string.tip_login_failed);
							UtilDialog.showNoTitleNoBtnDialog(mContext, temp + oauthData.getError());
						}
					}
					else
					{
						UtilDialog.dismissLoadingDialog(mContext);
						UtilDialog.showNoTitleNoBtnDialog(mContext, getString(R.string.tip_connect_server_failed));
					}
				}
				else if(apiId == 2)
				{
					// The user-info branch always closes the dialog first. On code 200 it binds
					// push and opens StorageActivity when the running app version equals the
					// stored one, otherwise AppLeaderActivity, and then closes this screen. A null
					// result shows nothing.
					UtilDialog.dismissLoadingDialog(mContext);
					if(result != null)
					{
						final UserInfoData userInfoData = (UserInfoData)result;
						if(userInfoData.getCode() == 200)
						{
							HttpEngine.getInstance().pushBdBindAsyn(mContext);
							if(Util.getVersion(mContext).equals(Config.getVersion(mContext)))
							{
								Intent intent = new Intent(mContext, StorageActivity.class);
								intent.putExtra("need_refresh_userinfo", false);
								startActivity(intent);
								finish();
							}
							else
							{
								Intent intent = new Intent(mContext, AppLeaderActivity.class);
								intent.putExtra("need_refresh_userinfo", false);
								startActivity(intent);
								finish();
							}
						}
						else {
							UtilDialog.showNoTitleNoBtnDialog(mContext, userInfoData.getErrnoMsg());
						}
					}
				}
				else if(apiId == 51)
				{
					// Handled like the first branch, except that on success the generated key is
					// saved instead of the account.
					if(result != null)
					{
						OauthData oauthData = (OauthData)result;
						int code = oauthData.getCode();
						if(code == 200)
						{
							Config.saveKey(mContext, mKey);
							HttpEngine.getInstance().getUserInfoAsync(mContext, this);
						}
						else
						{
							UtilDialog.dismissLoadingDialog(mContext);
							String temp = getString(R.string.tip_other_method_to_login);
							UtilDialog.showNoTitleNoBtnDialog(mContext, temp + oauthData.getError());
						}
					}
					else
					{
						UtilDialog.dismissLoadingDialog(mContext);
						UtilDialog.showNoTitleNoBtnDialog(mContext, getString(R.string.tip_connect_server_failed));
					}
				}
			}
		}
	};

	private void initData() {
		Intent intent = getIntent();
		mType = intent.getIntExtra(EXTRA_WEBVIEW_TYPE, -1);
		super.setType(mType);
		// A missing type (-1) also takes this branch: the switch falls to default, the suffix
		// stays "" and visitBySso("") runs.
		if(mType <= FunctionExtendWebViewActivity.WEBVIEW_TYPE_INNER_WEBVIEW)
		{
			String urlPostfix = "";
			switch (mType) {
			case WEBVIEW_TYPE_SHOW_MYQR:
				urlPostfix = URL_MOBILE_SHOW_MYQR;
				setTitle(R.string.webview_my_qr);
				break;
			case WEBVIEW_TYPE_SHOWSHAREQR:
				urlPostfix = URL_MOBILE_SHOWSHAREQR;
				mfullPath = intent.getStringExtra(EXTRA_WEBVIEW_FULLPATH);
				setTitle(R.string.webview_share_qr);
				break;
			case WEBVIEW_TYPE_LOGIN:
				urlPostfix = URL_MOBILE_LOGIN;
				getSupportActionBar().hide();
				break;
			case WEBVIEW_TYPE_FIND_PASSWORD:
				urlPostfix = URL_MOBILE_FIND_PASSWROD;
				setTitle(R.string.webview_find_password);
				
				break;
			case WEBVIEW_TYPE_DISSCUSS:
				urlPostfix = URL_MOBILE_DISCUSS;
				mfullPath = intent.getStringExtra(EXTRA_WEBVIEW_FULLPATH);
				setTitle(R.string.webview_discuss);
				break;
			case WEBVIEW_TYPE_NOTICE:
				urlPostfix = URL_MOBILE_NOTICE;
				setTitle(R.string.webview_notice);
				break;
			case WEBVIEW_TYPE_INNER_WEBVIEW:
				setTitle(R.string.app_name);
				break;
			default:
				break;
			}
			if (mType == WEBVIEW_TYPE_LOGIN) {
				// The key is the SHA-1 hex of the device id, the current milliseconds and a
				// 160-bit random number in hex. It is passed as the "key" query of the login page
				// over plain http.
				long dateline = System.currentTimeMillis();
				String imie = Util.osIMIE();
				mKey = SHA1.hex_sha1(imie+dateline+new BigInteger(160, new SecureRandom()).toString(16));
				mWb_View.loadUrl("http://" + Config.URL_HOST + urlPostfix + "?" + EXTRAS_NAME_KEY + "=" + mKey);
				
			} else if (mType == WEBVIEW_TYPE_INNER_WEBVIEW) {
				String url = intent.getStringExtra(EXTRA_WEBVIEW_URL);
				// Inner pages load the given URL either as is or through the signed SSO entry.
				boolean needVisitBySso = intent.getBooleanExtra(EXTRA_WEBVIEW_NEED_VISIT_SSO, false);
				if(!needVisitBySso)
				{
					mWb_View.loadUrl(url);
				}
				else
				{
					visitBySso(url);
				}
			} else {
				// All other page types reach their server path through the signed SSO entry.
				visitBySso(urlPostfix);
			}
		}
		else //handle:WEBVIEW_TYPE_SCAN_QRCODE
		{
			String result = intent.getStringExtra(EXTRA_WEBVIEW_SCAN_RESULT);
			switch (mType) {
			case WEBVIEW_TYPE_SCAN_QRCODE:
				setTitle(R.string.cm_qr_find);
				// Only results containing Config.URL_QR_SITE or "gkm" are loaded; any other scan
				// result leaves the WebView empty. Type values above 0x07 load nothing.
				if(result.contains(Config.URL_QR_SITE) || result.contains("gkm"))//处理二维码扫描
				{
					visitBySso(result);
				}
				
				DebugFlag.logInfo(LOG_TAG, "visit:" + result);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_web_view, menu);
		// Hides the menu's first item, so the inflated menu shows only its other entries.
		menu.getItem(0).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch (item.getItemId()) {
		// The home button's action depends on the type. For discuss, when history exists and the
		// URL has no '#' or ends with '#', finish is called, and goBack is still issued either
		// way. Inner pages only step back and never close from here.
		case android.R.id.home:
			switch (mType) {
			case WEBVIEW_TYPE_DISSCUSS:
				if (mWb_View.canGoBack()) {
					if(!mWb_View.getUrl().contains("#") || (mWb_View.getUrl().endsWith("#"))) {
						finish();
					}
					mWb_View.goBack();
					break;
				}
				finish();
				break;
			case WEBVIEW_TYPE_INNER_WEBVIEW:
				if (mWb_View.canGoBack()) {
					mWb_View.goBack();
				}
				break;
			default:
				finish();
				break;
			}
			break;
		case R.id.btn_return_to_client:
			finish();
			break;
		default:
			break;
		}
		return false;
	}

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // The back key is always consumed here, and for most types it closes the screen. Other
        // keys go to the superclass.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            switch (mType) {
                case WEBVIEW_TYPE_LOGIN:
                    finish();
                    break;
                case WEBVIEW_TYPE_DISSCUSS:
                    if (mWb_View.canGoBack()) {
                        if(!mWb_View.getUrl().contains("#") || (mWb_View.getUrl().endsWith("#"))) {
                            finish();
                        }
                        mWb_View.goBack();
                    }
                    else 
                    {
                        finish();
                    }
                    break;
                default:
                    finish();
                    break;
            }
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }
	private void visitBySso( String url ) {
		// The signature covers the URL, a random number in 0..65534, the current dateline and the
		// token. Config.URL_OSS_WEBSITE takes them in the order encoded url, token, dateline as
		// text, rand, sign, so that format string must keep this order.
		int rand = new Random().nextInt(65535);
		long dateline = Util.getUnixDateline();
		String token = HttpEngine.getInstance().getToken();
		if (token != null) {
			String sign = Util.generateSignForOss(url, rand, dateline, token);
			String loadUrl = String.format(Config.URL_OSS_WEBSITE, URLEncoder.encodeUTF8(url), token, dateline + "", rand, sign);
			mWb_View.loadUrl(loadUrl);
			DebugFlag.logInfo(LOG_TAG, url);
		} else {
			// Without a cached token, a new one is fetched off the main thread. onPostExecute runs
			// on the UI thread and signs with the rand and dateline captured before the fetch. A
			// null or empty token shows a toast, and having no network shows the retry layout.
			if (Util.isNetworkAvailableEx()) {
				new AsyncTask<String, Void, Object>() {

					protected void onPostExecute( Object result ) {
						super.onPostExecute(result);
						if (result != null && !TextUtils.isEmpty(result.toString())) {
							String token = result.toString();
							String sign = Util.generateSignForOss(url, rand, dateline, token);
							mWb_View.loadUrl(String.format(Config.URL_OSS_WEBSITE, URLEncoder.encodeUTF8(url), token, dateline
									+ "", rand, sign));
						} else {
							Toast.makeText(FunctionExtendWebViewActivity.this, R.string.tip_access_userinfo_exception,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected Object doInBackground( String... params ) {
						return HttpEngine.getInstance().refreshToken();
					}

				}.execute("");
			} else {
				createRryView();
			}
		}
	}
	
	private void createNoNetWorkView() {
		// Retry rebuilds the WebView and reruns initData, so the login type gets a fresh key and
		// page.
		setContentView(R.layout.out_of_network_view);
		Button retryBtn = (Button) findViewById(R.id.retry_btn);
		retryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				setUpView();
				initData();
			}
		});
	}

	private void createRryView() {
		// Same as the no-network view, but uses the retry layout that the non-login types show.
		setContentView(R.layout.retry_view);
		Button rretryBtn = (Button) findViewById(R.id.webview_retry_btn);
		rretryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				setUpView();
				initData();
			}
		});
	}

	/**
	 * Opens this activity on the login page; the activity builds the key and URL itself.
	 */
	public static void actionLogin( Context context ) {
		Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
		intent.putExtra(EXTRA_WEBVIEW_TYPE, WEBVIEW_TYPE_LOGIN);
		context.startActivity(intent);
	}

	/**
	 * Opens the notice page, which initData loads through visitBySso.
	 */
	public static void actionNotice( Context context ) {
		Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
		intent.putExtra(EXTRA_WEBVIEW_TYPE, WEBVIEW_TYPE_NOTICE);
		context.startActivity(intent);
	}

	/**
	 * 打开内部网页, 可选择是否通过SSO访问
	 * @param context
	 * @param needVisitBySso
	 * @param url
	 */
	public static void actionInnerWebView( Context context, boolean needVisitBySso, String url ) {
		Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
		intent.putExtra(EXTRA_WEBVIEW_TYPE, WEBVIEW_TYPE_INNER_WEBVIEW);
		intent.putExtra(EXTRA_WEBVIEW_NEED_VISIT_SSO, needVisitBySso);
		intent.putExtra(EXTRA_WEBVIEW_URL, url);
		context.startActivity(intent);
	}
}
