/*
 * Checks the remote-list screen under Robolectric. It checks that scanned records are filtered and
 * listed once per id, and that a single selection feeds the start button's address. It also checks
 * that scanning pauses while the control screen is open, that Bluetooth being off leads to an
 * enable request, and that the title and the double back press behave as expected.
 */
package com.daldelix.blesizhou;

import static com.daldelix.blesizhou.TestSupport.bluetooth;
import static com.daldelix.blesizhou.TestSupport.nextStarted;
import static com.daldelix.blesizhou.TestSupport.remoteRecord;
import static com.daldelix.blesizhou.TestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.blecarnew.model.MyDevice;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuleActivityTest {
	private BuleActivity start() {
		// setup runs the activity through create, start and resume, so it is on screen and
		// scanning when returned.
		return Robolectric.buildActivity(BuleActivity.class).setup().get();
	}

	private static MyDevice row(ListView list, int position) {
		return (MyDevice) list.getAdapter().getItem(position);
	}

	private static void tap(ListView list, int position) {
		// The item click passes a null view and uses the position as the id.
		list.performItemClick(null, position, position);
	}

	@Test
	public void listsEachRemoteOnceByItsIdAndOnlyWithItsMarkerAndCrc() {
		bluetooth(true);
		ListView list = start().findViewById(R.id.ble_device_listview);
		scan(remoteRecord(0x0a, 0xff, 0x01, 0x20));
		// A second record with the same id adds no row.
		scan(remoteRecord(0x0a, 0xff, 0x01, 0x20));
		byte[] badCrc = remoteRecord(0x11, 0x22, 0x33, 0x44);
		// Altering byte 19 alone is enough to keep the record off the list.
		badCrc[19]++;
		scan(badCrc);
		byte[] otherMarker = remoteRecord(0x11, 0x22, 0x33, 0x44);
		// Byte 6 is the marker; any other value keeps the record off the list.
		otherMarker[6] = 'Y';
		scan(otherMarker);
		assertEquals(1, list.getCount());
		// The name is the four id bytes in lowercase hex: 0x0a, 0xff, 0x01, 0x20 gives "0aff0120".
		assertEquals("0aff0120", row(list, 0).getName());
		// A new valid id still adds a row, so the two rejected records were dropped rather than
		// merged.
		scan(remoteRecord(0x11, 0x22, 0x33, 0x44));
		assertEquals(2, list.getCount());
	}

	@Test
	public void tapsToggleOneSelectionAndStartSendsItsAddress() {
		bluetooth(true);
		BuleActivity activity = start();
		ListView list = activity.findViewById(R.id.ble_device_listview);
		scan(remoteRecord(0x0a, 0xff, 0x01, 0x20));
		scan(remoteRecord(0x11, 0x22, 0x33, 0x44));
		tap(list, 0);
		// Tapping a second row moves the one selection to it.
		tap(list, 1);
		assertFalse(row(list, 0).isSelected());
		assertTrue(row(list, 1).isSelected());
		activity.findViewById(R.id.mode_select_img).performClick();
		Intent control = nextStarted();
		assertEquals(StandardControlActivity.class.getName(), control.getComponent().getClassName());
		// The start button passes the selected row's name as the address.
		assertEquals("11223344", control.getStringExtra("address"));
		tap(list, 1);
		// Tapping the selected row again clears it, leaving nothing selected.
		assertFalse(row(list, 1).isSelected());
		activity.findViewById(R.id.mode_select_img).performClick();
		// With nothing selected, start sends the default "b5b5b5b5".
		assertEquals("b5b5b5b5", nextStarted().getStringExtra("address"));
	}

	@Test
	public void scanStopsForTheControlScreenStartsOnTheWayBackAndEndsWithTheScreen() {
		BluetoothAdapter adapter = bluetooth(true);
		ActivityController<BuleActivity> screen = Robolectric.buildActivity(BuleActivity.class).setup();
		screen.get().findViewById(R.id.mode_select_img).performClick();
		// Opening the control screen leaves no scan callback registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		screen.pause().stop().restart().resume();
		// Returning through restart and resume registers exactly one scan, not a second one.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		screen.pause().stop().destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void withBluetoothOffAsksAndYesStartsTheScan() {
		BluetoothAdapter adapter = bluetooth(false);
		BuleActivity activity = start();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// With Bluetooth off, the screen asks for it through ACTION_REQUEST_ENABLE.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// The shadow keeps scans that start while it is off: clear them, so that only the yes adds one.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			adapter.stopLeScan(callback);
		}
		bluetooth(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		// Only the RESULT_OK answer adds this callback.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void withBluetoothOffNoClosesTheScreen() {
		bluetooth(false);
		BuleActivity activity = start();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A refusal shows bt_not_enabled_leaving and finishes the screen.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void titleShowsTheVersionAndOpensSettings() {
		bluetooth(true);
		BuleActivity activity = start();
		// The title label shows "V1.0", and the help icon opens SettingsActivity.
		assertEquals("V1.0", ((TextView) activity.findViewById(R.id.helpTv)).getText().toString());
		activity.findViewById(R.id.helpIv).performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void secondBackClosesTheApp() {
		bluetooth(true);
		BuleActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.exitapp), ShadowToast.getTextOfLatestToast());
		// The first back press only shows the exitapp toast; the second one finishes the screen.
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
