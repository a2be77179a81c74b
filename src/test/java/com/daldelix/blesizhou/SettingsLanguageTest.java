/*
 * Checks the settings and language screens under Robolectric. Settings rows open their screens,
 * and the version row shows a toast. Choosing a new language stores its code, marks it, and
 * finishes the live screens. The restart intent then brings up the welcome screen in the chosen
 * language. Choosing the language already stored changes nothing.
 */
package com.daldelix.blesizhou;

import static com.daldelix.blesizhou.TestSupport.app;
import static com.daldelix.blesizhou.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorix.blecarnew.util.ShareParam;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {
	@Test
	public void settingsRowsOpenTheirScreensAndBackCloses() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The news mark is hidden, and the version row shows new_version as a toast.
		assertEquals(View.GONE, settings.findViewById(R.id.news).getVisibility());
		settings.findViewById(R.id.rl_version).performClick();
		assertEquals(settings.getString(R.string.new_version), ShadowToast.getTextOfLatestToast());
		int[] rows = { R.id.rl_help, R.id.rl_language, R.id.rl_about };
		List<Class<? extends Activity>> screens = Arrays.asList( HelpImageActivity.class, LanguageActivity.class, AboutActivity.class);
		for (int i = 0; i < rows.length; i++) {
			// Each row must start its matching screen, and building that screen checks that it
			// sets up.
			settings.findViewById(rows[i]).performClick();
			Intent next = nextStarted();
			assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
			Robolectric.buildActivity(screens.get(i), next).setup();
		}
		settings.findViewById(R.id.settings_back2).performClick();
		// The back button finishes settings.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void anotherLanguageIsStoredClosesEverythingAndRestartsInIt() {
		// Settings is built first, so two screens are live when the language changes.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		language.findViewById(R.id.simple_ll).performClick();
		// Simplified Chinese is stored as 1, its mark is shown and the English mark is hidden.
		assertEquals(1, ShareParam.getIntParam(app(), "language"));
		assertEquals(View.VISIBLE, language.findViewById(R.id.simple_iv).getVisibility());
		assertEquals(View.INVISIBLE, language.findViewById(R.id.english_iv).getVisibility());
		// Both screens finish, including the one that did not handle the click.
		assertTrue(settings.isFinishing());
		assertTrue(language.isFinishing());

		Intent restart = nextStarted();
		// The restart targets the package's launcher component.
		assertEquals(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent(),
				restart.getComponent());
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, restart).setup();
		ViewGroup content = welcome.get().findViewById(android.R.id.content);
		// The title is the first child of the first view in the content frame.
		TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// The welcome title comes out in simplified Chinese.
		assertEquals("蓝牙四轴", title.getText().toString());
		welcome.pause().stop().destroy();
	}

	@Test
	public void theCurrentLanguageChangesNothing() {
		// Language 3 is stored first, so the English mark starts visible.
		ShareParam.putIntParam(app(), "language", 3);
		LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		assertEquals(View.VISIBLE, language.findViewById(R.id.english_iv).getVisibility());
		language.findViewById(R.id.english_ll).performClick();
		// Choosing the stored language finishes nothing and keeps 3.
		assertFalse(language.isFinishing());
		assertEquals(3, ShareParam.getIntParam(app(), "language"));
	}
}
