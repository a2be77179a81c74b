/*
 * Checks the start screen's version check and the update download against an UpdateServer on
 * loopback that serves a temporary folder of release files. Each test sets up the release files or
 * network state, starts WelcomeActivity, SettingsActivity or UpdateService, and lets the main
 * looper run until the main screen, a dialog or a stopped service appears. The check answers
 * asynchronously, so results are polled with waitFor rather than read at once.
 */
package com.daldelix.blesizhou;

import static com.daldelix.blesizhou.TestSupport.app;
import static com.daldelix.blesizhou.TestSupport.click;
import static com.daldelix.blesizhou.TestSupport.nextStarted;
import static com.daldelix.blesizhou.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.cynorix.blecarnew.service.UpdateService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** The start and the update, against the stand-in update server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	@Rule
	public TemporaryFolder releases = new TemporaryFolder();
	private UpdateServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the server's versionUrl goes into the
		// preferences the app reads it from, before any activity starts.
		server = new UpdateServer(releases.getRoot(), 0);
		prefs = app().getSharedPreferences("comblebbcar", 0);
		prefs.edit().putString("versionUrl", server.versionUrl()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String release(int versionCode, byte[] content) throws Exception {
		String name = "APP_ID_PLACEHOLDER-" + versionCode + ".apk";
		Files.write(new File(releases.getRoot(), name).toPath(), content);
		return server.versionUrl().replace("api/app/getversion/", name);
	}

	private AlertDialog updateDialog() {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * isUpdate is read with a default of true, so this only passes if the check wrote false.
	 */
	private void assertGoesOnWithoutUpdate() {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(BuleActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(prefs.getBoolean("isUpdate", true));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withNoReleaseGoesOnToTheMainScreen() {
		assertGoesOnWithoutUpdate();
	}

	@Test
	public void withNoNetworkGoesOnToo() throws Exception {
		release(2, new byte[] { 1 });
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertGoesOnWithoutUpdate();
	}

	@Test
	public void releaseNotNewerLeadsStraightOn() throws Exception {
		// A release with version code 1 is not newer than the running app.
		release(1, new byte[] { 1 });
		assertGoesOnWithoutUpdate();
	}

	@Test
	public void leavingWhileTheCheckWaitsOpensNothingLater() throws Exception {
		// A socket that is bound but never read lets the request connect and then hang; isUpdate
		// is preset to true, so it turning false shows that the check has ended.
		try (ServerSocket silent = new ServerSocket(0)) {
			prefs.edit().putString("versionUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/")
					.putBoolean("isUpdate", true).commit();
			Robolectric.buildActivity(WelcomeActivity.class).setup().pause().stop().destroy();
			waitFor(() -> !prefs.getBoolean("isUpdate", true));
			// Another 1.5 s of real and looper time gives any late callback the chance to start a
			// screen.
			long end = System.currentTimeMillis() + 1500;
			waitFor(() -> System.currentTimeMillis() > end);
			assertNull(shadowOf(app()).getNextStartedActivity());
		}
	}

	@Test
	public void newerReleaseAsksAndNoGoesOnThenSettingsOffersItAgain() throws Exception {
		String url = release(2, new byte[] { 1 });
		AlertDialog dialog = updateDialog();
		// Both the flag and the release URL are kept, and the Settings screen then marks and
		// offers the same release.
		assertTrue(prefs.getBoolean("isUpdate", false));
		assertEquals(url, prefs.getString("upDateUrl", ""));
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(BuleActivity.class.getName(), nextStarted().getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.news).getVisibility());
		settings.findViewById(R.id.rl_version).performClick();
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		click(again, DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		assertEquals(url, download.getStringExtra("Key_Down_Url"));
	}

	@Test
	public void yesDownloadsAndOpensTheInstallerWhileTheAppGoesOn() throws Exception {
		byte[] apk = "new release".getBytes();
		release(2, apk);
		click(updateDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(app()).getNextStartedService();
		UpdateService service = Robolectric.buildService(UpdateService.class, download).create()
				.startCommand(0, 1).get();

		// The main screen and the installer may start in either order; the installer intent names
		// no component, so whichever intent has one is the main screen.
		Intent main = nextStarted();
		Intent installer = nextStarted();
		if (installer.getComponent() != null) {
			Intent first = main;
			main = installer;
			installer = first;
		}
		assertEquals(BuleActivity.class.getName(), main.getComponent().getClassName());
		File file = new File(app().getExternalFilesDir(null), app().getString(R.string.app_name) + ".apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer is started from outside an activity, so it needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void failedDownloadStopsWithNothingSaved() {
		// The server looks this GET up as api/app/getversion/missing.apk inside the folder, which
		// is no file, so it answers 404; the service must then stop without writing missing.apk or
		// starting an installer.
		Intent download = new Intent().putExtra("Key_App_Name", "missing")
				.putExtra("Key_Down_Url", server.versionUrl() + "missing.apk");
		UpdateService service = Robolectric.buildService(UpdateService.class, download).create()
				.startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertFalse(new File(app().getExternalFilesDir(null), "missing.apk").exists());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
