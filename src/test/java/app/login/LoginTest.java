/*
 * Robolectric tests for the app's login screens against the test server, with PostingWebView
 * shadowing web views so that POSTed forms can be read back. Static helpers build the settings tab
 * as the tab bar starts it or open its login popup. They then type an id and password, pick a
 * favourite library from the popup list and press login. Each test reads the resulting alert,
 * presses one of its buttons and checks LibraryDbHelper, the preferences or the next started
 * intent. Library members are chosen with btnLibUser and integrated members with btnSuwonUser.
 * cancelThenLoginAgain holds AsyncTask work so that the identity check can be cancelled before it
 * answers.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.setting.SettingsLoginActivity;
import eco.app.suwonlibrary.activity.setting.SettingsMainActivity;
import helper.LibUtils;
import support.PostingWebView;
import support.Ui;

import java.util.ArrayDeque;

/** The login popup, the settings tab's login screen, the settings login page, the identity-check web login, the ID change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class LoginTest {
	private static final String MULTI_ID_NOTICE = "통합회원으로 전환하면"; // reader5's multiIdMessage: the server answers "A" with it
	private Application app;

	@Before
	public void setUp() throws Exception {
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		Ui.syncLibraries(app); // MA..ME: picker rows 1..5
	}

	/** The settings tab as tabBtnClick starts it. */
	static SettingsLoginActivity settingsTab() {
		// isMainWindow and menuNum 4 are the extras the tab bar passes, so the activity lays
		// itself out as the settings tab.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsLoginActivity.class).putExtra("isMainWindow", true).putExtra("menuNum", 4);
		return Robolectric.buildActivity(SettingsLoginActivity.class, i).setup().get();
	}

	/** The login popup as the title bar's card-or-login button opens it. */
	static View loginPopup(FragmentActivity a) {
		// While logged out, the title bar's popup button opens the login popup rather than the
		// card.
		a.findViewById(R.id.imagePopup).performClick();
		return shown(a, "LibLoginPopupDialog").getView();
	}

	/** Types the id and password, picks the favourite library (row 1 = first library; none when 0) and presses login. */
	static void login(View screen, String id, String pw, int libraryRow) {
		((EditText) screen.findViewById(R.id.editUserId)).setText(id);
		((EditText) screen.findViewById(R.id.editUserPw)).setText(pw);
		// Row 0 skips the picker, so the library-missing check can be reached.
		if (libraryRow > 0) {
			screen.findViewById(R.id.btnMyFavoriteLib).performClick();
			((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, libraryRow, libraryRow);
		}
		screen.findViewById(R.id.btnLogin).performClick();
	}

	/** Waits for the fragment with this tag and gives it. */
	public static Fragment shown(FragmentActivity a, String tag) {
		Ui.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
		// The lookup is repeated because the wait returns no value, only the condition having
		// held.
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The settings page's login screen (LoginFragment), opened from its menu. */
	private View settingsLoginPage() {
		SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
		settings.findViewById(R.id.imageSettingsLogin).performClick();
		// The login screen is a fragment with the tag "로그인" inside SettingsMainActivity.
		return shown(settings, "로그인").getView();
	}

	/** Presses login and cancels the check with Back before the server answers, then presses login again: gives that answer. */
	private static String cancelThenLoginAgain(View screen) {
		ArrayDeque<Runnable> held = new ArrayDeque<>();
		// From here on, AsyncTask bodies are queued in held and none of them runs on its own.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		login(screen, "reader1", "pass1234", 2);
		// The first queued task is the library list fetch. Only it is run, so the identity check
		// stays queued and never answers.
		held.poll().run(); // the library list; the check is held
		shadowOf(Looper.getMainLooper()).idle();
		// Back on the progress dialog cancels the check, leaving the screen ready for a second
		// press.
		ShadowDialog.getLatestDialog().onBackPressed(); // "인증 중입니다."
		// The normal executor is back, so the second press runs its tasks and produces an alert.
		ShadowPausedAsyncTask.reset();
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.btnLogin).performClick();
		return Ui.alertText();
	}

	private String pref(int key) {
		return LibUtils.getPrefString(app, app.getString(key));
	}

	private static String browsed(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Fails on anything other than a view intent. getNextStartedActivity also takes the intent
		// off the queue, so each call reads the next one.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void loginPopupLogsInAndOpensTheCard() {
		FragmentActivity tab = settingsTab();
		login(loginPopup(tab), "reader1", "pass1234", 2);
		assertTrue(Ui.alertText().contains("로그인 되었습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		shown(tab, "cardPopup");
		LibraryDbHelper db = new LibraryDbHelper(app);
		assertEquals("reader1", db.getLibId());
		assertEquals("U0001", db.getLibUserNo());
		assertEquals("MB", pref(R.string.lib_code));
		assertEquals("MB", pref(R.string.lib_manage_code));
		// A library-member login stores N for the one-login flag.
		assertEquals("N", pref(R.string.one_login_yn));
		assertEquals("로그아웃", ((TextView) tab.findViewById(R.id.btnMainSetting)).getText().toString());
	}

	/** A library member with a second id ("A"): 다음에 keeps the login, takes the first of the server's favourite libraries and opens the card. */
	@Test
	public void multiIdMemberKeepsTheLibraryLoginForNow() {
		FragmentActivity tab = settingsTab();
		View popup = loginPopup(tab);
		popup.findViewById(R.id.btnLibUser).performClick();
		// MB is picked, yet the stored library comes out as MC because the server's favourite list
		// takes its place.
		login(popup, "reader5", "twin5555", 2);
		String alert = Ui.alertText();
		assertTrue(alert.contains(MULTI_ID_NOTICE) && alert.contains("전환하기") && alert.contains("다음에"));
		// The negative button is the later-choice that keeps the library login.
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		shown(tab, "cardPopup");
		assertEquals("reader5", new LibraryDbHelper(app).getLibId());
		assertEquals("MC", pref(R.string.lib_code)); // reader5's favourite comes before the picked MB
		assertEquals("N", pref(R.string.one_login_yn));
	}

	@Test
	public void loginNeedsIdPasswordAndLibrary() {
		View popup = loginPopup(settingsTab());
		// Checks run in order: id, then password, then library. Each alert is dismissed so that
		// the next attempt can show its own.
		login(popup, "", "", 0);
		assertTrue(Ui.alertText().contains("아이디를 입력하세요."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		login(popup, "reader1", "", 0);
		assertTrue(Ui.alertText().contains("패스워드를 입력하세요."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		login(popup, "reader1", "pass1234", 0);
		assertTrue(Ui.alertText().contains("자주가는 도서관을 선택하세요."));
	}

	@Test
	public void wrongPasswordOffersTheServersPage() {
		FragmentActivity tab = settingsTab();
		login(loginPopup(tab), "reader1", "wrong", 1);
		assertTrue(Ui.alertText().contains("비밀번호가 일치하지 않습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// On a wrong password, the positive button opens the find-password page the server names.
		assertEquals("https://www.library.example/member/findPassword", browsed(tab));
		// Nothing is stored for a failed login.
		assertNull(new LibraryDbHelper(app).getCertifyYn());
	}

	@Test
	public void popupLogsInAgainAfterCancellingTheCheck() {
		assertTrue(cancelThenLoginAgain(loginPopup(settingsTab())).contains("로그인 되었습니다."));
	}

	@Test
	public void findAndSignUpLinksFollowTheMemberType() {
		FragmentActivity tab = settingsTab();
		View popup = loginPopup(tab);
		popup.findViewById(R.id.btnFindId).performClick();
		assertEquals(app.getString(R.string.url_suwon_find_id_lib), browsed(tab));
		// After switching to the integrated-member tab, the find-password link changes to that
		// tab's page.
		popup.findViewById(R.id.btnSuwonUser).performClick();
		popup.findViewById(R.id.btnFindPw).performClick();
		assertEquals(app.getString(R.string.url_suwon_find_pw), browsed(tab));
		popup.findViewById(R.id.btnSignOneUser).performClick();
		assertEquals(app.getString(R.string.url_suwon_sign_one_user), browsed(tab));
	}

	@Test
	public void settingsTabLogsInThenOut() {
		SettingsLoginActivity tab = settingsTab();
		// The tab's decor view holds the same ids as the popup, so the same login helper drives
		// it.
		login(tab.getWindow().getDecorView(), "reader1", "pass1234", 2);
		assertTrue(Ui.alertText().contains("인증 되었습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LibMainActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		assertEquals("MB", pref(R.string.lib_code));

		SettingsLoginActivity again = settingsTab();
		assertEquals("reader1", ((EditText) again.findViewById(R.id.editUserId)).getText().toString());
		// The ID change button stays hidden because this member's id is not the user number.
		assertEquals(View.GONE, again.findViewById(R.id.btnReplaceId).getVisibility());
		// With a member stored, the login button acts as logout and asks for confirmation.
		again.findViewById(R.id.btnLogin).performClick();
		assertTrue(Ui.alertText().contains("로그아웃 하시겠습니까?"));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Ui.alertText().contains("로그아웃되었습니다."));
		assertNull(new LibraryDbHelper(app).getCertifyYn());
		assertEquals("", pref(R.string.family_user_no));
	}

	@Test
	public void settingsTabLogsInAgainAfterCancellingTheCheck() {
		assertTrue(cancelThenLoginAgain(settingsTab().getWindow().getDecorView()).contains("인증 되었습니다."));
	}

	/** A library member with a second id ("A"): 전환하기 drops the login and opens the integrated login page. */
	@Test
	public void multiIdMemberSwitchesToTheIntegratedLogin() {
		SettingsLoginActivity tab = settingsTab();
		tab.findViewById(R.id.btnLibUser).performClick();
		login(tab.getWindow().getDecorView(), "reader5", "twin5555", 1);
		assertTrue(Ui.alertText().contains(MULTI_ID_NOTICE));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// Switching drops the library login and opens the integrated login page in a browser,
		// checked by path alone.
		assertEquals("/sk/member/login.asp", Uri.parse(browsed(tab)).getPath());
		assertNull(new LibraryDbHelper(app).getCertifyYn());
	}

	@Test
	public void settingsLoginPageLogsInAndOut() {
		View page = settingsLoginPage();
		page.findViewById(R.id.btnLibUser).performClick();
		// Row 3 is MC, which becomes both the library code and the manage code.
		login(page, "reader1", "pass1234", 3);
		assertTrue(Ui.alertText().contains("인증 되었습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("MC", pref(R.string.lib_code));
		assertEquals("MC", pref(R.string.lib_manage_code));
		assertEquals("U0001", new LibraryDbHelper(app).getLibUserNo());
		page.findViewById(R.id.btnLogin).performClick();
		assertTrue(Ui.alertText().contains("로그아웃 하시겠습니까?"));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Ui.alertText().contains("로그아웃되었습니다."));
		assertNull(new LibraryDbHelper(app).getCertifyYn());
	}

	/** An integrated member is stored as the popup and the settings tab store one, and toggling auto-login keeps the member type. */
	@Test
	public void integratedMemberIsStoredAsTheOtherLoginsStoreIt() {
		View page = settingsLoginPage(); // the integrated-member tab is the default here
		login(page, "ebook1", "pass1234", 1);
		assertTrue(Ui.alertText().contains("인증 되었습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		LibraryDbHelper db = new LibraryDbHelper(app);
		// The library id and the integrated id are stored side by side for one member.
		assertEquals("reader1", db.getLibId());
		assertEquals("ebook1", db.getEbookUserId());
		assertEquals("Y", pref(R.string.one_login_yn));
		// Auto-login flips to N while the one-login flag keeps its Y.
		page.findViewById(R.id.imageAutoLogin).performClick();
		assertEquals("N", pref(R.string.auto_login));
		assertEquals("Y", pref(R.string.one_login_yn));
		// A fresh login page fills in the integrated id, not the library id.
		assertEquals("ebook1", ((EditText) settingsLoginPage().findViewById(R.id.editUserId)).getText().toString());
	}

	/** "A" on the integrated-member tab: the server's notice after the login is stored with the first of its favourite libraries. */
	@Test
	public void multiIdMemberLogsInWithTheServersNotice() {
		View page = settingsLoginPage();
		page.findViewById(R.id.btnSuwonUser).performClick();
		// MA is picked but is not the stored library; the server's favourite takes its place.
		login(page, "ebook5", "twin5555", 1);
		assertTrue(Ui.alertText().contains(MULTI_ID_NOTICE));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("reader5", new LibraryDbHelper(app).getLibId());
		assertEquals("MC", pref(R.string.lib_code)); // not the picked MA
		assertEquals("Y", pref(R.string.one_login_yn));
	}

	@Test
	public void wrongPasswordOffersTheRegularMemberPage() {
		View page = settingsLoginPage();
		login(page, "reader1", "wrong", 1);
		assertTrue(Ui.alertText().contains("비밀번호가 일치하지 않습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// On a wrong password, this page's positive button opens the regular-member page rather
		// than the find-password page.
		assertEquals("https://www.library.example/sk/member/onlineRegularMember.asp", browsed((Activity) page.getContext()));
	}

	@Test
	public void expiredPrivacyConsentPostsTheIdentityCheckForm() {
		FragmentActivity tab = settingsTab();
		login(loginPopup(tab), "reader4", "old11111", 4);
		assertTrue(Ui.alertText().contains("개인정보 보유기간이 지났습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// The identity check opens in the fragment tagged with an empty string, and its web view
		// is read through the shadow.
		PostingWebView web = Shadow.extract(shown(tab, "").getView().findViewById(R.id.libWebView));
		assertEquals(app.getString(R.string.url_my_inf_auth), web.postedUrl);
		// The POST body holds the typed id and password, the library picked in row 4 (MD), an
		// empty return URL and the app code.
		assertEquals("id=reader4&passwd=old11111&url=MD&ret_url=&apl_code=app", web.postedBody);
		// Nothing is stored until the identity check is done on the web.
		assertNull(new LibraryDbHelper(app).getCertifyYn());
	}

	@Test
	public void idChangeForAUserWhoseIdIsTheUserNumber() {
		SettingsLoginActivity tab = settingsTab();
		new LibraryDbHelper(app).saveUserInfo(tab, "U0005", "card5555", "ebook5", "ebpw5", "U0005", "Y"); // as the login stores it
		// The tab is rebuilt so that it reads the member just stored, which shows the ID change
		// button.
		tab = settingsTab();
		tab.findViewById(R.id.btnReplaceId).performClick();
		PostingWebView web = Shadow.extract(shown(tab, "아이디 변경").getView().findViewById(R.id.webIdReplace));
		assertEquals("https://www.library.example/sk/member/idReplace.asp", web.postedUrl);
		// The ID change form posts the stored id and password.
		assertEquals("id=U0005&passwd=card5555", web.postedBody);
	}
}
