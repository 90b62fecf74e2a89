package com.braveto;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Base of the plain (non-Sherlock) signed-in screens: reports resume and pause to the password lock
 * and closes on the home/up item.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		GKApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GKApplication.activityPaused();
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
