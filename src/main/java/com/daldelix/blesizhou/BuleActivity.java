/*
 * Lists nearby BLE remotes found by scanning advertisements and opens the control screen for the
 * one the user picks, or for a fixed broadcast address when none is picked. The scan callback
 * keeps only packets whose marker bytes and CRC check out, builds an 8-hex-digit ID and posts it
 * to the handler, which adds it to myDeviceList once. The list, its adapter and strBleMac are
 * shared between the handler, row clicks and onClick. Scanning starts in onCreate, onRestart and
 * after Bluetooth is enabled, and stops before the control screen opens and in onDestroy.
 */
package com.daldelix.blesizhou;

import LordeBex.SendBle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorix.blecarnew.adapter.BleDeviceAdapter;
import com.cynorix.blecarnew.model.MyDevice;
import com.cynorix.blecarnew.util.ShareParam;
import com.cynorix.blecarnew.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BuleActivity extends BaseActivity implements View.OnClickListener {

	private byte[] mCommand = new byte[6];

	private SendBle mSendBle;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private static final int REQUEST_ENABLE_BT = 2;

	private ListView bleCarListView;
	private BleDeviceAdapter mBleAdapter;
	private List<MyDevice> myDeviceList;
	private ImageView selectModeImg;
	public static final String TAG = "BuleActivity";
	/**
	 * Address of the selected row, or empty when no row is selected; onClick uses the empty value
	 * to choose the broadcast branch.
	 */
	private String strBleMac = "";
	private int language;

	private ImageView helpIv;// 标题栏帮助按钮
	private TextView helpTv;// 标题栏帮助文字提示按钮

	/**
	 * Created during activity construction, so handleMessage runs on that thread's looper, which
	 * lets it touch the list and adapter that scan results must not touch directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// flag stays above zero unless some entry matches: with A and B listed, scanning C
				// gives 1, 2, 3 and C is added, while scanning B sets flag to 0 and adds nothing.
				int flag = 1;
				String strMac = msg.obj.toString();
				int iSize = myDeviceList.size();

				if (iSize == 0) {
					MyDevice newDevice = new MyDevice();
					newDevice.setAddress(strMac);
					newDevice.setName("" + strMac);
					myDeviceList.add(newDevice);
					mBleAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < myDeviceList.size(); i++) {
						String strMac2 = myDeviceList.get(i).getAddress();

						if (strMac.equals(strMac2)) {
							flag = 0;
							break;
						} else {
							flag++;
						}
					}

					if (flag > 0) {
						MyDevice newDevice = new MyDevice();
						newDevice.setAddress(strMac);
						newDevice.setName("" + strMac);
						myDeviceList.add(newDevice);
						mBleAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
		};
	};

	/**
	 * Called for every advertisement seen; it only filters and formats, and hands the result to
	 * the handler rather than updating the list itself.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] data) {

			// 根据扫描到的L开头的数据判断是否是遥控器
			if (data[5] == (byte) 0x4c && data[6] == (byte) 0x58) {
				// The CRC input is three fixed prefix bytes followed by data[9] through data[18],
				// copied into slots 3 to 12.
				byte[] mCrcData = new byte[13];
				mCrcData[0] = 0x00;
				mCrcData[1] = 0x10;
				mCrcData[2] = 0x20;
				for (int i = 3; i < 13; i++) {
					mCrcData[i] = data[i + 6];
				}
				int crc = Util.caluCRC2(mCrcData);
				// The 16-bit CRC is split into a low byte and a high byte so it can be compared
				// byte by byte with the packet.
				byte lCrc = (byte) (crc & 0x00FF);
				byte hCrc = (byte) (crc >> 8);
				// The packet stores the CRC low byte first, at data[19], and the high byte at
				// data[20]; a mismatch drops the packet silently.
				if (data[19] == lCrc && data[20] == hCrc) {
					String strScanRecord = Util.cmdPrint2(data);
					Log.e("scanRecord=", strScanRecord);

					// Each ID byte becomes two lowercase hex digits, so bytes 0x0A, 0xFF, 0x01,
					// 0x20 give "0aff0120".
					String strID1 = Integer.toHexString(data[9] & 0xff);
					if (strID1.length() == 1) {
						strID1 = "0" + strID1;
					}

					String strID2 = Integer.toHexString(data[10] & 0xff);
					if (strID2.length() == 1) {
						strID2 = "0" + strID2;
					}

					String strID3 = Integer.toHexString(data[11] & 0xff);
					if (strID3.length() == 1) {
						strID3 = "0" + strID3;
					}

					String strID4 = Integer.toHexString(data[12] & 0xff);
					if (strID4.length() == 1) {
						strID4 = "0" + strID4;
					}

					String strDeviceID = strID1 + strID2 + strID3 + strID4;

					// A fresh message with what = 1 is the only case the handler acts on.
					Message message = new Message();
					message.what = 1;
					message.obj = strDeviceID;
					BuleActivity.this.handler.sendMessage(message);

				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.e(TAG, "onCreate");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Toast.makeText(this, getString(R.string.ads_cannot_tip),
					Toast.LENGTH_SHORT).show();

			this.finish();
		}

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();

		mSendBle = new SendBle(BuleActivity.this);

		// initView must run first because initEvent and initData use the views it looks up.
		initView();
		initEvent();
		// initData creates myDeviceList before scanning starts below, so the handler never sees a
		// null list.
		initData();

		mCommand[0] = (byte) 0xB5;
		mCommand[1] = (byte) 0xB5;
		mCommand[2] = (byte) 0xB5;
		mCommand[3] = (byte) 0xB5;
		mCommand[4] = (byte) 0xB5;
		mCommand[5] = (byte) 0xB5;

		/** 接下初始化监听广播 **/

		initSetListener();
	}

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	};

	private void initLanguage() {
		language = ShareParam.getIntParam(this, "language");
		switchLanguage(language);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Language is reapplied on every resume so a change made in settings shows when the user
		// returns.
		initLanguage();
		Log.e(TAG, "onResume");

		// The user's answer to the enable request arrives in onActivityResult under
		// REQUEST_ENABLE_BT.
		if (!isBluetoothEnabled()) {
			turnOnBluetooth();
		}
	}

	// The scan stops when the control screen opens, starts again on the way back and ends with
	// this screen.
	@Override
	protected void onRestart() {
		super.onRestart();
		initSetListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scan so the callback no longer posts to this activity after it is gone.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	private void initSetListener() {
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	private void initView() {
		bleCarListView = (ListView) findViewById(R.id.ble_device_listview);
		selectModeImg = (ImageView) findViewById(R.id.mode_select_img);

		helpIv = (ImageView) findViewById(R.id.helpIv);
		helpTv = (TextView) findViewById(R.id.helpTv);

		String pkName = BuleActivity.this.getPackageName();
		// If the package lookup fails, versionName stays null and the label reads "Vnull".
		String versionName = null;
		try {
			versionName = BuleActivity.this.getPackageManager().getPackageInfo(
					pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		helpTv.setText("V" + versionName);

		helpIv.setOnClickListener(this);
	}

	private void initEvent() {
		selectModeImg.setOnClickListener(this);
		bleCarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping the selected row clears the selection; tapping another row moves it
				// there, since resetSelect clears every row first and at most one stays selected.
				if (myDeviceList.get(position).isSelected()) {

					resetSelect();
					myDeviceList.get(position).setSelected(false);
					mBleAdapter.notifyDataSetChanged();
					strBleMac = "";

				} else {

					resetSelect();
					myDeviceList.get(position).setSelected(true);
					mBleAdapter.notifyDataSetChanged();
					strBleMac = myDeviceList.get(position).getAddress();
					
				}
			}
		});
	}

	private void initData() {
		myDeviceList = new ArrayList<MyDevice>();
		mBleAdapter = new BleDeviceAdapter(getApplicationContext(),
				myDeviceList);
		bleCarListView.setAdapter(mBleAdapter);

	}

	public boolean isBluetoothEnabled() {
		// With no adapter on the device this reports false, so callers ask to enable Bluetooth.
		return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
	}

	public void turnOnBluetooth() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mode_select_img:
			if (!isBluetoothEnabled()) {
				turnOnBluetooth();
			} else {
				// 进入受控模式
				if (strBleMac.equals("")) {
					// 没有选，使用广播模式
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					// Scanning stops before the control screen opens; onRestart starts it again on
					// return.
					Intent intent = new Intent(getApplicationContext(),
							StandardControlActivity.class);
					// With no remote chosen, the fixed address string is sent in place of a
					// scanned ID.
					intent.putExtra("address", "b5b5b5b5");
					startActivity(intent);
				} else {
					// 指定遥控器
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					Intent intent = new Intent(getApplicationContext(),
							StandardControlActivity.class);
					intent.putExtra("address", strBleMac);
					startActivity(intent);
				}
			}
			break;
		case R.id.helpIv:
			Intent intentSeting = new Intent(BuleActivity.this,
					SettingsActivity.class);
			startActivity(intentSeting);
			break;
		}
	}

	public void resetSelect() {
		for (int i = 0; i < myDeviceList.size(); i++) {
			myDeviceList.get(i).setSelected(false);
		}
	}

	// 页面关闭或一些页面返回数据用这个
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// Scanning starts only once the user agrees; refusing closes the screen.
			if (resultCode == RESULT_OK) {
				Log.e(TAG, "RESULT_OK");
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				Toast.makeText(this, getString(R.string.bt_not_enabled_leaving),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Set by the first back press; a second press while it is true finishes the activity.
	 */
	private boolean isExit = false;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, getString(R.string.exitapp),
						Toast.LENGTH_SHORT).show();
				Timer tExit = new Timer();
				// The timer runs on its own thread and clears isExit after 2000 ms, so presses
				// further apart than that never exit.
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false; // 取消退出
					}
				}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

			} else {
				finish();
			}
		}
		return false;

	}

}
