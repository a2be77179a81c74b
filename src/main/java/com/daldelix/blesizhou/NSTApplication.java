/*
 * Keeps the one application object in a static field set in onCreate, with a preferences slot that
 * screens fill in.
 */
package com.daldelix.blesizhou;

import android.app.Application;
import android.content.SharedPreferences;

public class NSTApplication extends Application {
	private static NSTApplication instance;
	public SharedPreferences mySP;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static NSTApplication getInstance() {
		return instance;
	}
}
