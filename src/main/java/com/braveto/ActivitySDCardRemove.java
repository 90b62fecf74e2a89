package com.braveto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shown when the SD card is removed: downloads, sync and cache live on the card, so confirming (or
 * going back) closes the app.
 */
public class ActivitySDCardRemove extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Holo_Light_Dialog);
		super.onCreate(savedInstanceState);
		setTitle(R.string.tip_sdcard_removed);
		setContentView(R.layout.sd_remoce);
		findViewById(R.id.sd_remove_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		GKApplication.killApplicationByPackageName(this, getPackageName());
	}
}
