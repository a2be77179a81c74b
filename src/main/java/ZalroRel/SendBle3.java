/*
 * Broadcasts a 16-byte command over Bluetooth LE by turning it into a 128-bit service UUID and
 * advertising that UUID. The constructor gets the adapter, then initBle checks that Bluetooth is
 * on and an advertiser exists, and builds the advertising settings that both send methods reuse.
 * Each send reverses the command bytes and formats them as a UUID string. It starts advertising
 * that UUID under one set of callback objects and stops the set the previous call started, with
 * the bChange and bChange2 toggles as shared state. stopSend halts all eight callbacks.
 */
package ZalroRel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

public class SendBle3 {

	public BluetoothAdapter mBluetoothAdapter;//蓝牙适配器
	private BluetoothManager mBluetoothManager;//蓝牙管理器
	public BluetoothLeAdvertiser mLeAdvertiser = null;   //广播接口
	public BluetoothLeAdvertiser mLeAdvertiser2 = null;   //广播接口
	public BluetoothLeAdvertiser mLeAdvertiser3 = null;   //广播接口
	/**
	 * Toggle for startSend that picks which callback pair the next call starts; it flips on every
	 * call that reaches the advertising step.
	 */
	boolean bChange = false;
	/**
	 * Toggle for startSend2, kept apart from bChange even though both methods use callbacks 1 to
	 * 4.
	 */
	boolean bChange2 = false;
	/**
	 * True only after initBle found Bluetooth enabled and an advertiser present and built
	 * settings; startSend re-runs initBle while this is false.
	 */
	boolean bSend = false;
	public boolean bStartSend = false;
	public byte[] mSendData = new byte[16];
	private AdvertiseSettings.Builder localBuilder;
	private Context mContext;
	/**
	 * Built by initBle only on success, so it keeps its earlier value, or null, when Bluetooth was
	 * off at every init.
	 */
	AdvertiseSettings settings;

	BluetoothAdapter.LeScanCallback leScanCallback=new BluetoothAdapter.LeScanCallback(){
		@Override
		public void onLeScan(final BluetoothDevice device,int rssi,byte[] scanRecord){

		}
	};

	/**
	 * mContext must be set before initBluetooth, because that method reads the field and ignores
	 * its own argument.
	 */
	public SendBle3(Context context){
		mContext = context;
		initBluetooth(context);
		initBle();
	}

	public void initBluetooth(Context context){
		// 初始化适配器
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	/**
	 * The && short-circuits, so checkPhoneCanSend, which assigns the advertisers, runs only when
	 * the adapter is enabled; otherwise mLeAdvertiser stays as it was.
	 */
	public void initBle(){
		if(checkBleIsOpen() && checkPhoneCanSend()){

			localBuilder = new AdvertiseSettings.Builder();
			localBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);//设置低延时
			localBuilder.setConnectable(true);
			// A timeout of 0 means advertising has no time limit and runs until stopAdvertising is
			// called.
			localBuilder.setTimeout(0);
			localBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
			bSend = true;
			settings = localBuilder.build();
		}
		else{
			bSend = false;
		}

	}

