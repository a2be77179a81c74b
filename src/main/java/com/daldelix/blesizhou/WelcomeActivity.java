/*
 * Splash screen that checks a server for a newer app version before moving on to BuleActivity. A
 * background thread posts the app ID as JSON and compares the returned appVersion with the
 * installed versionCode. If the server is newer, the thread stores the update flag and URL and
 * posts message 1 to show a dialog. Otherwise, including no network or any failure, checkTimeout
 * clears the flag and posts message 2 one second later, which opens the next screen. mHandler
 * carries both results back to the UI thread and ignores them once the activity is destroyed.
 */
package com.daldelix.blesizhou;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cynorix.blecarnew.service.UpdateService;
import com.cynorix.blecarnew.util.NetUtil;
import com.cynorix.blecarnew.util.ShareParam;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
	private int language;
	private TimerTask mTask;
	private String TAG = "NST";
	private Timer mTimer = new Timer();
	/**
	 * Empty until the server answers; checkTimeout stores whatever value it holds at that moment.
	 */
	private String apkHttpUrl;
	private String versionName;
	private int versionCode;
	private PackageInfo packageInfo;
	private int appServerVersionCode;
	ProgressDialog progressDialog;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		apkHttpUrl = "";
		// Only names the preferences file when this is the first screen to need it.
		if (NSTApplication.getInstance().mySP == null)
			NSTApplication.getInstance().mySP = getSharedPreferences(
					"comblebbcar", MODE_PRIVATE);
		// Must run before the check so versionCode is set; if the lookup fails versionCode stays
		// 0, and then any server version above 0 counts as newer.
		getAppVersionInfo();
		checkAppVersion();
	}

	private void initView() {
		progressDialog = new ProgressDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.initLanguage();
	}

	private void initLanguage() {
		language = ShareParam.getIntParam(this, "language");
		this.switchLanguage(language);
	}
	private void getAppVersionInfo() {
		try {
			PackageManager manager = getPackageManager();
			packageInfo = manager.getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A check that ends after the user has left opens nothing.
			if (isDestroyed())
				return;
			if (msg.what == 1) {
				alertDialog();
			} else if (msg.what == 2) {
				gotoMainActivity();
			}
		}
	};

	/**
	 * 检查app版本
	 */
	private void checkAppVersion() {
		// The network call runs on its own thread because Android does not allow network access on
		// the main thread.
		new Thread() {
			@Override
			public void run() {
				super.run();
				boolean state = NetUtil.isNetworkAvailable(WelcomeActivity.this);
				if (!state) {
					checkTimeout();
				} else {
					HttpPost httpRequest = new HttpPost(NSTApplication.getInstance().mySP
							.getString("versionUrl", "http://203.0.113.10/api/app/getversion/"));
					JSONObject obj = new JSONObject();
					try {
						obj.put("app_id", "APP_ID_PLACEHOLDER");
						httpRequest.setEntity(new StringEntity(obj.toString(),
								"UTF-8"));
						DefaultHttpClient httpClient = new MyHttpClient()
								.getHttpClient(2000,2000);
						HttpResponse httpResponse = httpClient
								.execute(httpRequest);
						String ret = EntityUtils
								.toString(httpResponse.getEntity());
						httpClient.getConnectionManager().shutdown();
						Log.e(TAG, ret);
						JSONObject jsonObject = new JSONObject(ret);
						// Only a response whose "value" equals this code is used; any other code
						// takes the no-update path.
						if (jsonObject.optString("value").equals("20000")) {
							appServerVersionCode = jsonObject
									.optInt("appVersion");
							apkHttpUrl = jsonObject.optString("appUrl");
							Log.e(TAG, "apkHttpUrl" + apkHttpUrl);
							Log.e(TAG, "服务器新版本appVersion==="
									+ appServerVersionCode + "本地版本version:"
									+ versionCode);
							// Example: server version 5 against local 4 stores the flag and URL
							// and shows the dialog; 4 against 4 goes on to the next screen.
							if (appServerVersionCode > versionCode) {
								SharedPreferences.Editor edit = NSTApplication.getInstance().mySP
										.edit();
								edit.putBoolean("isUpdate", true);
								edit.putString("upDateUrl", apkHttpUrl);
								edit.commit();
								Message msg = new Message();
								msg.what = 1;
								msg.obj = ret;
								mHandler.sendMessage(msg);
							} else {
								checkTimeout();
							}
						} else {
							checkTimeout();
						}
					} catch (Exception e) {
						Log.e(TAG, "异常");
						e.printStackTrace();
						// Any network or JSON failure leads to the normal start with the update
						// flag cleared.
						checkTimeout();
					}
				}
			}
		}.start();

	}

	private void gotoMainActivity() {
		Intent intent = new Intent(WelcomeActivity.this, BuleActivity.class);
		startActivity(intent);
		finish();
	}

	// 无需更新时记录状态，延时进入主界面
	private void checkTimeout() {
		SharedPreferences.Editor edit = NSTApplication.getInstance().mySP
				.edit();
		edit.putBoolean("isUpdate", false);
		edit.putString("upDateUrl", apkHttpUrl);
		edit.commit();
		// Skips scheduling once the activity is gone, so no timer is left behind.
		if (isDestroyed())
			return;
		mTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				mHandler.sendMessage(message);
			}
		};
		startTimer();
		// The next screen opens about one second later, through message 2 on mHandler.
		mTimer.schedule(mTask, 1000);
	}

	/**
	 * 提示更新对话框
	 */
	private void alertDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.updatever)
				.setMessage(R.string.isupdate)
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// YES starts the download and then moves on after the usual delay; NO
						// moves on at once.
						downLoadApk();
						checkTimeout();
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoMainActivity();
					}
				}).setCancelable(false).show();
	}

	/**
	 * 下载新版本
	 */
	protected void downLoadApk() {
		// 启动服务更新应用
		Intent intent = new Intent(this, UpdateService.class);
		intent.putExtra("Key_App_Name", getString(R.string.app_name));
		intent.putExtra("Key_Down_Url", apkHttpUrl);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending message-2 task so it does not fire after the activity is destroyed.
		this.stopTimer();
	}

	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * getHttpClient builds and returns a separate client; the first argument sets the connection
	 * timeout and the second the socket read timeout, both in milliseconds.
	 */
	public class MyHttpClient extends DefaultHttpClient {
		public DefaultHttpClient getHttpClient(int rTimeOut, int sTimeOut) {
			// 设置连接和读取超时
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, rTimeOut);
			HttpConnectionParams.setSoTimeout(httpParameters, sTimeOut);
			return new DefaultHttpClient(httpParameters);
		}
	}
}
