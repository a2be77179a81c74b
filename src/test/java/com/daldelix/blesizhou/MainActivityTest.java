/*
 * Checks the main screen under Robolectric. It covers the search panel that lists remotes and ends
 * on its own, picking a remote to open the control screen, leaving the search with exit or by
 * destroying the screen, the standard control and settings buttons, and the codemode preference
 * that hides search.
 */
package com.daldelix.blesizhou;

import static com.daldelix.blesizhou.TestSupport.app;
import static com.daldelix.blesizhou.TestSupport.bluetooth;
import static com.daldelix.blesizhou.TestSupport.nextStarted;
import static com.daldelix.blesizhou.TestSupport.remoteRecord;
import static com.daldelix.blesizhou.TestSupport.scan;
import static com.daldelix.blesizhou.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * start stores the activity here so that visibility can look up views on it.
	 */
	private MainActivity activity;

	private MainActivity start() {
		return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void searchListsRemotesStopsAfterFiveSecondsAndAPickOpensControl() {
		BluetoothAdapter adapter = bluetooth(true);
		start().findViewById(R.id.buttonSearch).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.relativeLayoutSearch));
		assertEquals(View.VISIBLE, visibility(R.id.relativeLayoutSearchTop));
		// Searching shows the panel and its top bar, and hides the search button.
		assertEquals(View.GONE, visibility(R.id.buttonSearch));
		ListView list = activity.findViewById(R.id.bledevicelistview);
		scan(remoteRecord(0x0a, 0xff, 0x01, 0x20));
		scan(remoteRecord(0x0a, 0xff, 0x01, 0x20));
		// Two records with the same id make one row.
		assertEquals(1, list.getCount());
		// waitFor polls until the top bar is gone; the search ends without a click, and its scan
		// callback is gone too.
		waitFor(() -> visibility(R.id.relativeLayoutSearchTop) == View.GONE);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		list.performItemClick(null, 0, 0);
		// A pick shows the id in brackets, closes the panel and starts the control screen with the
		// bare id as "address".
		assertEquals("(0aff0120)", ((TextView) activity.findViewById(R.id.textViewMac)).getText().toString());
		assertEquals(View.GONE, visibility(R.id.relativeLayoutSearch));
		Intent control = nextStarted();
		assertEquals(StandardControlActivity.class.getName(), control.getComponent().getClassName());
		assertEquals("0aff0120", control.getStringExtra("address"));
	}

	@Test
	public void exitLeavesTheSearch() {
		BluetoothAdapter adapter = bluetooth(true);
		start().findViewById(R.id.buttonSearch).performClick();
		scan(remoteRecord(0x0a, 0xff, 0x01, 0x20));
		activity.findViewById(R.id.buttonExit).performClick();
		// Exit closes the panel, shows the search button again, empties the list and stops the
		// scan.
		assertEquals(View.GONE, visibility(R.id.relativeLayoutSearch));
		assertEquals(View.VISIBLE, visibility(R.id.buttonSearch));
		assertEquals(0, ((ListView) activity.findViewById(R.id.bledevicelistview)).getCount());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void leavingDuringASearchStopsTheScan() {
		BluetoothAdapter adapter = bluetooth(true);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		screen.get().findViewById(R.id.buttonSearch).performClick();
		// Destroying the screen during a search leaves no scan callback behind.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void standardControlAndSettingsOpenTheirScreens() {
		bluetooth(true);
		start().findViewById(R.id.buttonStandardControl).performClick();
		// Standard control without a picked remote sends the default "b5b5b5b5".
		assertEquals("b5b5b5b5", nextStarted().getStringExtra("address"));
		activity.findViewById(R.id.buttonSetting).performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void codeModeZeroHidesSearch() {
		bluetooth(true);
		// codemode 0 is committed to "nstblecar" before start, so the screen reads it when created
		// and hides the search button.
		app().getSharedPreferences("nstblecar", 0).edit().putInt("codemode", 0).commit();
		start();
		assertEquals(View.GONE, visibility(R.id.buttonSearch));
	}
}
