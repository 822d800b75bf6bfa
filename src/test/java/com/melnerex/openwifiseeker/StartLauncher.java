/*
 * Starts the app, turns the device and lets the main looper run for three seconds. It then renders
 * the window into a bitmap of display size and prints the window's visible texts. Drawing happens
 * twice: any work the first pass posts runs on the looper before the image is erased and drawn
 * again, so the saved PNG shows the state after that work.
 */
package com.melnerex.openwifiseeker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnerex.openwifiseeker.view.TestCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start (README): runs WiFiAR under Robolectric as Android does, on TestDevice, lets the main
 * looper run, prints the texts on screen and writes target/wifiar-start.png. Run only on request:
 * mvn -B test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class StartLauncher {

	@Test
	public void start() throws IOException {
		TestDevice.set(null);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		System.out.println("WiFiAR started; permissions granted as asked");
		// Sends a rotation vector to every registered sensor listener.
		TestDevice.turn(0.701f, -0.0923f, -0.0923f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View main = activity.findViewById(R.id.main_fragment);
		if (activity.getViewNavigator().getSelected() == com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo.CAMERA_VIEW) {
			// When the camera view is selected, TestCamera puts a preview into the main fragment's
			// view before drawing.
			TestCamera.showPreview(main);
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Bitmap window = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		TestDevice.draw(activity, new Canvas(window));
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing to transparent keeps the second pass from drawing over the first.
		window.eraseColor(0);
		TestDevice.draw(activity, new Canvas(window));

		System.out.println("Texts on screen (" + activity.getTitle() + "):");
		printTexts(activity.getWindow().getDecorView());
		File png = new File("target/wifiar-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			window.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not shown is skipped, along with all the views below it.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines become spaces, so each text prints on one line.
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
