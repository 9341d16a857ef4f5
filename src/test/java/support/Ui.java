package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import api.ApiResponse;
import app.library.parse.LibraryResponseParser;
import app.main.ApiClient;
import app.model.BookInfo2;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;
import crypto.CryptoHelper;
import eco.app.suwonlibrary.MainActivity;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import helper.LibUtils;
import stubserver.LibraryServer;

/** What the tests share: the stand-in server, the start's library sync and a login, waiting for the app's background tasks, and reading the screen. */
public final class Ui {

	/** The permissions the launcher asks for. */
	public static final String[] ASKED = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.NEARBY_WIFI_DEVICES};

	/** Starts the library web service stand-in once and puts its data back as the data file has it. */
	public static void startServer() throws Exception {
		LibraryServer.ensureStarted();
		LibraryServer.reset();
	}

	/**
	 * As the start chain's LibraryInfoTask: a device id (LibraryDbHelper's key for the stored login), the default menus and
	 * the server's libraries in the local database, the first library (MA) as the user's. Gives the libraries.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<LibraryInfo2> syncLibraries(Application app) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		LibraryDbHelper db = new LibraryDbHelper(app);
		db.initMenuIfEmpty();
		ArrayList<LibraryInfo2> libs = (ArrayList<LibraryInfo2>) ApiClient.request(app.getString(R.string.url_suwon_web)
				+ "&serviceName=MB_01_01_01_SERVICE&deviceType=" + app.getString(R.string.device_type)).getData();
		db.saveLibraries(libs);
		LibUtils.putStringPref(app, app.getString(R.string.lib_code), "MA");
		return libs;
	}

	/**
	 * The launcher started as StartTest starts it, behind the redistribution check, on a device with a signing certificate,
	 * the permissions held, the location consent given and the startup notice hidden: gives the library tab it opens.
	 */
	public static LibMainActivity libraryTab(Application app) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("30820122")};
		shadowOf(app).grantPermissions(ASKED);
		LibUtils.putStringPref(app, app.getString(R.string.suwon_location_use), "Y");
		LibUtils.putStringPref(app, "noticeVersion", "1");
		LibUtils.putStringPref(app, "hideNotice", "Y");
		MainActivity splash = launcherBehindCheck(Robolectric.buildActivity(MainActivity.class)).get();
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(LibMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	/**
	 * Sets the launcher up behind the redistribution check: its wait for the check's answer is interrupted, which it takes
	 * as no notice. Where the check answered before the launcher waited, the interrupt is still pending and the notice
	 * shows: it is closed and forgotten, and a new launcher goes.
	 */
	public static ActivityController<MainActivity> launcherBehindCheck(ActivityController<MainActivity> splash) {
		Thread.currentThread().interrupt();
		splash.setup();
		while (Thread.interrupted()) {
			ShadowDialog.getLatestDialog().dismiss();
			ShadowDialog.reset();
			Thread.currentThread().interrupt();
			splash = Robolectric.buildActivity(MainActivity.class).setup();
		}
		return splash;
	}

	/** Logs in as the login popup's LoginTask does: the server checks the id and the encrypted password (lib: the favourite library), the user is stored. Gives the server's answer. */
	public static ApiResponse logIn(Activity a, String id, String pw, String lib) throws Exception {
		CryptoHelper crypto = new CryptoHelper(a);
		crypto.init();
		ApiResponse r = LibraryResponseParser.parseLoginInfo(a.getString(R.string.url_suwon_web) + "serviceName=MB_03_01_01_SERVICE&libUserId=" + id + "&libUserPw="
				+ LibUtils.encodeUrl(crypto.encrypt(pw)) + "&encryptYn=Y&autoLoginYn=N&oneUserYn=N&favoriteLibCode=" + lib + "&deviceType=" + a.getString(R.string.device_type));
		BookInfo2 user = (BookInfo2) r.getData();
		new LibraryDbHelper(a).saveUserInfo(a, id, pw, user.getCount(), user.getCode(), user.getUserId(), "Y");
		return r;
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

	/** Waits for the app's background tasks started so far (they run one after another), then runs what they handed the main thread. */
	public static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(15, TimeUnit.SECONDS)) fail("timed out waiting");
		shadowOf(Looper.getMainLooper()).idle();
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
