/*
 * Drives the control screen under Robolectric with the shadow Bluetooth adapter switched on, and
 * reads each command back out of the last BLE advertisement. Stick and trim touches and button
 * clicks are checked against the command bytes, the saved trims, and the scan and advertising
 * state once the screen closes. open must run first, as next and tearDown both use the activity it
 * builds.
 */
package com.daldelix.blesizhou;

import static com.daldelix.blesizhou.TestSupport.advertising;
import static com.daldelix.blesizhou.TestSupport.bluetooth;
import static com.daldelix.blesizhou.TestSupport.scan;
import static com.daldelix.blesizhou.TestSupport.sentCommand;
import static com.daldelix.blesizhou.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cynorix.blecarnew.util.Util;
import com.cynorix.blecarnew.view.Air_Left;
import com.cynorix.blecarnew.view.Air_Right;
import com.cynorix.blecarnew.view.HengtiaoView;
import com.cynorix.blecarnew.view.ShutiaoView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The control screen at a phone's density: the sticks' 200dp then leave room for their 100px ball. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class StandardControlActivityTest {
	private ActivityController<StandardControlActivity> controller;
	private StandardControlActivity activity;

	@Before
	public void setUp() {
		bluetooth(true);
	}

	@After
	public void tearDown() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void open(String address) {
		// The address extra becomes the first four command bytes: "0aff0120" gives 0x0a, 0xff,
		// 0x01, 0x20.
		controller = Robolectric.buildActivity(StandardControlActivity.class,
				new Intent().putExtra("address", address)).setup();
		activity = controller.get();
	}

	/** Draws the screen, then lets the 100 ms timer send once more. */
	private byte[] next() throws InterruptedException {
		View screen = activity.getWindow().getDecorView();
		// Drawing the whole window into a throwaway bitmap makes every view run its draw code
		// before the send.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// A real-time pause and then 100 ms of looper time let the send timer fire before the
		// advertisement is read back.
		Thread.sleep(250);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return sentCommand();
	}

	@Test
	public void sendsAddressSticksTrimsAndCrcEveryTick() throws Exception {
		open("0aff0120");
		Air_Left left = activity.findViewById(R.id.air_left);
		Air_Right right = activity.findViewById(R.id.air_right);
		byte[] command = next();
		// Untouched screen: address, throttle 0, the three other sticks at centre 127, both trims
		// at their middle step 32, then four zero bytes.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff, 0x01, 0x20, 0, 127, 127, 127, 32, 32, 0, 0, 0, 0 },
				Arrays.copyOf(command, 14));
		// Bytes 14 and 15 hold the CRC of the first 14 bytes, low byte first.
		int crc = Util.caluCRC2(Arrays.copyOf(command, 14));
		assertEquals((byte) crc, command[14]);
		assertEquals((byte) (crc >> 8), command[15]);

		touch(left, MotionEvent.ACTION_DOWN, 200, 120);
		touch(right, MotionEvent.ACTION_DOWN, 300, 200);
		command = next();
		assertEquals((byte) left.valueY, command[4]);
		assertTrue(left.valueY > 127);
		assertEquals((byte) right.valueX, command[7]);
		assertTrue(right.valueX > 127);

		// A release here, and a cancel below, both return the right stick's bytes 6 and 7 to 127.
		touch(right, MotionEvent.ACTION_UP, 300, 200);
		command = next();
		assertEquals(127, command[6]);
		assertEquals(127, command[7]);

		touch(right, MotionEvent.ACTION_DOWN, 300, 200);
		touch(right, MotionEvent.ACTION_CANCEL, 300, 200);
		assertEquals(127, next()[7]);
	}

	@Test
	public void showsOnlyTheAircraftsPackets() {
		open("b5b5b5b5");
		TextView data = activity.findViewById(R.id.control_data);
		byte[] record = new byte[20];
		record[9] = 1;
		// With only bytes 12 and 13 at 0xB0 nothing is shown; once byte 14 is 0xB0 too, bytes 9 to
		// 14 appear as lower-case hex separated by spaces.
		record[12] = (byte) 0xB0;
		record[13] = (byte) 0xB0;
		scan(record);
		assertEquals("", data.getText().toString());
		record[14] = (byte) 0xB0;
		scan(record);
		assertEquals("01 00 00 b0 b0 b0", data.getText().toString());
	}

	@Test
	public void trimStepsAreStoredAndComeBack() throws Exception {
		open("b5b5b5b5");
		HengtiaoView heng = activity.findViewById(R.id.hengtiao_view);
		ShutiaoView shu = activity.findViewById(R.id.shutiao_view);
		// A tap at x 300 steps the horizontal trim from 32 to 33, and a tap at y 300 steps the
		// vertical trim from 32 to 31; the reopened screen sends them as bytes 9 and 8.
		touch(heng, MotionEvent.ACTION_DOWN, 300, 10);
		touch(shu, MotionEvent.ACTION_DOWN, 10, 300);
		controller.pause().stop().destroy();

		open("b5b5b5b5");
		assertEquals(33, ((HengtiaoView) activity.findViewById(R.id.hengtiao_view)).iClickNum);
		assertEquals(31, ((ShutiaoView) activity.findViewById(R.id.shutiao_view)).iClickNum);
		byte[] command = next();
		assertEquals(31, command[8]);
		assertEquals(33, command[9]);
	}

	@Test
	public void altitudeHoldCentresThrottleAndSetsItsFlag() throws Exception {
		open("b5b5b5b5");
		View hold = activity.findViewById(R.id.control_dinggao);
		// Altitude hold centres the throttle at 127 and sets byte 10; a second click returns both
		// to 0.
		hold.performClick();
		byte[] command = next();
		assertEquals(127, command[4]);
		assertEquals(1, command[10]);
		hold.performClick();
		command = next();
		assertEquals(0, command[4]);
		assertEquals(0, command[10]);
	}

	@Test
	public void leavingStopsAdvertisingAndScan() throws Exception {
		open("b5b5b5b5");
		next();
		// One tick leaves one active advertisement; destroying the screen must end it and drop
		// every LE scan callback.
		assertEquals(1, advertising());
		activity.findViewById(R.id.control_back).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, advertising());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void trimsStayInRangeAndSaveOnlyWithAutosave() {
		open("b5b5b5b5");
		HengtiaoView heng = activity.findViewById(R.id.hengtiao_view);
		ShutiaoView shu = activity.findViewById(R.id.shutiao_view);
		// Forty taps near the origin: the horizontal trim would fall from 32 to -8 but stops at 0,
		// while the vertical trim climbs and stops above 32, at most 63.
		for (int i = 0; i < 40; i++) {
			touch(heng, MotionEvent.ACTION_DOWN, 10, 10);
			touch(shu, MotionEvent.ACTION_DOWN, 10, 10);
		}
		assertEquals(0, heng.iClickNum);
		int shuTop = shu.iClickNum;
		assertTrue(shuTop > 32 && shuTop <= 63);
		SharedPreferences prefs = NSTApplication.getInstance().mySP;
		assertEquals(shuTop, prefs.getInt("shutiao", -1));
		// Autosave has been on so far; with it off, the views still step (0 to 1, and shuTop down
		// by one), but the stored values stay as they were.
		prefs.edit().putInt("autosave", 0).commit();
		touch(heng, MotionEvent.ACTION_DOWN, 300, 10);
		touch(shu, MotionEvent.ACTION_DOWN, 10, 300);
		assertEquals(1, heng.iClickNum);
		assertEquals(shuTop - 1, shu.iClickNum);
		assertEquals(0, prefs.getInt("hengtiao", -1));
		assertEquals(shuTop, prefs.getInt("shutiao", -1));
	}
}
