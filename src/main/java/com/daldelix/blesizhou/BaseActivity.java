/*
 * Every screen that extends this class adds itself to ActivityManager in onCreate and removes
 * itself in onDestroy, so finishAll reaches each live screen. Subclasses apply a stored language
 * code through switchLanguage.
 */
package com.daldelix.blesizhou;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.cynorix.blecarnew.util.ActivityManager;

import java.util.Locale;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.removeActivity(this);
	}

	/**
	 * 1 simplified Chinese, 2 traditional Chinese, 3 English, anything else the system's language.
	 */
	protected void switchLanguage(int language) {
		Resources resources = getResources();
		// Changes are made on a copy of the current configuration, which then replaces the old one
		// through updateConfiguration.
		Configuration config = new Configuration(resources.getConfiguration());
		if (language == 1) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (language == 2) {
			config.locale = Locale.TRADITIONAL_CHINESE;
		} else if (language == 3) {
			config.locale = Locale.ENGLISH;
		} else {
			config.locale = Locale.getDefault();
		}
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
