/*
 * Settings menu that opens the language, help and about screens and offers an update download.
 * WelcomeActivity stores two preferences, "isUpdate" and "upDateUrl"; this screen reads the first
 * to show a news badge and the second when the version row is tapped. Confirming the dialog starts
 * UpdateService with the app name and download URL.
 */
package com.daldelix.blesizhou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorix.blecarnew.service.UpdateService;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout help, rl_about;
	private LinearLayout versionLl, rl_language;
	private TextView mNewsTv;
	private boolean isUpdate;
	private String apkHttpUrl;
	private int language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initView();
	}

	private void initView() {
		Button settings_back2 = (Button) findViewById(R.id.settings_back2);
		settings_back2.setOnClickListener(this);

		versionLl = (LinearLayout) findViewById(R.id.rl_version);
		versionLl.setOnClickListener(this);

		help = (RelativeLayout) findViewById(R.id.rl_help);
		rl_language = (LinearLayout) findViewById(R.id.rl_language);

		help.setOnClickListener(this);
		rl_language.setOnClickListener(this);

		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_about.setOnClickListener(this);

		// Creates the shared preferences here if no earlier screen has done so, using the same
		// file name as MainActivity.
		if (NSTApplication.getInstance().mySP == null)
			NSTApplication.getInstance().mySP = getSharedPreferences(
					"nstblecar", MODE_PRIVATE);
		// Read once when the screen is built, so a flag written later is not seen until the
		// activity is created again.
		isUpdate = NSTApplication.getInstance().mySP.getBoolean("isUpdate",
				false);
		mNewsTv = (TextView) findViewById(R.id.news);
		mNewsTv.setVisibility(isUpdate ? View.VISIBLE : View.GONE);
	}

	/**
	 * 返回
	 */
	private void clickBack() {
		this.finish();
	}

	/**
	 * @Title: onClick
	 * @Description: 按键事件
	 * @param: v
	 * @return: void
	 */
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.settings_back2:
			this.clickBack();
			break;
		case R.id.rl_language:
			i = new Intent();
			i.setClass(this, LanguageActivity.class);
			startActivity(i);
			break;
		case R.id.rl_help:
			i = new Intent();
			i.setClass(this, HelpImageActivity.class);
			startActivity(i);
			break;
		case R.id.rl_version:
				// If an update is flagged but the stored URL is empty, the tap does nothing;
				// without the flag it shows the new_version tip.
				if (isUpdate) {
					apkHttpUrl = NSTApplication.getInstance().mySP.getString(
							"upDateUrl", "");
					if (!apkHttpUrl.equals("")) {
						this.alertDialog();
					}
				} else {
					Toast.makeText(this, getString(R.string.new_version),
							Toast.LENGTH_SHORT).show();
				}
			break;
		case R.id.rl_about:
			i = new Intent();
			i.setClass(this, AboutActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * 提示更新对话框
	 */
	private void alertDialog() {
		// Cannot be dismissed by tapping outside; NO only closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.updatever)
				.setMessage(R.string.isupdate)
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsActivity.this.downLoadApk();
					}
				}).setNegativeButton("NO", null).setCancelable(false).show();
	}

	/**
	 * 下载新版本
	 */
	protected void downLoadApk() {
		// 启动服务更新应用
		Intent intent = new Intent(this, UpdateService.class);
		// UpdateService takes the app name and download URL under these two keys.
		intent.putExtra("Key_App_Name", getString(R.string.app_name));
		intent.putExtra("Key_Down_Url", apkHttpUrl);
		startService(intent);
	}
}
