/*
 * Drives Bluetooth LE from an Android context. It advertises a 16-byte command as a reversed
 * service UUID, and it scans for packets that carry a fixed marker. Both directions report through
 * one listener set with setListener, and with no listener the results are dropped. startSend calls
 * checkPhoneCanSend itself, which fills the advertiser field that stopSend needs. The same
 * callback objects are passed to the start and stop calls so the platform can match them.
 */
package LordeBex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

public class SendBle {

	private Context mContext;

	/**
	 * Stays null until checkPhoneCanSend runs; then it holds whatever the adapter returns, which
	 * is null where the phone cannot advertise.
	 */
	public BluetoothLeAdvertiser mLeAdvertiser = null;
	private	BluetoothAdapter		mBluetoothAdapter;
	private BluetoothManager		mBluetoothManager;
	/**
	 * Rebuilt on each startSend call, so settings from an earlier send never carry over.
	 */
	private	AdvertiseSettings.Builder	localBuilder;
	private	MyListener			listener;

	public	SendBle(Context context){
		mContext = context;
		mBluetoothManager	= (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter	= mBluetoothManager.getAdapter();
	}
	/**
	 * 判断BLE是否开启
	 */
	public boolean checkBleIsOpen(){
		return mBluetoothAdapter.isEnabled();
	}
	/**
	 * 判断BLE能否广播
	 */
	public boolean checkPhoneCanSend(){
		// Fetches the adapter again instead of using mBluetoothAdapter, and caches the advertiser,
		// which startSend and stopSend then read.
		mLeAdvertiser	= ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
					.getBluetoothLeAdvertiser();
		return  mLeAdvertiser!=null;
	}
	/**
	 * 开启BLE扫描
	 */
	public boolean startLeScan(){  
	      try{
	    	  // False when the scan does not start, also when starting it throws.
	    	  return mBluetoothAdapter.startLeScan(leScanCallback); 
	      }catch(Exception e){
	    	  return false;
	      }
	}
	/**
	 * 停止BLE扫描
	 */
	public void stopLeScan(){
		// Must get the same callback instance that startLeScan registered, or the running scan is
		// not stopped.
		mBluetoothAdapter.stopLeScan(leScanCallback); 
	} 
	/**
	 * 停止BLE广播
	 */
	public void stopSend(){
		// Before any checkPhoneCanSend call the advertiser is null, so this does nothing.
		if (mLeAdvertiser != null) {
			mLeAdvertiser.stopAdvertising(advertisingCallback);
		}
	}
	/**
	 * 开始BLE广播
	 */
	public boolean	startSend(byte[] bCommand,int iPL){
		boolean	bResult	= false;
		// Only the first 16 bytes are used: longer arrays pass and their extra bytes are ignored,
		// while null or shorter arrays return false without touching Bluetooth.
		if(bCommand==null){
			return	false;
		}else if(bCommand.length<16){
			return	false;
		}
		// If Bluetooth is off or the phone cannot advertise, the result stays false.
		if(checkBleIsOpen() && checkPhoneCanSend()){
			localBuilder	= new AdvertiseSettings.Builder();
			// 下面的模式控制广播频率
			if(iPL==1){
				localBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
			}else if(iPL==2){
				localBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);  
			}else{
				// Any value other than 1 or 2, such as 0 or 3, selects the fastest mode.
				localBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
			} 
			// 控制开始传输的级别  
			localBuilder.setConnectable(true); 
			// Zero disables the advertising time limit, so advertising runs until stopSend or the
			// next startSend.
			localBuilder.setTimeout(0);  
			localBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);  	
			if (mLeAdvertiser != null) {
				// Stops a previous advertisement first, because the same callback instance is
				// reused for the new one.
				mLeAdvertiser.stopAdvertising(advertisingCallback);
				// 将前16字节倒序, 再格式化为UUID字符串作为广播的服务UUID
				byte	mCommand[]	= new byte[16];
				// Example: bCommand[0]=0x01 lands in mCommand[15] and bCommand[15] lands in
				// mCommand[0], so the UUID string starts with bCommand[15].
				for(int i=0,j=15;i<16;i++,j--){
					mCommand[j]	=	bCommand[i];
				}
			    String		FILTER_UUID		= "";
			    // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff". A
			    // one-digit result such as "a" for 10 is padded to "0a", so each byte adds exactly
			    // two hex characters.
			    String		FILTER_UUID1	= Integer.toHexString(mCommand[0]&0xff);
			    if(FILTER_UUID1.length()==1){
			    	FILTER_UUID1	= "0"+FILTER_UUID1;
			    }
			    FILTER_UUID += FILTER_UUID1;
			    String		FILTER_UUID2	= Integer.toHexString(mCommand[1]&0xff);
			    if(FILTER_UUID2.length()==1){
			    	FILTER_UUID2	= "0"+FILTER_UUID2;
			    }
			    FILTER_UUID += FILTER_UUID2;
			    String		FILTER_UUID3	= Integer.toHexString(mCommand[2]&0xff);
			    if(FILTER_UUID3.length()==1){
			    	FILTER_UUID3	= "0"+FILTER_UUID3;
			    }
			    FILTER_UUID += FILTER_UUID3;
			    String		FILTER_UUID4	= Integer.toHexString(mCommand[3]&0xff);
			    if(FILTER_UUID4.length()==1){
			    	FILTER_UUID4	= "0"+FILTER_UUID4;
			    }
			    FILTER_UUID += FILTER_UUID4;
			    // Dashes after bytes 4, 6, 8 and 10 give the 8-4-4-4-12 layout that
			    // ParcelUuid.fromString parses.
			    FILTER_UUID += "-";
			    String		FILTER_UUID5	= Integer.toHexString(mCommand[4]&0xff);
			    if(FILTER_UUID5.length()==1){
			    	FILTER_UUID5	= "0"+FILTER_UUID5;
			    }
			    FILTER_UUID += FILTER_UUID5;
			    String		FILTER_UUID6	= Integer.toHexString(mCommand[5]&0xff);
			    if(FILTER_UUID6.length()==1){
			    	FILTER_UUID6	= "0"+FILTER_UUID6;
			    }
			    FILTER_UUID += FILTER_UUID6;
			    FILTER_UUID += "-";
			    String		FILTER_UUID7	= Integer.toHexString(mCommand[6]&0xff);
			    if(FILTER_UUID7.length()==1){
			    	FILTER_UUID7	= "0"+FILTER_UUID7;
			    }
			    FILTER_UUID += FILTER_UUID7;
			    String		FILTER_UUID8	= Integer.toHexString(mCommand[7]&0xff);
			    if(FILTER_UUID8.length()==1){
			    	FILTER_UUID8	= "0"+FILTER_UUID8;
			    }
			    FILTER_UUID += FILTER_UUID8;
			    FILTER_UUID += "-";
			    String		FILTER_UUID9	= Integer.toHexString(mCommand[8]&0xff);
			    if(FILTER_UUID9.length()==1){
			    	FILTER_UUID9	= "0"+FILTER_UUID9;
			    }
			    FILTER_UUID += FILTER_UUID9;
			    String		FILTER_UUID10	= Integer.toHexString(mCommand[9]&0xff);
			    if(FILTER_UUID10.length()==1){
			    	FILTER_UUID10	= "0"+FILTER_UUID10;
			    }
			    FILTER_UUID += FILTER_UUID10;
			    FILTER_UUID += "-";
			    String		FILTER_UUID11	= Integer.toHexString(mCommand[10]&0xff);
			    if(FILTER_UUID11.length()==1){
			    	FILTER_UUID11	= "0"+FILTER_UUID11;
			    }
			    FILTER_UUID += FILTER_UUID11;
			    String		FILTER_UUID12	= Integer.toHexString(mCommand[11]&0xff);
			    if(FILTER_UUID12.length()==1){
			    	FILTER_UUID12	= "0"+FILTER_UUID12;
			    }
			    FILTER_UUID += FILTER_UUID12;
			    String		FILTER_UUID13	= Integer.toHexString(mCommand[12]&0xff);
			    if(FILTER_UUID13.length()==1){
			    	FILTER_UUID13	= "0"+FILTER_UUID13;
			    }
			    FILTER_UUID += FILTER_UUID13;
			    String		FILTER_UUID14	= Integer.toHexString(mCommand[13]&0xff);
			    if(FILTER_UUID14.length()==1){
			    	FILTER_UUID14	= "0"+FILTER_UUID14;
			    }
			    FILTER_UUID += FILTER_UUID14;
			    String		FILTER_UUID15	= Integer.toHexString(mCommand[14]&0xff);
			    if(FILTER_UUID15.length()==1){
			    	FILTER_UUID15	= "0"+FILTER_UUID15;
			    }
			    FILTER_UUID += FILTER_UUID15;
			    String		FILTER_UUID16	= Integer.toHexString(mCommand[15]&0xff);
			    if(FILTER_UUID16.length()==1){
			    	FILTER_UUID16	= "0"+FILTER_UUID16;
			    }
			    FILTER_UUID += FILTER_UUID16;
				AdvertiseData.Builder localBuilder1 = new AdvertiseData.Builder();
				ParcelUuid pUuid = ParcelUuid.fromString(FILTER_UUID);
				localBuilder1.addServiceUuid(pUuid);
				mLeAdvertiser.startAdvertising(localBuilder.build(), localBuilder1.build(),advertisingCallback);
				// True only means startAdvertising was called; the real outcome arrives later
				// through onSendStatus.
				bResult	= true;
			}
		}
		return	bResult;
	}
	AdvertiseCallback advertisingCallback = new AdvertiseCallback() {  
	    @Override
	    public void onStartSuccess(AdvertiseSettings settingsInEffect) {  
	        super.onStartSuccess(settingsInEffect);
			if(listener!=null){
				listener.onSendStatus(true);
			}
	    }
	    @Override
	    public void onStartFailure(int errorCode) {
	    	// The error code is not forwarded; the listener only sees false.
	    	super.onStartFailure(errorCode);
			if(listener!=null){
				listener.onSendStatus(false);
			}
	    }
	};
	/**
	 * 设置回调接口
	 */
	public	void setListener(MyListener ll){
		// Affects callbacks that arrive after the assignment; passing null silences both
		// advertising and scan reports.
		listener	= ll;
	}
	BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback(){
	        @Override
	        public void onLeScan(BluetoothDevice device, int rssi,
	                byte[] scanRecord)
	        {
	        	// 只处理第12~14字节均为0xB0的广播包
	        	if(scanRecord.length>=15){
	        		// The length check keeps indexes 12 to 14 in range, and all three bytes must
	        		// equal 0xB0.
	        		if(scanRecord[12]==(byte)0xB0 && scanRecord[13]==(byte)0xB0 && scanRecord[14]==(byte)0xB0){
	        			// Forwards six bytes, indexes 9 through 14, so the three marker bytes end
	        			// the array.
	        			byte[]	bData=new byte[]{scanRecord[9],scanRecord[10],scanRecord[11],scanRecord[12],scanRecord[13],scanRecord[14]};
	        			if(listener!=null){
	        				listener.readData(bData);
							}
	        		}
	        	}
	        }
	 };
}
