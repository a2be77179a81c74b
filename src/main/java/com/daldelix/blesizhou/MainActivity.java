/*
 * Lists nearby Bluetooth LE devices whose advertisement passes a byte-marker and checksum test,
 * and opens the control screen for the one the user picks. The search button starts an LE scan and
 * schedules a task that posts message 2 after five seconds. Each matching scan result is turned
 * into an eight-character hex ID and posted as message 1, and the handler appends that ID to
 * myDeviceList once. Tapping a row updates the selection, tears down the search panel and starts
 * StandardControlActivity with the selected ID. A stored code mode decides whether the search
 * button is offered at all.
 */
package com.daldelix.blesizhou;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private ListView bleListView;
	private Button buttonSearch, buttonStandardControl;
	private ImageView helpIv;
	private TextView textViewMac;
	private RelativeLayout relativeLayoutSearch;
	private RelativeLayout relativeLayoutSearchTop;

	private BluetoothAdapter mBluetoothAdapter;

	private List<MyDevice> myDeviceList;
	public static MainActivity instance;
	private BleDeviceAdapter mBleAdapter;
	private String TAG = "NST";
	private BluetoothManager mBluetoothManager;

	/**
	 * Holds the hex device ID of the selected row, not a Bluetooth address; empty means nothing is
	 * selected.
	 */
	private String strBleMac = "";
	private boolean bSearch = true;
	private TimerTask mTask;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so stopTimer drops it and startTimer
	 * builds a new one before each use.
	 */
	private Timer mTimer = new Timer();
	private int language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main1);
		// Below Android 5.0 the screen shows a tip and closes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Toast.makeText(this, getString(R.string.ads_cannot_tip),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		// 初始化
		mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// getAdapter can return null on hardware without Bluetooth, which is why
		// isBluetoothEnabled and turnOnBluetooth check for null.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		instance = this;
		// initView must run first because the event, data and search-mode setup all use the views
		// it looks up.
		this.initView();
		this.initEvent();
		this.initData();
		this.setSearchGV();
		// enable() only starts switching Bluetooth on, so scanning may not be possible yet right
		// after this.
		if (!isBluetoothEnabled()) {
			this.turnOnBluetooth();
		}
	}

	private void initLanguage() {
		// Runs from onResume, so a language chosen on another screen takes effect when the user
		// comes back here.
		language = ShareParam.getIntParam(this, "language");
		this.switchLanguage(language);
	}

	/**
	 * @Title: isBluetoothEnabled
	 * @Description: 判断蓝牙是否开启
	 */
	public boolean isBluetoothEnabled() {
		return (mBluetoothAdapter != null) ? mBluetoothAdapter.isEnabled()
				: false;
	}

	/**
	 * @Title: turnOnBluetooth
	 * @Description: 开启蓝牙
	 */
	public void turnOnBluetooth() {
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.enable();
	}

	/**
	 * @Title: setSearchGV
	 * @Description: 根据对码模式显示或隐藏搜索按钮
	 * @return: void
	 */
	public void setSearchGV() {
		// Whichever activity first finds mySP null chooses the preferences file; here it is
		// "nstblecar", while WelcomeActivity uses a different name.
		if (NSTApplication.getInstance().mySP == null)
			NSTApplication.getInstance().mySP = getSharedPreferences(
					"nstblecar", MODE_PRIVATE);
		// When "codemode" is missing the default of 1 keeps search available; only 0 hides the
		// button and clears the shown ID.
		int intCodeMode = NSTApplication.getInstance().mySP.getInt("codemode",
				1);
		if (intCodeMode == 0) {
			buttonSearch.setVisibility(View.GONE);
			bSearch = false;
			textViewMac.setText("");
		} else {
			buttonSearch.setVisibility(View.VISIBLE);
			bSearch = true;
		}
	}

	public void initView() {
		textViewMac = (TextView) findViewById(R.id.textViewMac);
		bleListView = (ListView) findViewById(R.id.bledevicelistview);

		relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
		relativeLayoutSearchTop = (RelativeLayout) findViewById(R.id.relativeLayoutSearchTop);
		buttonSearch = (Button) findViewById(R.id.buttonSearch);
		Button buttonExit = (Button) findViewById(R.id.buttonExit);
		buttonStandardControl = (Button) findViewById(R.id.buttonStandardControl);
		// 按键
		Button buttonSetting = (Button) findViewById(R.id.buttonSetting);
		buttonSetting.setOnClickListener(this);
		buttonSearch.setOnClickListener(this);
		buttonExit.setOnClickListener(this);
		buttonStandardControl.setOnClickListener(this);

	}

	private void initData() {
		myDeviceList = new ArrayList<MyDevice>();
		mBleAdapter = new BleDeviceAdapter(getApplicationContext(),
				myDeviceList);
		bleListView.setAdapter(mBleAdapter);
	}

	/**
	 * @Title: initEvent
	 * @Description: 给列表设置点击事件
	 * @return: void
	 */
	private void initEvent() {
		bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			// Tapping the already selected row clears the selection and the stored ID; tapping any
			// other row selects only that one and shows its ID in brackets.
			if(myDeviceList.get(position).isSelected())
			{
				resetSelect();
				myDeviceList.get(position).setSelected(false);
				mBleAdapter.notifyDataSetChanged();
				strBleMac="";
	            textViewMac.setText(strBleMac);
			}else
			{
				resetSelect();
				myDeviceList.get(position).setSelected(true);
				mBleAdapter.notifyDataSetChanged();
				strBleMac =myDeviceList.get(position).getAddress();
	            textViewMac.setText("("+strBleMac+")");
			}
			// The ID is captured before exitSearchDevice clears myDeviceList, so the clicked row
			// is gone after this. A deselect tap still opens the control screen, which then gets
			// the fallback ID.
			exitSearchDevice();
			enterStandardControl();
			}
		});

	}
	/**
	 * Keeps at most one row selected, because every other row is cleared before one is marked.
	 */
	public void resetSelect()
	{
		for (int i = 0; i < myDeviceList.size(); i++) {
			myDeviceList.get(i).setSelected(false);
		}
	}
	/**
	 * 处理扫描到的设备和扫描超时消息
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String strMac = msg.obj.toString();
				int iSize = myDeviceList.size();
				if (iSize != 0) {
					// The counter grows by one per row checked and is reset to 0 on a match, so a
					// value above 0 means no match. Example: with rows A and B, an incoming B
					// gives 1 and then 0 and is skipped, while an incoming C ends at 2 and is
					// added.
					int intIsExistDevice = 0;
					for (int i = 0; i < myDeviceList.size(); i++) {
						String deviceMac = myDeviceList.get(i).getAddress();
						intIsExistDevice += 1;
						if (strMac.equals(deviceMac)) {
							intIsExistDevice = 0;
							break;
						}
					}
					if (intIsExistDevice > 0) {
						MyDevice device = new MyDevice();
						device.setAddress(strMac);
						device.setName("(" + strMac + ")");
						myDeviceList.add(device);
						mBleAdapter.notifyDataSetChanged();
					}

				} else {
					// An empty list would leave the counter at 0, so the first device is added in
					// this branch instead.
					MyDevice device = new MyDevice();
					device.setAddress(strMac);
					device.setName("(" + strMac + ")");
					myDeviceList.add(device);
					mBleAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == 2) {
				// The timeout stops the scan and hides only the top bar; the list stays up so the
				// user can still pick a device.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				relativeLayoutSearchTop.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * @Title: onClick
	 * @Description: 监听事件实现
	 * @param: @param v
	 * @return: void
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSetting:
			Intent intentSeting = new Intent(this, SettingsActivity.class);
			startActivity(intentSeting);
			break;
		case R.id.buttonSearch:
			Log.e(TAG, "搜索设备");
			// When Bluetooth is off the tap only asks for it to be switched on, and the user has
			// to tap search again.
			if (!isBluetoothEnabled()) {
				this.turnOnBluetooth();
			} else {
				textViewMac.setText("");
				buttonSearch.setVisibility(View.GONE);
				buttonStandardControl.setVisibility(View.GONE);
				relativeLayoutSearch.setVisibility(View.VISIBLE);
				relativeLayoutSearchTop.setVisibility(View.VISIBLE);
				// Disabled until exitSearchDevice, so a second scan cannot start while one is
				// running.
				buttonSearch.setEnabled(false);
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				// A TimerTask can be scheduled only once, so each search creates a new one.
				mTask = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
					}
				};
				// Recreates the timer if an earlier stopTimer cancelled it; otherwise schedule
				// would fail.
				startTimer();
				mTimer.schedule(mTask, 5000L);
			}
			break;
		case R.id.buttonExit:
			exitSearchDevice();
			break;
		case R.id.buttonStandardControl:
			enterStandardControl();
			break;
		}
	}

	/**
	 * @Title: exitSearchDevice
	 * @Description: 退出搜索蓝牙界面
	 * @return: void
	 */
	private void exitSearchDevice() {
		// Stops the scan, clears the found devices and cancels the pending timeout so message 2
		// does not arrive after the panel is closed.
		relativeLayoutSearch.setVisibility(View.GONE);
		buttonSearch.setVisibility(View.VISIBLE);
		buttonStandardControl.setVisibility(View.VISIBLE);
		buttonSearch.setEnabled(true);
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		myDeviceList.clear();
		mBleAdapter.notifyDataSetChanged();
		this.stopTimer();
	}

	/**
	 * @Title: enterStandardControl
	 * @Description: 进入标准控制界面
	 * @return: void
	 */
	private void enterStandardControl() {
		String strMac = "";
		// When no row is selected, the fixed ID below is sent instead of an empty string.
		if (strBleMac.equals("")) {
			strMac = "b5b5b5b5";
		} else {
			strMac = strBleMac;
		}
		Intent intent = new Intent(this, StandardControlActivity.class);
		// StandardControlActivity reads the target under the "address" key, even though the value
		// is the hex device ID.
		intent.putExtra("address", strMac);
		startActivity(intent);
	}

	/**
	 * @fieldName: mLeScanCallback
	 * @fieldType: LeScanCallback
	 * @Description: 蓝牙扫描结果回调接口
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Skips any advertisement without the expected bytes at offsets 5 and 6; the indexing
			// below needs at least 21 bytes.
			if (!(scanRecord[5] == (byte) 0x4c && scanRecord[6] == (byte) 0x58))
				return;

			// The checksum input is three fixed bytes followed by scanRecord[9..18]: k=3 reads
			// index 9 and k=12 reads index 18.
			byte[] mCrcData = new byte[13];
			mCrcData[0] = 0;
			mCrcData[1] = 0x10;
			mCrcData[2] = 0x20;
			for (int k = 3; k < 13; k++) {
				mCrcData[k] = scanRecord[k + 6];
			}
			int crc = Util.caluCRC2(mCrcData);
			// The record stores the checksum low byte first: for crc 0x1234, index 19 must hold
			// 0x34 and index 20 must hold 0x12.
			byte lCrc = (byte) (crc & 0x00ff);
			byte hCrc = (byte) (crc >> 8);
			if (!(scanRecord[19] == lCrc && scanRecord[20] == hCrc))
				return;
			String strScanRecord = Util.cmdPrint2(scanRecord);
			Log.e("scanRecord=", strScanRecord);
			// Bytes 9 to 12 become two-digit lowercase hex, for example 0x0a, 0xff, 0x01, 0x20
			// gives "0aff0120". The & 0xff prevents sign extension, so byte -1 gives "ff" and not
			// "ffffffff".
			String strID1 = Integer.toHexString((scanRecord[9] & 0xff));
			if (strID1.length() == 1) {
				strID1 = "0" + strID1;
			}
			String strID2 = Integer.toHexString((scanRecord[10] & 0xff));
			if (strID2.length() == 1) {
				strID2 = "0" + strID2;
			}
			String strID3 = Integer.toHexString((scanRecord[11] & 0xff));
			if (strID3.length() == 1) {
				strID3 = "0" + strID3;
			}
			String strID4 = Integer.toHexString((scanRecord[12] & 0xff));
			if (strID4.length() == 1) {
				strID4 = "0" + strID4;
			}

			String strDeviceID = strID1 + strID2 + strID3 + strID4;
			// The ID goes through the handler, which was created with the activity on its thread,
			// so list and adapter changes happen there and not inside the scan callback.
			Message message = new Message();
			message.what = 1;
			message.obj = strDeviceID;
			handler.sendMessage(message);
		}
	};

	/**
	 * 刷新语言设置
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.initLanguage();
	}

	/**
	 * 刷新搜索按钮显示
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reapplies the code mode when the user returns, for example from the settings screen.
		this.setSearchGV();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending timeout and stops any scan still running, so neither calls back into a
		// destroyed activity.
		this.stopTimer();
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
	}

	private void stopTimer() {
		// The task is cancelled as well, so a later startTimer and schedule begin from a fresh
		// pair.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}
}
