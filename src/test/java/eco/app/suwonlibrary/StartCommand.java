package eco.app.suwonlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import support.Ui;

/**
 * README's start command (not part of the test suite; Surefire's default names leave it out):
 * mvn -q test -Dtest=StartCommand [-Dstart.png=target/start.png]
 * Launches the launcher activity against the stand-in server, lets the startup chain run until it waits for the
 * user or opens another screen, and prints the activity reached, its texts and the showing dialog's texts, and
 * saves a PNG of the screen with the dialog on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {

	@Test
	public void start() throws Exception {
		Ui.startServer();
		Application app = RuntimeEnvironment.getApplication();
		// an installed app has a signing certificate, which the launcher's redistribution check hashes
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("30820122")};
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity launcher = screen;
		Ui.waitUntil(() -> Ui.alert() != null || launcher.isFinishing() || shadowOf(launcher).peekNextStartedActivity() != null);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}

		View decor = screen.getWindow().getDecorView();
		System.out.println("Activity: " + screen.getClass().getName() + "\n" + Ui.text(decor));
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		decor.draw(canvas);
		Dialog dialog = Ui.alert();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("Dialog:\n" + Ui.text(window));
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		String file = System.getProperty("start.png", "target/start.png");
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);
	}
}
