package com.braveto;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

/**
 * Base of the signed-in Sherlock screens: reports resume and pause to the password lock, offers the
 * indeterminate progress spinner, and closes on the home/up item.
 */
public class BaseSherlockActivity extends SherlockActivity {

	private int mType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The screen's page type; the web sign-in page runs signed out, so it does not report to the
	 * password lock.
	 */
	public void setType(int type) {
		mType = type;
	}

	private boolean isLockScreen() {
		return mType != FunctionExtendWebViewActivity.WEBVIEW_TYPE_LOGIN;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isLockScreen()) {
			GKApplication.activityResumed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isLockScreen()) {
			GKApplication.activityPaused();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
