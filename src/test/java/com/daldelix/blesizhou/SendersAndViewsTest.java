/*
 * Checks pieces that no screen drives directly. It checks the CRC against a standard check value
 * and the length checks of both senders. For SendBle it checks the advertise mode chosen for each
 * level, and for SendBle3 the number of advertisements and the last command sent. It also checks
 * that the car sticks move on a single axis and centre again on release or cancel, and that a
 * disabled Air_Right ignores touches.
 */
package com.daldelix.blesizhou;

import static com.daldelix.blesizhou.TestSupport.advertising;
import static com.daldelix.blesizhou.TestSupport.app;
import static com.daldelix.blesizhou.TestSupport.bluetooth;
import static com.daldelix.blesizhou.TestSupport.sentCommand;
import static com.daldelix.blesizhou.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.AdvertiseSettings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cynorix.blecarnew.util.Util;
import com.cynorix.blecarnew.view.Air_Right;
import com.cynorix.blecarnew.view.Car_Left;
import com.cynorix.blecarnew.view.Car_Right;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import LordeBex.SendBle;
import ZalroRel.SendBle3;

/** The two senders, the sticks that no screen holds, and the CRC that the packets carry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class SendersAndViewsTest {
	@Test
	public void crcIsModbus() {
		// 0x4B37 is the published CRC-16/MODBUS check value for the ASCII digits "123456789".
		assertEquals(0x4B37, Util.caluCRC2("123456789".getBytes()));
	}

	@Test
	public void sendBleRefusesShortCommandsAndPicksTheAdvertiseMode() throws Exception {
		bluetooth(true);
		SendBle send = new SendBle(app());
		assertFalse(send.startSend(null, 3));
		// null and 15-byte commands are refused and start no advertising.
		assertFalse(send.startSend(new byte[15], 3));
		assertEquals(0, advertising());
		// The private localBuilder field is read by reflection, so renaming it breaks this method.
		Field builder = SendBle.class.getDeclaredField("localBuilder");
		builder.setAccessible(true);
		int[] modes = { AdvertiseSettings.ADVERTISE_MODE_LOW_POWER, AdvertiseSettings.ADVERTISE_MODE_BALANCED,
				AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY };
		// Levels 1, 2 and 3 map to low-power, balanced and low-latency, and a 16-byte command is
		// accepted.
		for (int iPL = 1; iPL <= 3; iPL++) {
			assertTrue(send.startSend(new byte[16], iPL));
			assertEquals(modes[iPL - 1], ((AdvertiseSettings.Builder) builder.get(send)).build().getMode());
		}
		// After three sends, advertising reports one.
		assertEquals(1, advertising());
	}

	@Test
	public void sendBle3AdvertisesTheReversedCommandAndStops() {
		bluetooth(true);
		SendBle3 send = new SendBle3(app());
		byte[] command = new byte[16];
		for (int i = 0; i < 16; i++) {
			command[i] = (byte) i;
		}
		// SendBle3 also refuses 15 bytes, and startSend2 refuses null.
		assertFalse(send.startSend(new byte[15], 3));
		assertFalse(send.startSend2(null));
		assertTrue(send.startSend(command, 3));
		assertArrayEquals(command, sentCommand());
		command[0] = 0x33;
		assertTrue(send.startSend(command, 3));
		command[0] = 0x44;
		assertTrue(send.startSend(command, 3));
		// After three startSend calls, advertising reports two, and the last command is the one
		// read back.
		assertEquals(2, advertising());
		assertArrayEquals(command, sentCommand());
		send.stopSend();
		// stopSend brings the count to zero.
		assertEquals(0, advertising());
		command[0] = 0x55;
		assertTrue(send.startSend2(command));
		command[0] = 0x66;
		assertTrue(send.startSend2(command));
		// Two startSend2 calls bring the count to four.
		assertEquals(4, advertising());
		assertArrayEquals(command, sentCommand());
	}

	@Test
	public void sendBle3WithBluetoothOffSendsNothingUntilItIsOn() {
		bluetooth(false);
		SendBle3 send = new SendBle3(app());
		assertFalse(send.startSend(new byte[16], 3));
		// With Bluetooth off, startSend returns false and nothing advertises.
		assertEquals(0, advertising());
		bluetooth(true);
		assertTrue(send.startSend(new byte[16], 3));
		// The same sender succeeds once Bluetooth is on, without being rebuilt.
		assertEquals(2, advertising());
	}

	@Test
	public void carSticksMoveOnOneAxisAndCentreOnReleaseOrCancel() {
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		Car_Left left = new Car_Left(app(), attrs);
		Car_Right right = new Car_Right(app(), attrs);
		// Every check follows a draw on this 440 by 440 canvas.
		Canvas canvas = new Canvas(Bitmap.createBitmap(440, 440, Bitmap.Config.ARGB_8888));
		for (int release : new int[] { MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL }) {
			// A press at (300, 150) moves the left stick only in valueShang and the right stick
			// only in valueYou.
			touch(left, MotionEvent.ACTION_DOWN, 300, 150);
			touch(right, MotionEvent.ACTION_DOWN, 300, 150);
			left.draw(canvas);
			right.draw(canvas);
			assertTrue(left.valueShang > 0);
			assertEquals(0, left.valueZuo + left.valueYou + left.valueXia);
			assertTrue(right.valueYou > 0);
			assertEquals(0, right.valueShang + right.valueXia + right.valueZuo);
			// UP and CANCEL each bring all four values on both sticks back to zero.
			touch(left, release, 300, 150);
			touch(right, release, 300, 150);
			left.draw(canvas);
			right.draw(canvas);
			assertEquals(0, left.valueShang + left.valueXia + left.valueZuo + left.valueYou);
			assertEquals(0, right.valueShang + right.valueXia + right.valueZuo + right.valueYou);
		}
	}

	@Test
	public void disabledAirRightIgnoresTouches() {
		Air_Right right = new Air_Right(app(), Robolectric.buildAttributeSet().build());
		// A disabled stick keeps valueX and valueY at 127 after a press at (300, 100).
		right.setEnable(false);
		touch(right, MotionEvent.ACTION_DOWN, 300, 100);
		right.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		assertEquals(127, right.valueX);
		assertEquals(127, right.valueY);
	}
}
