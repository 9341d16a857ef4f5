/*
 * Robolectric tests that open each menu key of LibraryMenu.openMenu on the library tab and check
 * where it leads. Each test starts the tab through LibTabBase's helpers, optionally logs in, calls
 * menu with one key and checks the result. A result is one of: a fragment pushed into R.id.details
 * under its back-stack name, an ACTION_VIEW intent, a HomePageWebView intent with URL and title, a
 * dialog, or a URL loaded in the web view. The private helpers read each kind of result. For
 * logged-in menus the expected URLs are rebuilt with enc from reader1's values.
 */
package app.library.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.libinfo.LibraryInfoFragment;
import app.libinfo.NoticeListFragment;
import app.libinfo.ServiceInfoFragment;
import app.login.LibCardFragment;
import app.login.LoginPopupFragment;
import app.login2.SettingsFragment;
import app.main.LibTabBase;
import app.state.AppState;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.common.web.HomePageWebView;
import helper.LibUtils;
import kr.co.obrinex.common.nfc.NfcActivity;
import support.Ui;

/** Each menu key LibraryMenu.openMenu handles, opened on the library tab as a tapped grid cell opens it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest extends LibTabBase {
	/**
	 * SITE is the base of the library site pages. RESERVE is the reservation login that signedIn
	 * and a returnUrl are appended to.
	 */
	private static final String SITE = "https://www.library.example/", RESERVE = "https://reserve.library.example/login/appLogin.do?login=Y";

	private void loggedIn() throws Exception {
		// start must come before login, which acts on the started tab.
		start();
		login("reader1", "pass1234");
	}

	/** What the site pages get after the address: the user's encrypted id and rec key. */
	private String signedIn() throws Exception {
		// enc is applied to each value here, so tests compare against the same encrypted form the
		// menu builds.
		return "&userId=" + enc("ebook1") + "&password=" + enc("R0001");
	}

	/** The fragment shown in R.id.details, pushed under the given name. */
	private Fragment details(String name) {
		// Only back-stack entry 0 is checked, so this fits a test that pushed just one fragment.
		assertEquals(name, act.getSupportFragmentManager().getBackStackEntryAt(0).getName());
		return shown(null);
	}

	private Intent browser(String url) {
		// The intent is checked for ACTION_VIEW and the exact address, then returned so callers
		// can check its flags or package.
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
		return i;
	}

	private void page(String url, String title) {
		Intent i = started();
		assertEquals(HomePageWebView.class.getName(), i.getComponent().getClassName());
		// HomePageWebView takes the address from the "webViewUrl" extra and the heading from
		// "title".
		assertEquals(url, i.getStringExtra("webViewUrl"));
		assertEquals(title, i.getStringExtra("title"));
	}

	/** The dialog's text, then its OK button. */
	private String confirm() {
		// The text has to be read before the press dismisses the dialog.
		String text = Ui.alertText();
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		return text;
	}

	/** Apps are resolved as on a device: only those given here are installed. */
	private void installed(String url) {
		// With checkActivities on, starting an intent that no app resolves fails. That failure is
		// what drives the store fallback in the magazine test.
		shadowOf(app).checkActivities(true);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "some.app";
		ri.activityInfo.name = "some.app.Main";
		// Only a VIEW intent for this exact address resolves to the pretend app.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), ri);
	}

	@Test
	public void notices() {
		start();
		menu("LIB_NOTICE");
		assertTrue(details("공지사항") instanceof NoticeListFragment);
		Ui.waitUntil(() -> Ui.text(act.findViewById(R.id.details)).contains("도서관 자원봉사자 모집 (35)"));
	}

	@Test
	public void libraryInfo() {
		start();
		menu("LIB_INFO");
		assertTrue(details("도서관정보") instanceof LibraryInfoFragment);
	}

	@Test
	public void magazineApp() {
		start();
		menu("LIB_MAGAZINE");
		assertTrue(confirm().contains("도서관 매거진(전자 잡지) 앱으로 연동됩니다."));
		// NEW_TASK must be set on the app link.
		assertTrue((browser("libmagazine://libmagazine").getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void magazineAppNotInstalledGoesToTheStore() {
		start();
		installed("market://details?id=com.moazine.b2b.library");
		menu("LIB_MAGAZINE");
		confirm();
		browser("market://details?id=com.moazine.b2b.library");
	}

	@Test
	public void newBooks() throws Exception {
		loggedIn();
		menu("LIB_NEW_BOOK");
		// With the default library the manageCode is MA.
		assertEquals(SITE + "discovery/accessionBook?login=Y&userName=" + enc("김독서") + "&manageCode=MA&userId=" + enc("ebook1") + "&app=1", webUrl());
	}

	@Test
	public void loanBest() throws Exception {
		loggedIn();
		// An empty manage code makes the menu send manageCode=ALL.
		pref(R.string.lib_manage_code, ""); // all libraries
		menu("LIB_LOAN_BEST");
		assertEquals(SITE + "discovery/popularBook/monthBook?login=Y&userName=" + enc("김독서") + "&manageCode=ALL&userId=" + enc("ebook1") + "&app=1", webUrl());
	}

	@Test
	public void menusAskForLoginFirst() {
		start();
		menu("LIB_NEW_BOOK");
		// Without a login, the menu shows the login popup and loads no page.
		Ui.waitUntil(() -> shown("LibLoginPopupDialog") instanceof LoginPopupFragment);
		assertNull(act.findViewById(R.id.libWebView));
	}

	@Test
	public void unknownUserGetsTheServersMessage() {
		start();
		// A user the server does not know: the menu shows the server's own message instead of
		// opening the page.
		new LibraryDbHelper(act).saveUserInfo(act, "nobody", "pw", "nobody", "", "U9999", "Y");
		menu("LIB_NEW_BOOK");
		assertTrue(Ui.alertText().contains("회원 정보가 없습니다."));
	}

	@Test
	public void ebook() throws Exception {
		loggedIn();
		menu("EBOOK");
		// The ebook link is started only after a background step, so the test waits for the
		// intent.
		Ui.waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		browser("https://ebook.hanbitreading.example/elibrary-front/frontapi/mmbrLnkg.ink?param_1=ebook1&param_3=김독서&libraryCode=MA");
	}

	@Test
	public void mediaBook() throws Exception {
		loggedIn();
		menu("LIB_MEDIABOOK");
		// Unlike the site pages, this URL carries the plain login id and the library name
		// URL-encoded with LibUtils.encodeUrl.
		page(SITE + "mediabook/login.do?mUserId=reader1&mUserName=" + LibUtils.encodeUrl("중앙도서관") + "&mUserPwd=MEDIA_BOOK_PASSWORD", "미디어북");
	}

	@Test
	public void ebookNews() {
		start();
		menu("LIB_EBOOK_NEWS");
		assertTrue(confirm().contains("브라우저로 실행됩니다."));
		browser("https://ebook.library.example/");
	}

	@Test
	public void serviceGuide() {
		start();
		menu("LIB_SERVICE_INF");
		assertTrue(details("도서관 서비스") instanceof ServiceInfoFragment);
	}

	@Test
	public void directLoan() throws Exception {
		loggedIn();
		menu("DIRECT_LOAN");
		// The URL is built from the url_direct_loan format with the ebook id and the stored
		// family_user_pw value, and the intent is pinned to Chrome.
		Intent i = browser(app.getString(R.string.url_direct_loan, "ebook1", pref(R.string.family_user_pw)));
		assertEquals("com.android.chrome", i.getPackage());
	}

	/** Three menus open the reservation site's login (openLoginUrl) with their own page to return to. */
	@Test
	public void cultureEventsCampingReservationAndSeatStatus() throws Exception {
		loggedIn();
		// Pairs of a menu key and its return path, read two at a time. PRUNSOOP_RESERVE sends an
		// empty manageCd.
		String[] menus = {"CULTURE_EVENT", "/lecture/lectureList.do?manageCd=MA", "PRUNSOOP_RESERVE", "/camping/campingFacilityList.do?manageCd=",
				"SEAT_STATUS", "/seat/readRoomSeatGuide.do?manageCd=MA"};
		for (int i = 0; i < menus.length; i += 2) {
			// start() is called on each round, so every key opens on a fresh tab.
			start();
			menu(menus[i]);
			// The key is the assert message, so a failure names the menu.
			assertEquals(menus[i], RESERVE + signedIn() + "&returnUrl=" + menus[i + 1] + "&app=1", webUrl());
		}
	}

	@Test
	public void provinceSubscriptionEbooks() {
		start();
		menu("GYUNGGI_SUBS_EBOOK");
		assertTrue(confirm().contains("구독형전자책"));
		// This link is pinned to Chrome.
		assertEquals("com.android.chrome", browser("https://cyberlibrary.dkyobobook.co.kr/main.ink").getPackage());
	}

	@Test
	public void provinceElibrary() {
		start();
		// Only this address resolves, to an app that is not Chrome.
		installed("https://ebook.library.kr");
		menu("GYUNGGI_EBOOK");
		assertTrue(confirm().contains("경기도사이버도서관 회원으로 로그인 후 이용 가능합니다."));
		assertNull(browser("https://ebook.library.kr").getPackage()); // no Chrome here: any browser
	}

	@Test
	public void digitalReadingRoom() throws Exception {
		loggedIn();
		menu("DIGITAL_READING_ROOM");
		assertEquals(RESERVE + signedIn() + "&returnUrl=/seat/digitalRoomGuide.do?manageCd=MA&app=1", webUrl());
	}

	@Test
	public void digitalReadingRoomOnlyWhereTheLibraryHasOne() throws Exception {
		loggedIn();
		// MB has no digital reading room, so the menu stops at the message.
		pref(R.string.lib_code, "MB");
		menu("DIGITAL_READING_ROOM");
		assertTrue(Ui.alertText().contains("자료실 정보를 지원하지 않는 도서관입니다."));
	}

	@Test
	public void regionSearch() throws Exception {
		loggedIn();
		menu("REGION_TOTAL_SEARCH");
		page(SITE + "regionSearch/search.do?userid=reader1", "지역도서 통합검색");
	}

	@Test
	public void socialPage() {
		start();
		menu("FACEBOOK");
		page("https://www.facebook.com/hanbitreading", "도서관 페이스북");
	}

	@Test
	public void settings() {
		start();
		menu("SETTINGS");
		assertTrue(details("설정") instanceof SettingsFragment);
	}

	private void nfc(boolean enabled) {
		// The feature flag has to be declared first; otherwise getDefaultAdapter finds no adapter
		// to shadow.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
	}

	@Test
	public void nfcLoan() throws Exception {
		nfc(true);
		loggedIn();
		menu("NFC_LOAN");
		Ui.waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent i = started();
		assertEquals(NfcActivity.class.getName(), i.getComponent().getClassName());
		// One joined string checks four values: the card number U0001, library 중앙도서관, tabNum 1 and
		// AppState.stage 9.
		assertEquals("U0001 중앙도서관 1 9", i.getStringExtra("userNo") + " " + i.getStringExtra("libName") + " " + i.getIntExtra("tabNum", 0) + " " + AppState.stage);
	}

	@Test
	public void nfcLoanOnADeviceWithoutNfc() throws Exception {
		// nfc is not called here, so the device reports no NFC feature.
		loggedIn();
		menu("NFC_LOAN");
		assertTrue(Ui.alertText().contains("NFC를 지원하지 않는 단말기입니다."));
	}

	@Test
	public void nfcLoanRules() throws Exception {
		nfc(false);
		loggedIn();
		menu("NFC_LOAN"); // NFC turned off: its settings
		// With NFC off, the menu opens the system NFC settings and shows a toast.
		assertEquals(Settings.ACTION_NFC_SETTINGS, started().getAction());
		assertEquals("NFC 기능을 활성화 시켜주십시오.", ShadowToast.getTextOfLatestToast());
		pref(R.string.lib_code, "MB");
		// MB does not support NFC loans. This check runs with NFC still off and gives the library
		// message.
		menu("NFC_LOAN");
		assertTrue(Ui.alertText().contains("NFC 대출을 지원하지 않는 도서관입니다."));
	}

	@Test
	public void nfcLoanRefusedByTheServer() throws Exception {
		nfc(true);
		start();
		// reader3 has overdue items. The server refuses the loan for MC, and its message is shown.
		login("reader3", "late0000");
		pref(R.string.lib_code, "MC");
		menu("NFC_LOAN");
		assertTrue(Ui.alertText().contains("연체 자료가 있어 대출이 정지되었습니다."));
	}

	@Test
	public void mobileCard() throws Exception {
		loggedIn();
		menu("LIB_MOBILECARD");
		// The mobile card opens as a dialog fragment tagged "LibCardPopupDialog".
		Ui.waitUntil(() -> shown("LibCardPopupDialog") instanceof LibCardFragment);
	}
}