	/**
	 * 检查蓝牙是否开启
	 * @return 未开启：false
	 */
	public boolean checkBleIsOpen() {
		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * 检查手机是否支持发送信号
	 * @return 支持发送信号：true    不支持发送信号：false
	 */
	public boolean checkPhoneCanSend() {
		// 如果蓝牙未打开，mLeAdvertiser的初始化会为null,如果要使用mLeAdvertiser，必须保证蓝牙已经打开
		mLeAdvertiser = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();
		mLeAdvertiser2 = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();
		mLeAdvertiser3 = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();
		// Only the first advertiser decides the result; the other two are fetched but not checked.
		if (mLeAdvertiser == null) {
			return false;
		} else
			return true;
	}

	/**
	 * Stops every callback, whichever pair or group the last startSend or startSend2 left running;
	 * stopping uses only mLeAdvertiser.
	 */
	public void stopSend(){
		bStartSend = false;
		if(mLeAdvertiser != null){
			mLeAdvertiser.stopAdvertising(advertisingCallback1);
			mLeAdvertiser.stopAdvertising(advertisingCallback2);
			mLeAdvertiser.stopAdvertising(advertisingCallback3);
			mLeAdvertiser.stopAdvertising(advertisingCallback4);
			mLeAdvertiser.stopAdvertising(advertisingCallback5);
			mLeAdvertiser.stopAdvertising(advertisingCallback6);
			mLeAdvertiser.stopAdvertising(advertisingCallback7);
			mLeAdvertiser.stopAdvertising(advertisingCallback8);
		}
	}

	/**
	 * Needs at least 16 bytes; only bCommand[0..15] are used and any extra bytes are ignored, and
	 * a null or shorter array returns false before any Bluetooth call.
	 */
	public boolean startSend(byte[] bCommand,int iPL){
		if(bCommand == null || bCommand.length < 16)
			return false;

		// Gives Bluetooth a second chance: if it was off at construction, a later call can still
		// build the settings and advertiser.
		if( !bSend ){
			initBle();
		}
		// 字节倒序后拼成UUID字符串
		byte[] mCommand = new byte[16];
		// Reverses the bytes: bCommand[15] becomes mCommand[0], so input 00 01 .. 0f becomes 0f 0e
		// .. 00.
		int pos = 15;
		for(int i=0;i<16;i++){
			mCommand[pos--] = bCommand[i];
		}
		String FILTER_UUID = "";
		// Masking with 0xff makes the byte unsigned, so (byte)-1 gives "ff" rather than a negative
		// value's long hex form.
		String UUID1 = Integer.toHexString(mCommand[0]&(0xff));
		// Pads single digits so every byte takes two characters, e.g. 0x0a gives "0a"; without it
		// the UUID groups would have the wrong length.
		if(UUID1.length()==1){
			UUID1 = "0" + UUID1;
		}
		FILTER_UUID+=UUID1;
		String UUID2 = Integer.toHexString(mCommand[1]&(0xff));
		if(UUID2.length()==1){
			UUID2 = "0" + UUID2;
		}
		FILTER_UUID+=UUID2;

		String UUID3 = Integer.toHexString(mCommand[2]&(0xff));
		if(UUID3.length()==1){
			UUID3 = "0" + UUID3;
		}
		FILTER_UUID+=UUID3;
		String UUID4 = Integer.toHexString(mCommand[3]&(0xff));
		if(UUID4.length()==1){
			UUID4 = "0" + UUID4;
		}
		FILTER_UUID+=UUID4;
		// Dashes after bytes 4, 6, 8 and 10 give the 8-4-4-4-12 layout; the 00..0f example yields
		// "0f0e0d0c-0b0a-0908-0706-050403020100".
		FILTER_UUID+="-";

		String UUID5 = Integer.toHexString(mCommand[4]&(0xff));
		if(UUID5.length()==1){
			UUID5 = "0" + UUID5;
		}
		FILTER_UUID+=UUID5;
		String UUID6 = Integer.toHexString(mCommand[5]&(0xff));
		if(UUID6.length()==1){
			UUID6 = "0" + UUID6;
		}
		FILTER_UUID+=UUID6;
		FILTER_UUID+="-";

		String UUID7 = Integer.toHexString(mCommand[6]&(0xff));
		if(UUID7.length()==1){
			UUID7 = "0" + UUID7;
		}
		FILTER_UUID+=UUID7;
		String UUID8 = Integer.toHexString(mCommand[7]&(0xff));
		if(UUID8.length()==1){
			UUID8 = "0" + UUID8;
		}
		FILTER_UUID+=UUID8;
		FILTER_UUID+="-";

		String UUID9 = Integer.toHexString(mCommand[8]&(0xff));
		if(UUID9.length()==1){
			UUID9 = "0" + UUID9;
		}
		FILTER_UUID+=UUID9;
		String UUID10 = Integer.toHexString(mCommand[9]&(0xff));
		if(UUID10.length()==1){
			UUID10 = "0" + UUID10;
		}
		FILTER_UUID+=UUID10;
		FILTER_UUID+="-";

		String UUID11 = Integer.toHexString(mCommand[10]&(0xff));
		if(UUID11.length()==1){
			UUID11 = "0" + UUID11;
		}
		FILTER_UUID+=UUID11;

		String UUID12 = Integer.toHexString(mCommand[11]&(0xff));
		if(UUID12.length()==1){
			UUID12 = "0" + UUID12;
		}
		FILTER_UUID+=UUID12;

		String UUID13 = Integer.toHexString(mCommand[12]&(0xff));
		if(UUID13.length()==1){
			UUID13 = "0" + UUID13;
		}
		FILTER_UUID+=UUID13;
		String UUID14 = Integer.toHexString(mCommand[13]&(0xff));
		if(UUID14.length()==1){
			UUID14 = "0" + UUID14;
		}
		FILTER_UUID+=UUID14;
		String UUID15 = Integer.toHexString(mCommand[14]&(0xff));
		if(UUID15.length()==1){
			UUID15 = "0" + UUID15;
		}
		FILTER_UUID+=UUID15;
		String UUID16 = Integer.toHexString(mCommand[15]&(0xff));
		if(UUID16.length()==1){
			UUID16 = "0" + UUID16;
		}
		FILTER_UUID+=UUID16;

		AdvertiseData.Builder localBuilder1= new AdvertiseData.Builder();
		// fromString parses the standard dashed form built above into the UUID placed in the
		// advertisement's service list.
		ParcelUuid serviceUuid=ParcelUuid.fromString(FILTER_UUID);//ParcelUuid和UUID的转换
		localBuilder1.addServiceUuid(serviceUuid);

		// Without an advertiser nothing is sent; the UUID work above is discarded and false is
		// returned.
		if( mLeAdvertiser == null )
			return false;

		// 开始发送广播
		// Each call flips bChange, so successive calls alternate between callbacks 1/2 and
		// callbacks 3/4, and stop the pair that the call before started.
		if(bChange) {
			bChange = false;
			mLeAdvertiser.startAdvertising(settings, localBuilder1.build(), advertisingCallback1);
			mLeAdvertiser.startAdvertising(settings, localBuilder1.build(), advertisingCallback2);
			mLeAdvertiser.stopAdvertising(advertisingCallback3);
			mLeAdvertiser.stopAdvertising(advertisingCallback4);
		}
		else{
			bChange = true;
			mLeAdvertiser.startAdvertising(settings, localBuilder1.build(), advertisingCallback3);
			mLeAdvertiser.startAdvertising(settings, localBuilder1.build(), advertisingCallback4);
			mLeAdvertiser.stopAdvertising(advertisingCallback1);
			mLeAdvertiser.stopAdvertising(advertisingCallback2);
		}
		return true;
	}


	/**
	 * Same byte-to-UUID conversion as startSend, but it does not re-run initBle when bSend is
	 * false, and it alternates between two groups of four callbacks instead of two pairs.
	 */
	public boolean startSend2(byte[] bCommand){
		if(bCommand == null || bCommand.length < 16)
			return false;

		// 字节倒序后拼成UUID字符串
		byte[] mCommand = new byte[16];
		int pos = 15;
		for(int i=0;i<16;i++){
			mCommand[pos--] = bCommand[i];
		}
		String FILTER_UUID = "";
		String UUID1 = Integer.toHexString(mCommand[0]&(0xff));
		if(UUID1.length()==1){
			UUID1 = "0" + UUID1;
		}
		FILTER_UUID+=UUID1;
		String UUID2 = Integer.toHexString(mCommand[1]&(0xff));
		if(UUID2.length()==1){
			UUID2 = "0" + UUID2;
		}
		FILTER_UUID+=UUID2;

		String UUID3 = Integer.toHexString(mCommand[2]&(0xff));
		if(UUID3.length()==1){
			UUID3 = "0" + UUID3;
		}
		FILTER_UUID+=UUID3;
		String UUID4 = Integer.toHexString(mCommand[3]&(0xff));
		if(UUID4.length()==1){
			UUID4 = "0" + UUID4;
		}
		FILTER_UUID+=UUID4;
		FILTER_UUID+="-";

		String UUID5 = Integer.toHexString(mCommand[4]&(0xff));
		if(UUID5.length()==1){
			UUID5 = "0" + UUID5;
		}
		FILTER_UUID+=UUID5;
		String UUID6 = Integer.toHexString(mCommand[5]&(0xff));
		if(UUID6.length()==1){
			UUID6 = "0" + UUID6;
		}
		FILTER_UUID+=UUID6;
		FILTER_UUID+="-";

		String UUID7 = Integer.toHexString(mCommand[6]&(0xff));
		if(UUID7.length()==1){
			UUID7 = "0" + UUID7;
		}
		FILTER_UUID+=UUID7;
		String UUID8 = Integer.toHexString(mCommand[7]&(0xff));
		if(UUID8.length()==1){
			UUID8 = "0" + UUID8;
		}
		FILTER_UUID+=UUID8;
		FILTER_UUID+="-";

		String UUID9 = Integer.toHexString(mCommand[8]&(0xff));
		if(UUID9.length()==1){
			UUID9 = "0" + UUID9;
		}
		FILTER_UUID+=UUID9;
		String UUID10 = Integer.toHexString(mCommand[9]&(0xff));
		if(UUID10.length()==1){
			UUID10 = "0" + UUID10;
		}
		FILTER_UUID+=UUID10;
		FILTER_UUID+="-";

		String UUID11 = Integer.toHexString(mCommand[10]&(0xff));
		if(UUID11.length()==1){
			UUID11 = "0" + UUID11;
		}
		FILTER_UUID+=UUID11;

		String UUID12 = Integer.toHexString(mCommand[11]&(0xff));
		if(UUID12.length()==1){
			UUID12 = "0" + UUID12;
		}
		FILTER_UUID+=UUID12;

		String UUID13 = Integer.toHexString(mCommand[12]&(0xff));
		if(UUID13.length()==1){
			UUID13 = "0" + UUID13;
		}
		FILTER_UUID+=UUID13;
		String UUID14 = Integer.toHexString(mCommand[13]&(0xff));
		if(UUID14.length()==1){
			UUID14 = "0" + UUID14;
		}
		FILTER_UUID+=UUID14;
		String UUID15 = Integer.toHexString(mCommand[14]&(0xff));
		if(UUID15.length()==1){
			UUID15 = "0" + UUID15;
		}
		FILTER_UUID+=UUID15;
		String UUID16 = Integer.toHexString(mCommand[15]&(0xff));
		if(UUID16.length()==1){
			UUID16 = "0" + UUID16;
		}
		FILTER_UUID+=UUID16;

		AdvertiseData.Builder localBuilder1= new AdvertiseData.Builder();
		ParcelUuid serviceUuid=ParcelUuid.fromString(FILTER_UUID);//ParcelUuid和UUID的转换
		localBuilder1.addServiceUuid(serviceUuid);

		// 开始发送广播
		AdvertiseData data = localBuilder1.build();

		// Returns false without touching bChange2 when there is no advertiser, so the next call
		// still starts the same group.
		if(mLeAdvertiser == null)
			return false;

		// Each call flips bChange2, so successive calls alternate between callbacks 1-4 and
		// callbacks 5-8, and stop the four that the call before started.
		if(bChange2) {
			bChange2 = false;
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback1);
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback2);
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback3);
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback4);
			mLeAdvertiser.stopAdvertising(advertisingCallback5);
			mLeAdvertiser.stopAdvertising(advertisingCallback6);
			mLeAdvertiser.stopAdvertising(advertisingCallback7);
			mLeAdvertiser.stopAdvertising(advertisingCallback8);
		}
		else{
			bChange2 = true;
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback5);
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback6);
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback7);
			mLeAdvertiser.startAdvertising(settings, data, advertisingCallback8);
			mLeAdvertiser.stopAdvertising(advertisingCallback1);
			mLeAdvertiser.stopAdvertising(advertisingCallback2);
			mLeAdvertiser.stopAdvertising(advertisingCallback3);
			mLeAdvertiser.stopAdvertising(advertisingCallback4);
		}
		return true;
	}

	/**
	 * These empty callbacks serve only as handles: stopAdvertising stops the advertisement that
	 * was started with the same callback object, so each distinct object lets one advertisement be
	 * stopped on its own.
	 */
	AdvertiseCallback advertisingCallback1 = new AdvertiseCallback() {};

	AdvertiseCallback advertisingCallback2 = new AdvertiseCallback() {};

	AdvertiseCallback advertisingCallback3 = new AdvertiseCallback() {};

	AdvertiseCallback advertisingCallback4 = new AdvertiseCallback() {};

	AdvertiseCallback advertisingCallback5 = new AdvertiseCallback() {};

	AdvertiseCallback advertisingCallback6 = new AdvertiseCallback() {};

	AdvertiseCallback advertisingCallback7 = new AdvertiseCallback() {};

	AdvertiseCallback advertisingCallback8 = new AdvertiseCallback() {};

}
