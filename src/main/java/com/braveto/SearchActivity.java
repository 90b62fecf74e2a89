/*
 * Shows the search_view layout under a transparent theme, set before super.onCreate so it takes
 * effect.
 */
package com.braveto;

import android.os.Bundle;

public class SearchActivity extends BaseActivity {
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_view);
		
	}
}
