/*
 * Runs a third-party login in a WebView. The page is loaded from a URL that carries a generated
 * key, and LoginActivity is opened with that key once the auth-finish URL is reached. Two paths
 * can open LoginActivity: a worker thread that requests the finish URL and gets HTTP 200, and
 * onPageFinished for a finish URL without error_code. claimLoginStart lets only the first of the
 * two succeed. Back and home step through the web history before closing the screen.
 */
package com.braveto;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.net.HttpMethod;
import com.braveto.util.DebugFlag;
import com.braveto.util.SHA1;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.math.BigInteger;
import java.security.SecureRandom;

public class OtherLoginWebViewActivity extends SherlockActivity {

    /**
     * LoginActivity receives the generated key under this extra name.
     */
    public static final String EXTRAS_NAME_KEY = "key";
    
    private static final String LOG_TAG = "OtherLoginWebViewActivity";
    private String key;
    private String deviceIMIE;
    private long dateline;
    private WebSettings webSettings;
    private WebView mWb_otherLoginMethod;
    /**
     * Given in milliseconds and used for both the connect timeout and the socket timeout in
     * validStatusCode, so 30000 means 30 seconds each.
     */
    public static final int TIMEOUT = 30000;
    /**
     * Set once LoginActivity has been opened, by the background status check or by
     * onPageFinished, so it is not opened a second time.
     */
    private boolean alreadyLoop = false;

    /**
     * Synchronized because validStatusCode calls it on a worker thread while onPageFinished calls
     * it on the UI thread. The first caller gets true, and every later caller gets false.
     */
    private synchronized boolean claimLoginStart() {
        if (alreadyLoop) {
            return false;
        }
        alreadyLoop = true;
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        // setUpView has to run first, because initData loads the URL into the WebView that
        // setUpView looks up.
        setUpView();
		initData();
    }
    
    /**
     * 请求网页数据
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void initData() {
    	// The key is the SHA-1 hex of the IMEI string, the current time in milliseconds and a
    	// random value. It is placed into the login URL and later passed to LoginActivity.
    	dateline = System.currentTimeMillis(); 
		deviceIMIE = Util.osIMIE();
		key = SHA1.hex_sha1(deviceIMIE+dateline+new BigInteger(160, new SecureRandom()).toString(16));
		mWb_otherLoginMethod.loadUrl(String.format(Config.URL_OTHERLOGIN_WEBSITE, key));
		webSettings = mWb_otherLoginMethod.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setJavaScriptEnabled(true);
    }

    @SuppressWarnings("deprecation")
	private void setUpView() {
    	setContentView(R.layout.web_view);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bar_repeat));
		mWb_otherLoginMethod = (WebView)findViewById(R.id.webview);
		mWb_otherLoginMethod.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // Returns true for every URL, so this client decides all navigation itself. Finish
                // URLs are not loaded here. They are checked on a new thread, because Android does
                // not allow network calls on the main thread. All other URLs are loaded into the
                // same view.
                if(url.startsWith(Config.URL_OTHERLOGIN_AUTH_FINISH_WEBSITE)){
                	new Thread(){
                		public void run() {
                			validStatusCode(url);
                		};                		
                	}.start();
                	
                }else{
                	view.loadUrl(url);
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
				// Closes the loading dialog that onPageStarted showed for this page.
				UtilDialog.dismissLoadingDialog(OtherLoginWebViewActivity.this);
				
            	if(url.startsWith(Config.URL_OTHERLOGIN_AUTH_FINISH_WEBSITE)){
            		// A finish URL that contains error_code goes back to the previous page instead
            		// of starting the login.
            		if(!url.contains("error_code")){
            			if(claimLoginStart()){
                			final Intent intent = new Intent();
                    		intent.setClass(OtherLoginWebViewActivity.this, LoginActivity.class);
                    		intent.putExtra(EXTRAS_NAME_KEY, key);
                    		startActivity(intent);
                		}
            		}else{
            			view.goBack();
            		}
            	}
            	super.onPageFinished(view, url);
            }
            
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				UtilDialog.showDialogLoading(OtherLoginWebViewActivity.this, getString(R.string.tip_is_preparing_for_data), null);
				super.onPageStarted(view, url, favicon);
			}
			
			
        });
    }
    /**
	 * 验证状态码 
	 * 
	 * @param url
	 */
	private void validStatusCode(final String url){
        HttpParams httpParameters = new BasicHttpParams();
        // A new client is created for each check, with a 30-second limit on both connecting and
        // reading.
        HttpConnectionParams.setConnectionTimeout(httpParameters, OtherLoginWebViewActivity.TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, OtherLoginWebViewActivity.TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        
		try {
	        HttpMethod httpmethod = new HttpMethod(url);
			HttpResponse response = httpclient.execute(httpmethod);
			
			int statusCode = response.getStatusLine().getStatusCode();
			String code = String.valueOf(statusCode);
			DebugFlag.logInfo(LOG_TAG, "code:" + code);
			// The status code is compared as text. Only 200 opens LoginActivity, and only if
			// claimLoginStart has not already been won by onPageFinished.
			if(code.equals("200") && claimLoginStart()){
	    		final Intent intent = new Intent();
	    		intent.setClass(OtherLoginWebViewActivity.this, LoginActivity.class);
	    		intent.putExtra(EXTRAS_NAME_KEY, key);
	    		startActivity(intent);
			}
			
		} catch (Exception e) {
			// Any failure, such as a timeout, is printed and no login is started. The finally
			// block shuts down the client's connections on every path.
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.menu_web_view, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case android.R.id.home:  
        	// Home steps back in the web history while there is one, and only closes the screen
        	// when there is no page to go back to.
        	if(mWb_otherLoginMethod.canGoBack()){
        		mWb_otherLoginMethod.goBack();
        	}else{
        		finish();
        	}
            return true;
        case R.id.btn_return_to_client:
        	finish();
        	return true;
    	}
    	
    	// Items not handled above are reported as not consumed.
    	return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// The back key release goes back one web page first, and only falls through to the default
    	// behaviour of closing the screen when there is no history left.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { 
    		if(mWb_otherLoginMethod.canGoBack()){
    			mWb_otherLoginMethod.goBack();
    		}else{
    			return super.onKeyUp(keyCode, event);
    		}
    	}else{
    		return super.onKeyUp(keyCode, event);
    	}
    	
    	return true;
    }
}
