package com.daldelix.blesizhou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cynorix.blecarnew.util.Util;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the looper, the shadow Bluetooth adapter and touches. */
final class TestSupport {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static BluetoothAdapter bluetooth(boolean on) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(on);
		return adapter;
	}

	/** Lets the main looper and the clock run until the condition holds, ten seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a dialog's button; the dialog hands the tap on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static Intent nextStarted() {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A hand-held remote's advertisement: 'L','X' at 5 and 6, the id at 9 to 12, the CRC at 19 and 20. */
	static byte[] remoteRecord(int... id) {
		byte[] record = new byte[31];
		record[5] = 'L';
		record[6] = 'X';
		for (int i = 0; i < 4; i++) {
			record[9 + i] = (byte) id[i];
		}
		byte[] crcData = new byte[13];
		crcData[1] = 0x10;
		crcData[2] = 0x20;
		System.arraycopy(record, 9, crcData, 3, 10);
		int crc = Util.caluCRC2(crcData);
		record[19] = (byte) crc;
		record[20] = (byte) (crc >> 8);
		return record;
	}

	static void scan(byte[] record) {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(null, -60, record);
		}
		idle();
	}

	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static int advertising() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
	}

	/** The command in the last advertisement: its service UUID read back to front. */
	static byte[] sentCommand() {
		UUID uuid = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
				.getLastAdvertisingData().getServiceUuids().get(0).getUuid();
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
		byte[] command = new byte[16];
		for (int i = 0; i < 16; i++) {
			command[i] = bytes[15 - i];
		}
		return command;
	}
}
