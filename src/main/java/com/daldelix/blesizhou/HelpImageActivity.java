/*
 * Shows the help image layout; BaseActivity registers it for closing on a language change.
 */
package com.daldelix.blesizhou;

import android.os.Bundle;

public class HelpImageActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_image);
	}
}
