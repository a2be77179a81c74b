/*
 * Starts a local update server on a releases folder and stores its version URL in the
 * "comblebbcar" preferences. It then builds the launcher activity. It polls until either an alert
 * dialog appears or an activity is started. The started activity is built and shown; otherwise the
 * update dialog is. The visible text of that window's view tree is printed, and the window is
 * drawn into target/launch.png.
 */
package com.daldelix.blesizhou;

import static com.daldelix.blesizhou.TestSupport.app;
import static com.daldelix.blesizhou.TestSupport.bluetooth;
import static com.daldelix.blesizhou.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/**
 * Starts the app as a phone would, with Robolectric as its host: no test, run by
 * `mvn -B -q test -Dtest=Launch` (-Dreleases=FOLDER serves that release folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		String folder = System.getProperty("releases");
		File releases = folder != null ? new File(folder).getAbsoluteFile()
				: Files.createTempDirectory("releases").toFile();
		UpdateServer server = new UpdateServer(releases, 0);
		// The URL is committed before the launcher activity is built, so it is already stored when
		// that activity starts.
		app().getSharedPreferences("comblebbcar", 0).edit().putString("versionUrl", server.versionUrl()).commit();
		bluetooth(true);

		// The launcher component comes from the package manager, so the manifest, not this class,
		// decides which screen starts first.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).setup();
		// A lambda can capture only effectively final locals, so a one-element array holds the
		// started intent that the wait condition finds.
		Intent[] next = new Intent[1];
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				|| (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		View screen;
		// If no activity was started, the wait ended because of the dialog.
		if (next[0] == null) {
			System.out.println("Showing: the update dialog");
			screen = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		} else {
			Activity activity = Robolectric.buildActivity(
					Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
					.setup().get();
			System.out.println("Showing: " + activity.getClass().getSimpleName());
			screen = activity.getWindow().getDecorView();
		}
		print(screen);
		// The bitmap takes the laid-out size of the decor view, so the screen must already have
		// been measured.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
		server.stop();
	}

	private static void print(View view) {
		// INVISIBLE and GONE views are both skipped together with their children, so only text a
		// user could see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Children are visited in order, depth first, which prints the text in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
