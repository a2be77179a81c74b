/*
 * Drives the aircraft. The intent's "address" supplies command bytes 0–3. A Timer ticks every 100
 * ms and hands each tick to a main-thread Handler. The handler packs the stick and trim values,
 * the hold flag and a CRC into the 16-byte mCommand and passes it to SendBle. Data that SendBle
 * reports back is shown as hex. onDestroy stops the timer, drops queued ticks, then stops sending
 * and scanning.
 */
package com.daldelix.blesizhou;

import LordeBex.MyListener;
import LordeBex.SendBle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorix.blecarnew.util.Util;
import com.cynorix.blecarnew.view.Air_Left;
import com.cynorix.blecarnew.view.Air_Right;
import com.cynorix.blecarnew.view.HengtiaoView;
import com.cynorix.blecarnew.view.ShutiaoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the sticks and trims as a 16-byte command every 100 ms, and shows what the aircraft sends
 * back.
 */
public class StandardControlActivity extends BaseActivity implements MyListener, View.OnClickListener {
	private Air_Left airLeft;
	private Air_Right airRight;
	private HengtiaoView hengtiaoView;
	private ShutiaoView shutiaoView;
	private TextView textViewData;
	private SendBle mSendBle;
	/**
	 * Bytes 0–3 hold the remote id, 4–7 the sticks, 8–9 the trims, 10 the dinggao flag and 14–15
	 * the CRC. Bytes 11–13 are never written and stay zero.
	 */
	private byte[] mCommand = new byte[16];
	private TimerTask mTask;
	private Timer mTimer = new Timer();

	/**
	 * The handler is created on the main thread, so ticks from the timer thread become sendCommand
	 * calls on the thread that owns the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				sendCommand();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must exist before initView, which reads the saved trims from them.
		if (NSTApplication.getInstance().mySP == null)
			NSTApplication.getInstance().mySP = getSharedPreferences(
					"nstblecar", MODE_PRIVATE);
		setContentView(R.layout.activity_standard_control);
		// The remote's id, eight hex digits, makes the first four bytes.
		String strAddress = getIntent().getStringExtra("address");
		for (int i = 0; i < 4; i++) {
			// For "0aff0120", the bytes are 0x0a, 0xff, 0x01 and 0x20. The cast keeps the low 8
			// bits, so 0xff is stored as -1. An address shorter than eight hex digits makes
			// substring or parseInt throw.
			mCommand[i] = (byte) Integer.parseInt(strAddress.substring(i * 2, i * 2 + 2), 16);
		}
		initView();

		mSendBle = new SendBle(this);
		mSendBle.setListener(this);
		if (!mSendBle.checkPhoneCanSend()) {
			Toast.makeText(this, getString(R.string.ads_cannot_tip),
					Toast.LENGTH_SHORT).show();
		}
		mSendBle.startLeScan();

		mTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// The first tick comes 100 ms after scheduling, then one every 100 ms.
		mTimer.schedule(mTask, 100, 100);
	}

	private void initView() {
		airLeft = (Air_Left) findViewById(R.id.air_left);
		airRight = (Air_Right) findViewById(R.id.air_right);
		hengtiaoView = (HengtiaoView) findViewById(R.id.hengtiao_view);
		shutiaoView = (ShutiaoView) findViewById(R.id.shutiao_view);
		textViewData = (TextView) findViewById(R.id.control_data);
		Button buttonBack = (Button) findViewById(R.id.control_back);
		Button buttonDinggao = (Button) findViewById(R.id.control_dinggao);
		buttonBack.setOnClickListener(this);
		buttonDinggao.setOnClickListener(this);

		// The trims start at 32 and step silently to the values saved last time.
		hengtiaoView.hengtiao = "hengtiao";
		shutiaoView.shutiao = "shutiao";
		int iHeng = NSTApplication.getInstance().mySP.getInt("hengtiao", 32);
		int iShu = NSTApplication.getInstance().mySP.getInt("shutiao", 32);
		// A saved value of 35 calls you three times, 30 calls zuo twice, and 32 calls neither.
		for (int i = 32; i < iHeng; i++) {
			hengtiaoView.you(false);
		}
		for (int i = 32; i > iHeng; i--) {
			hengtiaoView.zuo(false);
		}
		for (int i = 32; i < iShu; i++) {
			shutiaoView.shang(false);
		}
		for (int i = 32; i > iShu; i--) {
			shutiaoView.xia(false);
		}
	}

	private void sendCommand() {
		// Each view value is cut to its low 8 bits by the byte cast.
		mCommand[4] = (byte) airLeft.valueY;
		mCommand[5] = (byte) airLeft.valueX;
		mCommand[6] = (byte) airRight.valueY;
		mCommand[7] = (byte) airRight.valueX;
		mCommand[8] = (byte) shutiaoView.iClickNum;
		mCommand[9] = (byte) hengtiaoView.iClickNum;
		mCommand[10] = (byte) (airLeft.isDinggao ? 1 : 0);
		byte[] mCrcData = new byte[14];
		// The CRC covers bytes 0–13 only, so it never includes its own two bytes.
		System.arraycopy(mCommand, 0, mCrcData, 0, 14);
		int crc = Util.caluCRC2(mCrcData);
		// Low byte first: a CRC of 0x4B37 is sent as 0x37, then 0x4B.
		mCommand[14] = (byte) (crc & 0x00FF);
		mCommand[15] = (byte) (crc >> 8);
		// Level 3 selects the low-latency advertise mode, as the senders test checks for SendBle.
		mSendBle.startSend(mCommand, 3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.control_back:
			finish();
			break;
		case R.id.control_dinggao:
			// The toggled flag reaches byte 10 on the next tick.
			airLeft.isDinggao = !airLeft.isDinggao;
			if (airLeft.isDinggao) {
				airLeft.onSetY();
			} else {
				airLeft.onResetSetY();
			}
			break;
		}
	}

	@Override
	public void onSendStatus(Boolean status) {
		if (!status) {
			Toast.makeText(this, getString(R.string.ads_cannot_tip),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void readData(final byte[] result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// runOnUiThread posts the update to the main thread, or runs it at once when it is
				// already there.
				textViewData.setText(Util.cmdPrint2(result));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Ticks already in the queue would otherwise call sendCommand after the sender is stopped.
		handler.removeMessages(1);
		mSendBle.stopSend();
		mSendBle.stopLeScan();
	}
}
