package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubserver.LibraryServer;

/** What the tests share: the stand-in server, waiting for the app's background tasks, and reading the screen. */
public final class Ui {

	/** Starts the library web service stand-in once and puts its data back as the data file has it. */
	public static void startServer() throws Exception {
		LibraryServer.ensureStarted();
		LibraryServer.reset();
	}

	/** Runs the main looper until the condition holds (the app's tasks work on other threads), or fails after 15 s. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The alert dialog shown last and still showing (progress dialogs left out), or null. */
	public static Dialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && !(d instanceof android.app.ProgressDialog)
					&& (d instanceof android.app.AlertDialog || d instanceof androidx.appcompat.app.AlertDialog)) {
				return d;
			}
		}
		return null;
	}

	/** Waits for an alert and gives its title and message. */
	public static String alertText() {
		waitUntil(() -> alert() != null);
		return text(alert().getWindow().getDecorView());
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the showing alert. */
	public static void press(int which) {
		waitUntil(() -> alert() != null);
		Dialog d = alert();
		View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((androidx.appcompat.app.AlertDialog) d).getButton(which);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts under a view, one per line. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}
}
