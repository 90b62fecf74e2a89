package com.braveto;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Base of the signed-in Sherlock fragment screens: reports resume and pause to the password lock and
 * closes on the home/up item.
 */
public class BaseSherlockFragmentActivity extends SherlockFragmentActivity {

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
