/*
 * Downloads an apk on a background thread, using the URL and app name passed as intent extras. The
 * thread writes the whole response body to "<name>.apk" in the external files folder and records
 * that file in apkFile. It then posts what 1 on success or 2 on failure to the handler. The
 * handler opens the installer only for 1, and stops the service in both cases.
 */
package com.cynorix.blecarnew.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the new version's apk to the app's external files folder and opens the installer on it.
 */
public class UpdateService extends Service {
	private String TAG = "NST";
	private File apkFile;

	/**
	 * The handler is built while the service is constructed on the main thread, so startActivity
	 * and stopSelf run there rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String appName = intent.getStringExtra("Key_App_Name");
		final String downUrl = intent.getStringExtra("Key_Down_Url");
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(new HttpGet(downUrl));
					// Any status other than 200 goes to the catch and ends as what 2, so the
					// installer is not opened.
					if (response.getStatusLine().getStatusCode() != 200) {
						throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
					}
					byte[] data = EntityUtils.toByteArray(response.getEntity());
					client.getConnectionManager().shutdown();
					// With the extra "Foo", the file is Foo.apk; an existing file of that name is
					// overwritten.
					apkFile = new File(getExternalFilesDir(null), appName + ".apk");
					FileOutputStream out = new FileOutputStream(apkFile);
					out.write(data);
					out.close();
					msg.what = 1;
				} catch (Exception e) {
					Log.e(TAG, "download failed", e);
					msg.what = 2;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
		// If the process is killed, the system does not restart the service to resume the
		// download.
		return START_NOT_STICKY;
	}
}
