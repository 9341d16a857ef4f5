/*
 * Drives the launcher MainActivity through its startup chain against the server that
 * Ui.startServer starts, with one test per branch: the redistribution and rooted-device notices,
 * the permission notice, the update check, auto-login, the library sync, location consent, the
 * startup notice and the final route. setUp gives the installed package a signing certificate and
 * builds a fresh controller. Most tests then pass the redistribution check through
 * startBehindCheck and preset permissions, preferences or a stored account. They press each
 * dialog's buttons in the order the chain shows them and assert the dialog text or the next
 * started intent. withData swaps the server's data for a single test.
 */
package eco.app.suwonlibrary;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.webkit.WebView;

import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.setting.SettingsLoginActivity;
import helper.LibUtils;
import support.Ui;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's startup chain against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The permission set the launcher requests, shared with Ui so grants and the asserted request
	 * match. The result arrays the tests pass are matched to it by position.
	 */
	private static final String[] ASKED = Ui.ASKED;
	private Application app;
	/**
	 * The package manager's own package info for this app, edited in place so that the signatures
	 * and versionName set by tests reach the launcher.
	 */
	private PackageInfo installed;
	/**
	 * Reassigned by startBehindCheck and by tests that start a second launcher. storedAccount
	 * reads it, so it must hold the controller the test will start.
	 */
	private ActivityController<MainActivity> splash;

	@Before
	public void setUp() throws Exception {
		// Started before any activity is built, because the startup chain sends its requests to
		// this server as soon as the launcher runs.
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		installed.signatures = new Signature[] {new Signature("30820122")}; // a signing certificate, as a device has
		// Only built, not created: each test chooses between setup(), where the redistribution
		// check answers, and startBehindCheck, where it does not.
		splash = Robolectric.buildActivity(MainActivity.class);
	}

	/**
	 * Starts the launcher behind the redistribution check: the launcher's wait for the check's answer is interrupted,
	 * which it takes as no notice, so the steps after the check run as written.
	 */
	private MainActivity startBehindCheck() {
		// Keeping the returned controller in splash means later helpers reach the same activity
		// that ran the chain.
		splash = Ui.launcherBehindCheck(splash);
		return splash.get();
	}

	/** Permissions held already, so startup goes past the permission notice (its own test is s3). */
	private void permissionsHeld() {
		// With every permission in ASKED already granted, the chain skips the permission notice
		// and goes straight on to the update check.
		shadowOf(app).grantPermissions(ASKED);
	}

	/**
	 * Reads by raw key. The int overload below writes under the resource string, so
	 * R.string.lib_code set there is read back here as "lib_code".
	 */
	private String pref(String key) {
		return LibUtils.getPrefString(app, key);
	}

	private void pref(int key, String value) {
		LibUtils.putStringPref(app, app.getString(key), value);
	}

	/** The next screen the activity started (waits for it). */
	private Intent started(Activity a) {
		// The launcher starts its next screen only after asynchronous steps, so this waits. Peek
		// does not consume the intent, so the get below returns that same intent.
		Ui.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The notice screen the activity started for its result (waits for it). */
	private ShadowActivity.IntentForResult noticeStarted(Activity a) {
		Ui.waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		// A for-result start is also queued as an ordinary started activity. Consuming it here
		// keeps a later started(a) from returning the notice instead of the screen that follows
		// it.
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private String locationConsent() {
		// Ui.alertText joins the title, the message, then the negative and the positive button
		// labels, each ending in a newline. The update dialog's BUTTON_NEGATIVE label comes before
		// its positive one in the same way.
		return "알림\n" + app.getString(R.string.msg_use_location) + "\n허용안함\n승인\n";
	}

	@Test
	public void redistributionNoticeStopsStartup() {
		// Plain setup() lets the redistribution check get its answer, and with this certificate
		// that answer is the notice.
		MainActivity a = splash.setup().get();
		assertEquals("알림\n공식 배포처가 아닌 곳에서 재배포한 앱입니다. 공식 앱을 설치해 주세요.\n확인\n", Ui.alertText());
		Ui.press(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// nothing behind the check started: no permission notice, no spinner, no libraries, no next screen
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// An empty library list shows that the library sync never ran.
		assertTrue(new LibraryDbHelper(app).getLibraryList(2).isEmpty());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void rootedDeviceBlocked() {
		// Build tags containing test-keys are what the launcher treats as a rooted device, so it
		// shows that notice and stops.
		ShadowBuild.setTags("test-keys");
		MainActivity a = startBehindCheck();
		assertEquals("알림\n루팅 기기는 이용할수 없습니다.\n확인\n", Ui.alertText());
		Ui.press(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void permissionNoticeThenRequest() {
		MainActivity a = startBehindCheck();
		assertTrue(Ui.alertText().startsWith("권한 사용 알림\n"));
		Ui.press(BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(ASKED, asked.requestedPermissions);
		// 0 is PERMISSION_GRANTED for each of the four entries. After all are granted, the update
		// check and sync run and the location consent is reached.
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0, 0, 0});
		assertEquals(locationConsent(), Ui.alertText()); // granted: the update check and the library sync ran
	}

	@Test
	public void phoneStateRequiredOthersOptional() {
		MainActivity a = startBehindCheck();
		Ui.press(BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		// -1 is PERMISSION_DENIED. Denying only the third entry is enough to show the
		// required-permission notice and end startup.
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0, -1, 0});
		assertEquals("알림\n전화걸기 및 계정 권한은 필수 권한입니다. 해당 권한을 허용 해 주셔야 앱 이용이 가능합니다.\n확인\n", Ui.alertText());
		Ui.press(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// A finished activity cannot be restarted, so a fresh controller runs the chain again.
		// This time the third entry is granted and the others denied (215), and startup still goes
		// on.
		splash = Robolectric.buildActivity(MainActivity.class);
		MainActivity b = startBehindCheck();
		Ui.press(BUTTON_POSITIVE);
		asked = shadowOf(b).getLastRequestedPermission();
		b.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1, 0, -1});
		assertEquals(locationConsent(), Ui.alertText());
	}

	@Test
	public void updateCheckOpensStorePage() {
		permissionsHeld();
		installed.versionName = "0.9.0"; // the server's latest is 1.0.0
		MainActivity a = startBehindCheck();
		assertEquals("업데이트 알림\n최신버젼의 앱이 존재합니다.\n마켓으로 이동하시겠습니까?\n취소\n확인\n", Ui.alertText());
		Ui.press(BUTTON_POSITIVE);
		// The positive button opens the store page for this package and finishes the launcher, so
		// nothing after the update check runs.
		assertEquals("market://details?id=eco.app.suwonlibrary", started(a).getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void declinedUpdateGoesOn() {
		permissionsHeld();
		installed.versionName = "0.9.0";
		startBehindCheck();
		Ui.press(BUTTON_NEGATIVE);
		assertEquals(locationConsent(), Ui.alertText());
		// Declining the update does not stop the chain: the sync still stores all five libraries
		// from the server's data.
		assertEquals(5, new LibraryDbHelper(app).getLibraryList(2).size());
	}

	/** The account as the app's login stores it (SettingsLoginActivity), with auto-login on. */
	private void storedAccount(String id, String password, String ebookId, String userNo) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a4b70"); // the device's id keys the store
		// saveUserInfo needs an activity, so this uses the not yet started one from setUp.
		// storedAccount must therefore be called before startBehindCheck.
		new LibraryDbHelper(app).saveUserInfo(splash.get(), id, password, ebookId, "ebpw", userNo, "Y");
		pref(R.string.auto_login, "Y");
		pref(R.string.one_login_yn, "N");
	}

	@Test
	public void autoLogin() {
		permissionsHeld();
		storedAccount("reader1", "pass1234", "ebook1", "U0001");
		startBehindCheck();
		assertEquals(locationConsent(), Ui.alertText());
		// These preferences come from the server's login answer, not from the stored account. For
		// example, the record key R0001 fills both family_user_reckey and rec_key.
		assertEquals("ebook1", pref("family_user_id"));
		assertEquals("U0001", pref("family_user_no"));
		assertEquals("R0001", pref("family_user_reckey"));
		assertEquals("R0001", pref("rec_key"));
		assertEquals("reader1", new LibraryDbHelper(app).getLibId());
	}

	@Test
	public void refusedAutoLoginClearsTheAccount() {
		permissionsHeld();
		storedAccount("reader1", "changed0", "ebook1", "U0001"); // the password was changed on the site since
		startBehindCheck();
		assertEquals("알림\n자동로그인 인증에 실패했습니다. 회원정보가 변경되었는지 다시 확인 해 주세요.\n확인\n", Ui.alertText());
		Ui.press(BUTTON_POSITIVE);
		assertEquals(locationConsent(), Ui.alertText());
		// A refused auto-login deletes the stored library id and blanks family_user_no. The chain
		// then continues to the location consent rather than stopping.
		assertNull(new LibraryDbHelper(app).getLibId());
		assertEquals("", pref("family_user_no"));
	}

	@Test
	public void backOnTheAutoLoginSpinnerGoesOn() {
		permissionsHeld();
		installed.versionName = "0.9.0"; // declining the update starts the auto-login at once
		storedAccount("reader1", "pass1234", "ebook1", "U0001");
		startBehindCheck();
		Ui.press(BUTTON_NEGATIVE);
		android.app.Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof android.app.ProgressDialog && spinner.isShowing());
		// cancel() is what the back key does to a cancellable dialog. The chain must then continue
		// on to consent and the sync instead of hanging.
		spinner.cancel(); // the back key
		assertEquals(locationConsent(), Ui.alertText());
		assertEquals(5, new LibraryDbHelper(app).getLibraryList(2).size());
	}

	@Test
	public void librarySyncWithDefaultMenus() {
		permissionsHeld();
		startBehindCheck();
		assertEquals(locationConsent(), Ui.alertText());
		LibraryDbHelper db = new LibraryDbHelper(app);
		assertEquals(5, db.getLibraryList(2).size());
		assertEquals("중앙도서관", db.getLibraryList(2).get(0).getLibName());
		assertEquals("도서관 공지사항", db.getMenuList("1", "Y").get(0).getContentDescription());
		// With no library code stored, the first library of the synced list becomes both lib_code
		// and lib_manage_code.
		assertEquals("MA", pref("lib_code"));
		assertEquals("MA", pref("lib_manage_code"));
	}

	@Test
	public void storedFavouriteKeptItsManageCodeSynced() {
		permissionsHeld();
		// A favourite already stored as MC is kept. Its stale manage code OLD is replaced by MC
		// from the synced data, as the asserts below show.
		pref(R.string.lib_code, "MC");
		pref(R.string.lib_manage_code, "OLD");
		startBehindCheck();
		assertEquals(locationConsent(), Ui.alertText());
		assertEquals("MC", pref("lib_code"));
		assertEquals("MC", pref("lib_manage_code"));
	}

	/** Runs the steps against the stand-in's data with its first match of regex replaced, then puts the data back. */
	private void withData(String regex, String replacement, Runnable steps) throws Exception {
		String data = System.getProperty("stubserver.data");
		Path changed = Files.createTempFile("changed", ".json");
		// replaceFirst changes only the first match of the regex, so callers escape regex
		// characters such as the bracket.
		Files.write(changed, Files.readString(Path.of(data)).replaceFirst(regex, replacement).getBytes("UTF-8"));
		System.setProperty("stubserver.data", changed.toString());
		// The finally block restores the property and restarts the server, even when an assertion
		// in the steps fails, so later steps and tests see the original data.
		try {
			Ui.startServer();
			steps.run();
		} finally {
			System.setProperty("stubserver.data", data);
			Ui.startServer();
		}
	}

	@Test
	public void noLibraryNotice() throws Exception {
		// The original array is kept under another key and an empty one is inserted, so the file
		// stays valid JSON while no library is listed.
		withData("\"libraries\": \\[", "\"libraries\": [], \"formerLibraries\": [", () -> { // no library listed
			permissionsHeld();
			startBehindCheck();
			assertEquals("알림\n" + app.getString(R.string.msg_no_lib) + "\n확인\n", Ui.alertText());
		});
		// Pressed after withData has restored the data. The notice is already on screen, so the
		// press only resumes the chain.
		Ui.press(BUTTON_POSITIVE);
		assertEquals(locationConsent(), Ui.alertText());
	}

	@Test
	public void locationConsentAskedOnce() {
		permissionsHeld();
		MainActivity a = startBehindCheck();
		assertEquals(locationConsent(), Ui.alertText());
		Ui.press(BUTTON_NEGATIVE);
		// The refusal is stored as N, and the chain moves on to the notice screen. On the second
		// launch (348) the stored answer is read and no dialog appears.
		assertEquals("N", pref("suwon_location_use"));
		assertEquals(NoticeActivity.class.getName(), started(a).getComponent().getClassName());

		splash = Robolectric.buildActivity(MainActivity.class);
		MainActivity b = startBehindCheck();
		assertEquals(NoticeActivity.class.getName(), started(b).getComponent().getClassName()); // not asked again
		assertNull(Ui.alert());
	}

	@Test
	public void startupNoticeAndDontShowAgain() {
		permissionsHeld();
		// A stored Y makes the chain skip the location consent and reach the startup notice.
		pref(R.string.suwon_location_use, "Y");
		MainActivity a = startBehindCheck();
		ShadowActivity.IntentForResult forResult = noticeStarted(a);
		assertEquals(9, forResult.requestCode);
		// Before showing the notice, the launcher records the server's notice version 1 and resets
		// hideNotice to N.
		assertEquals("1", pref("noticeVersion"));
		assertEquals("N", pref("hideNotice"));

		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, forResult.intent).setup().get();
		WebView page = notice.findViewById(R.id.webNotice);
		assertEquals("https://mobile.library.example:8443/LibraryWebService/page/startup", shadowOf(page).getLastLoadedUrl());
		// Ticking the hide box and then closing returns a result. Fed back to the launcher, it
		// stores hideNotice Y and routes to the library tab.
		notice.findViewById(R.id.checkHideNotice).performClick();
		notice.findViewById(R.id.btnClose).performClick();
		assertTrue(notice.isFinishing());
		shadowOf(a).receiveResult(forResult.intent, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
		assertEquals("Y", pref("hideNotice"));
		assertEquals(LibMainActivity.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void newNoticeVersionShownThoughHidden() {
		permissionsHeld();
		pref(R.string.suwon_location_use, "Y");
		// A stored version 0 is older than the server's 1, so the notice shows despite hideNotice
		// Y, and both preferences are reset.
		LibUtils.putStringPref(app, "noticeVersion", "0");
		LibUtils.putStringPref(app, "hideNotice", "Y");
		MainActivity a = startBehindCheck();
		assertEquals(NoticeActivity.class.getName(), started(a).getComponent().getClassName());
		assertEquals("1", pref("noticeVersion"));
		assertEquals("N", pref("hideNotice"));
	}

	@Test
	public void failedNoticeRequestGoesToTheLibraryTab() throws Exception {
		permissionsHeld();
		pref(R.string.suwon_location_use, "Y");
		// Renaming the key removes the startup page from the server's data, so the notice request
		// fails and the chain routes on without it.
		withData("\"startup\":", "\"withdrawn\":", () -> { // no startup notice page on the server
			MainActivity a = startBehindCheck();
			assertEquals(LibMainActivity.class.getName(), started(a).getComponent().getClassName());
		});
	}

	@Test
	public void secondUpdateCheckAfterTheNotice() {
		permissionsHeld();
		pref(R.string.suwon_location_use, "Y");
		installed.versionName = "0.9.0";
		MainActivity a = startBehindCheck();
		Ui.press(BUTTON_NEGATIVE); // not now, at the first update check
		Intent notice = noticeStarted(a).intent;
		// A result of check=false, meaning the box was left unticked. Since the version is still
		// 0.9.0, the launcher asks about the update a second time.
		shadowOf(a).receiveResult(notice, Activity.RESULT_OK, new Intent().putExtra("check", false));
		assertEquals("알림\n최신 업데이트 버전이 존재합니다. 업데이트 받으시겠습니까?\n취소\n업데이트\n", Ui.alertText());
		Ui.press(BUTTON_POSITIVE);
		assertEquals("market://details?id=eco.app.suwonlibrary", started(a).getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void declinedSecondUpdateGoesToTheLibraryTab() {
		permissionsHeld();
		pref(R.string.suwon_location_use, "Y");
		installed.versionName = "0.9.0";
		MainActivity a = startBehindCheck();
		Ui.press(BUTTON_NEGATIVE);
		Intent notice = noticeStarted(a).intent;
		shadowOf(a).receiveResult(notice, Activity.RESULT_OK, new Intent().putExtra("check", false));
		Ui.press(BUTTON_NEGATIVE); // not now, again
		assertEquals(LibMainActivity.class.getName(), started(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void routeToLibraryTab() {
		permissionsHeld();
		pref(R.string.suwon_location_use, "Y");
		// The stored version matches the server's and the notice is hidden, so the chain routes
		// straight to the library tab with menuNum 0.
		LibUtils.putStringPref(app, "noticeVersion", "1");
		LibUtils.putStringPref(app, "hideNotice", "Y");
		MainActivity a = startBehindCheck();
		Intent next = started(a);
		assertEquals(LibMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("menuNum", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void expiredPrivacyAccountRoutedToSettings() {
		permissionsHeld();
		pref(R.string.suwon_location_use, "Y");
		LibUtils.putStringPref(app, "noticeVersion", "1");
		LibUtils.putStringPref(app, "hideNotice", "Y");
		// The server's data marks this account's privacy period as expired. The launcher clears
		// the account and routes to settings login with menuNum 4.
		storedAccount("reader4", "old11111", "ebook4", "U0004");
		MainActivity a = startBehindCheck();
		assertEquals("알림\n개인정보 보유기간이 지났습니다. 본인 인증 후 이용하세요.\n확인\n", Ui.alertText());
		Ui.press(BUTTON_POSITIVE);
		Intent next = started(a);
		assertEquals(SettingsLoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, next.getIntExtra("menuNum", -1));
		assertNull(new LibraryDbHelper(app).getLibId());
	}
}
