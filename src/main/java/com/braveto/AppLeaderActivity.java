package com.braveto;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockActivity;
import com.braveto.adapter.AppLeaderPagerAdapter;

/**
 * First-run guide shown when the app version changes; the pager's last page leads to StorageActivity.
 */
public class AppLeaderActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.lead_pager_view);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new AppLeaderPagerAdapter(this,
				getIntent().getBooleanExtra(StorageActivity.EXTRA_NEED_REFRESH_USERINFO, true)));
	}
}
