/*
 * Robolectric tests that drive SettingsMainActivity against the test server from Ui.startServer,
 * once each library list has been synced. Each test first stores a member's login the way the
 * login task stores it, through logIn. It then builds the activity with start and clicks through
 * the mobile card popup, the family list, the card-on-top screen, logout, the My Library tab and
 * the favourite-library screen. Along the way it checks views, preferences, LibraryDbHelper and
 * UserCardDatabase. Tests call logIn before start so the activity is created with the member
 * already stored. Work posted to the paused main looper runs only when idle is called, so helpers
 * idle the looper or wait on view state before asserting.
 */
package app.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiResponse;
import app.library.menu.LibraryMenu;
import app.model.LibCard;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;
import app.userdb.UserCardDatabase;
import crypto.CryptoHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.ebook.homepageWebViewActivity;
import eco.app.suwonlibrary.activity.popup.LibCardOnTopActivity;
import eco.app.suwonlibrary.activity.setting.SettingsMainActivity;
import helper.LibUtils;
import support.Ui;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The mobile card popup, family members, the card on top and logout; loan status and favourite libraries. */
@RunWith(RobolectricTestRunner.class)
public class CardAndMyLibraryTest {
	/**
	 * Set once per test in setUp and read by the helpers that build preference keys and databases.
	 */
	private Application app;
	/**
	 * Replaced on every start call, so a test that calls start twice works on the newest activity.
	 */
	private SettingsMainActivity host;

	@Before
	public void setUp() throws Exception {
		// Runs before each test so every test begins with the server up and the library list in
		// the app's storage.
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		Ui.syncLibraries(app); // the writes the app makes at start
	}

	/** The writes the app makes at a library member's login (LoginPopupFragment's LoginTask). */
	private void logIn(String id, String pw, String lib) throws Exception {
		// The second data of the login answer holds the member's favourite libraries, and they are
		// saved as the login task saves them.
		ApiResponse r = Ui.logIn(Robolectric.buildActivity(Activity.class).get(), id, pw, lib);
		new LibraryDbHelper(app).saveUserLibraries((ArrayList<LibraryInfo2>) r.getSecondData());
		// The library code and the manage code both become the login library, so the header starts
		// on that library.
		LibUtils.putStringPref(app, app.getString(R.string.lib_code), lib);
		LibUtils.putStringPref(app, app.getString(R.string.lib_manage_code), lib);
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so its views exist and
		// clicks reach their listeners.
		host = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
	}

	private void idle() {
		// Under Robolectric's paused looper, anything posted to the main thread runs only when it
		// is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the card popup has its card and its family list. */
	private LibCardFragment shown() {
		idle();
		LibCardFragment card = (LibCardFragment) host.getSupportFragmentManager().findFragmentByTag("LibCardPopupDialog");
		// The user name fills in when the card arrives, and the family spinner only takes clicks
		// once the family list has loaded. Waiting on both means both server answers are in before
		// any assertion.
		Ui.waitUntil(() -> text(card.getView(), R.id.textUserName).length() > 0 && card.getView().findViewById(R.id.spinner_family).hasOnClickListeners());
		return card;
	}

	private static String text(View root, int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String pref(int key) {
		return LibUtils.getPrefString(app, app.getString(key));
	}

	@Test
	public void cardPopupFromTheHeader() throws Exception {
		logIn("reader1", "pass1234", "MA");
		// A system brightness of 102 out of 255 is 0.4, which is what the window brightness must
		// return to after the popup closes.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		start();
		host.findViewById(R.id.imagePopup).performClick();
		View card = shown().getView();
		// The five fields are joined into one string, so a failure shows all of them at once.
		assertEquals("김독서\nU0001\n1\n0\n정상\n", text(card, R.id.textUserName) + "\n" + text(card, R.id.textUserNo) + "\n"
				+ text(card, R.id.textLoanCount) + "\n" + text(card, R.id.textReserveCount) + "\n" + text(card, R.id.textMyStatus) + "\n");
		// A null transformation method means the user number is shown in plain text rather than
		// masked.
		assertNull(((TextView) card.findViewById(R.id.textUserNo)).getTransformationMethod()); // shown: the server says Y
		assertNotNull(((ImageView) card.findViewById(R.id.imageBarcode)).getDrawable());
		// While the card is shown, the window brightness is forced to full, 1.0.
		assertEquals(1.0f, host.getWindow().getAttributes().screenBrightness, 0);
		assertEquals(View.VISIBLE, host.findViewById(R.id.viewPopupBg).getVisibility());
		assertEquals("김독서", new UserCardDatabase(app).getCards(host).getUserName()); // kept for later without the server

		card.findViewById(R.id.imageClose).performClick();
		idle();
		assertNull(host.getSupportFragmentManager().findFragmentByTag("LibCardPopupDialog"));
		// Closing the card hands brightness back to the system value: 102 / 255 = 0.4.
		assertEquals(0.4f, host.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(View.GONE, host.findViewById(R.id.viewPopupBg).getVisibility());
	}

	@Test
	public void closedBeforeTheCardArrives() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		ArrayDeque<Runnable> held = new ArrayDeque<>();
		// held::add queues every AsyncTask body instead of running it, so the card request is
		// still pending when the close button is pressed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		host.findViewById(R.id.imagePopup).performClick();
		idle();
		host.getSupportFragmentManager().findFragmentByTag("LibCardPopupDialog").getView().findViewById(R.id.imageClose).performClick();
		while (!held.isEmpty()) held.poll().run(); // the server answers after the close
		// Restores the normal executor so the idle that follows and later tests run tasks as
		// usual.
		ShadowPausedAsyncTask.reset();
		idle();
		// The late answer must not bring the closed popup back.
		assertNull(host.getSupportFragmentManager().findFragmentByTag("LibCardPopupDialog"));
	}

	@Test
	public void fromTheMenuASuspendedMemberInRed() throws Exception {
		logIn("reader3", "late0000", "MC");
		start();
		// Opens the card through the menu code rather than the header button; both must end in the
		// same popup.
		LibraryMenu.openMenu(host, "LIB_MOBILECARD");
		View card = shown().getView();
		assertEquals("대출정지", text(card, R.id.textMyStatus));
		// A suspended status is drawn in red, and the server's reason appears in the message line
		// below it.
		assertEquals(Color.RED, ((TextView) card.findViewById(R.id.textMyStatus)).getCurrentTextColor());
		assertEquals("연체 자료가 있어 대출이 정지되었습니다.", text(card, R.id.textMyStatusMsg));
	}

	@Test
	public void storedCardWhenTheServerRefuses() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		host.findViewById(R.id.imagePopup).performClick();
		shown().getView().findViewById(R.id.imageClose).performClick();
		idle();
		LibUtils.putStringPref(app, app.getString(R.string.family_user_no), "U9999"); // a number the server does not know

		// The server refuses this number, so the popup falls back to the card saved in
		// UserCardDatabase on the first open.
		host.findViewById(R.id.imagePopup).performClick();
		View card = shown().getView();
		assertEquals("김독서", text(card, R.id.textUserName));
		assertEquals("U0001", text(card, R.id.textUserNo));
		// The stored card keeps its unmasked number even though no fresh answer came.
		assertNull(((TextView) card.findViewById(R.id.textUserNo)).getTransformationMethod());
		card.findViewById(R.id.layoutCard).performClick();
		// Tapping a card from storage still opens the card-on-top screen.
		assertEquals(LibCardOnTopActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutWriteSettingsAsksForThePermission() throws Exception {
		logIn("reader1", "pass1234", "MA");
		// Denies the write-settings app op for this app, so the popup cannot change the system
		// brightness and must ask for the permission.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();
		host.findViewById(R.id.imagePopup).performClick();
		shown();
		assertTrue(Ui.alertText().startsWith("권한 알림"));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(host).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings screen is opened for this package alone, through a "package:" URI.
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
	}

	@Test
	public void familyMemberSwitchesTheCardAndTheLoanPage() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		host.findViewById(R.id.imagePopup).performClick();
		View card = shown().getView();
		// The spinner opens an alert with a title row followed by one row per family member, the
		// logged-in member first.
		card.findViewById(R.id.spinner_family).performClick();
		assertEquals("가족회원리스트\n김독서\n김가족\n", Ui.alertText());
		// Item 1 is the second member in that list.
		shadowOf((AlertDialog) Ui.alert()).clickOnItem(1);
		Ui.waitUntil(() -> text(card, R.id.textUserName).equals("김가족"));
		assertEquals("U0002", text(card, R.id.textUserNo));
		// A non-null transformation method means this member's number is masked.
		assertNotNull(((TextView) card.findViewById(R.id.textUserNo)).getTransformationMethod()); // masked: the server says N
		assertEquals("1\n1", text(card, R.id.textLoanCount) + "\n" + text(card, R.id.textReserveCount));
		// The chosen member is written into the three family preferences, and later screens read
		// the member from them.
		assertEquals("U0002\nreader2\n김가족", pref(R.string.family_user_no) + "\n" + pref(R.string.family_user_id) + "\n" + pref(R.string.family_user_name));

		// The My Library page is built from the family preferences, so it now carries the second
		// member's id and name.
		host.findViewById(R.id.btnMainMyLib).performClick(); // my loans are now the family member's
		Ui.waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		Uri page = Uri.parse(shadowOf(host).getNextStartedActivity().getStringExtra("webViewUrl"));
		CryptoHelper crypto = new CryptoHelper(app);
		// init() must run before decrypt, and it is set up here the same way the app encrypts the
		// query values.
		crypto.init();
		assertEquals("reader2 김가족", crypto.decrypt(page.getQueryParameter("userId")) + " " + crypto.decrypt(page.getQueryParameter("userName")));
	}

	@Test
	public void cardOnTopOnATap() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		host.findViewById(R.id.imagePopup).performClick();
		LibCardFragment popup = shown();
		popup.getView().findViewById(R.id.layoutCard).performClick();
		Intent onTop = shadowOf(host).getNextStartedActivity();
		assertEquals(LibCardOnTopActivity.class.getName(), onTop.getComponent().getClassName());
		// The barcode bytes travel to the on-top screen in an extra and must equal those of the
		// LibCard kept as the card view's tag.
		assertArrayEquals(((LibCard) popup.getView().findViewById(R.id.layoutCard).getTag()).getBarcodeData(), onTop.getByteArrayExtra(LibCardOnTopActivity.EXTRA_BARCODE));

		// Builds the on-top screen from the exact intent the popup started, so it draws from those
		// extras.
		LibCardOnTopActivity screen = Robolectric.buildActivity(LibCardOnTopActivity.class, onTop).setup().get();
		assertNotNull(((ImageView) screen.findViewById(R.id.imageBarcode)).getDrawable());
		screen.findViewById(R.id.layoutCardOnTop).performClick();
		// Any tap on the on-top card finishes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void logoutFromTheCard() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		// The header button reads as logout while a member is stored and as login otherwise.
		assertEquals("로그아웃", text(host.getWindow().getDecorView(), R.id.btnMainSetting));
		host.findViewById(R.id.imagePopup).performClick();
		shown().getView().findViewById(R.id.btnLogout).performClick();
		assertTrue(Ui.alertText().contains("로그아웃 하시겠습니까?"));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertNull(host.getSupportFragmentManager().findFragmentByTag("LibCardPopupDialog"));
		assertEquals("로그인", text(host.getWindow().getDecorView(), R.id.btnMainSetting));
		// Logout clears the stored user, the saved card and the family member, not just the
		// screen.
		assertNull(new LibraryDbHelper(app).getLibUserNo());
		assertNull(new UserCardDatabase(app).getCards(host));
		assertEquals("", pref(R.string.family_user_no));
	}

	@Test
	public void loanStatusFromTheMyLibraryTab() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		host.findViewById(R.id.btnMainMyLib).performClick();
		Ui.waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(homepageWebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The settings activity finishes as soon as it starts the web page.
		assertTrue(host.isFinishing());

		homepageWebViewActivity page = Robolectric.buildActivity(homepageWebViewActivity.class, intent).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.libWebView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(app.getString(R.string.url_suwon_lib_web) + "myLibrary/bookUseStatus/loanStatus?userId="));
		Uri uri = Uri.parse(url);
		CryptoHelper crypto = new CryptoHelper(app);
		crypto.init();
		assertEquals("reader1", crypto.decrypt(uri.getQueryParameter("userId")));
		assertEquals("김독서", crypto.decrypt(uri.getQueryParameter("userName")));
		// The plain query values are joined, so one assertion covers the manage code, the login
		// flag and the app flag.
		assertEquals("MA Y 1", uri.getQueryParameter("manageCode") + " " + uri.getQueryParameter("login") + " " + uri.getQueryParameter("app"));
	}

	@Test
	public void notLoggedInOrUnknownToTheServer() throws Exception {
		start();
		host.findViewById(R.id.btnMainMyLib).performClick();
		idle();
		// With nobody stored, the My Library button opens the login popup instead of a page.
		assertTrue(host.getSupportFragmentManager().findFragmentByTag("LibLoginPopupDialog") instanceof LoginPopupFragment);

		new LibraryDbHelper(app).saveUserInfo(host, "reader9", "pw", "ebook9", "ebpw9", "U0009", "Y"); // a member the library has removed
		// The activity is rebuilt so that it reads the newly stored member.
		start();
		host.findViewById(R.id.btnMainMyLib).performClick();
		assertTrue(Ui.alertText().contains("회원 정보가 없습니다."));
		// When the server does not know the member, only an alert appears and no page is opened.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	/**
	 * Opens the favourite-library screen from the quick settings icon and waits until its progress
	 * view has gone, so the rows are filled in.
	 */
	private MyLibView openMyLibraries() {
		host.findViewById(R.id.imageSettingsQuick).performClick();
		idle();
		MyLibView v = new MyLibView(host.getSupportFragmentManager().findFragmentByTag("자주가는도서관").getView());
		Ui.waitUntil(() -> v.view.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
		return v;
	}

	/** The favourite-library screen: three rows (mark, name, delete icon) at layoutLibs' children 0, 2, 4. */
	private static class MyLibView {
		final View view;

		MyLibView(View view) {
			this.view = view;
		}

		ViewGroup row(int i) {
			// Rows sit at even child indexes, and the child between each pair is skipped. Row i is
			// child i * 2, so row 2 is child 4.
			return (ViewGroup) ((ViewGroup) view.findViewById(R.id.layoutLibs)).getChildAt(i * 2);
		}

		String names() {
			// An empty row gives an empty name, so two libraries read as "A,B," and one reads as
			// "A,,".
			return ((TextView) row(0).getChildAt(1)).getText() + "," + ((TextView) row(1).getChildAt(1)).getText() + "," + ((TextView) row(2).getChildAt(1)).getText();
		}

		void waitFor(String names) {
			// Waits for the names and for the progress view to hide, so the save behind the change
			// has finished.
			Ui.waitUntil(() -> names().equals(names) && view.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
		}
	}

	@Test
	public void favouriteLibrariesListAddEditDelete() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		MyLibView screen = openMyLibraries();
		assertEquals("중앙도서관,북부도서관,", screen.names());
		// Delete icons stay invisible until edit mode is turned on.
		assertEquals(View.INVISIBLE, screen.row(0).getChildAt(2).getVisibility());

		screen.view.findViewById(R.id.btnRegist).performClick();
		assertTrue(Ui.alertText().startsWith("도서관을 선택해주세요."));
		// Item 2 is the third library in the picker, which is the one that is stored as MC
		// afterwards.
		shadowOf((AlertDialog) Ui.alert()).clickOnItem(2);
		screen.waitFor("중앙도서관,북부도서관,남부도서관");

		// btnMyLibrary switches the screen into edit mode, which makes the delete icons visible.
		screen.view.findViewById(R.id.btnMyLibrary).performClick();
		assertEquals(View.VISIBLE, screen.row(1).getChildAt(2).getVisibility());
		screen.row(1).getChildAt(2).performClick();
		screen.waitFor("중앙도서관,남부도서관,");
		// After the second row is deleted, the stored order is the first library and then MC.
		assertEquals("MC", new LibraryDbHelper(app).getLibraryList(0).get(1).getLibCode());
	}

	@Test
	public void deletingTheCurrentLibraryMovesTheHeaderToAnother() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		// Makes MA the header's current library, so deleting it must move the header.
		host.changeLibrary("MA", "MA"); // chosen in the header's library list
		MyLibView screen = openMyLibraries();
		screen.view.findViewById(R.id.btnMyLibrary).performClick();
		screen.row(0).getChildAt(2).performClick();
		// Deleting MA leaves MB as the only favourite, and MB becomes the current library code and
		// the header title.
		screen.waitFor("북부도서관,,");
		assertEquals("MB", pref(R.string.lib_code));
		assertEquals("북부도서관", text(host.findViewById(R.id.layoutTitleBar), R.id.btnMyLibrary));
		// The first row's mark is drawn with the selected icon because its library is now the
		// current one.
		assertEquals(R.drawable.icon_open_lib_selected, shadowOf(((ImageView) screen.row(0).getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void threeAtMostNoneTwice() throws Exception {
		logIn("reader1", "pass1234", "MA");
		start();
		MyLibView screen = openMyLibraries();
		screen.view.findViewById(R.id.btnRegist).performClick();
		shadowOf((AlertDialog) Ui.alert()).clickOnItem(1); // 북부도서관, already there
		Ui.waitUntil(() -> Ui.alert() != null && Ui.alertText().contains("이미 자주가는 도서관입니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		screen.view.findViewById(R.id.btnRegist).performClick();
		shadowOf((AlertDialog) Ui.alert()).clickOnItem(2);
		screen.waitFor("중앙도서관,북부도서관,남부도서관");
		screen.view.findViewById(R.id.btnRegist).performClick();
		// With three favourites stored, the add button shows the limit alert instead of the
		// picker.
		assertEquals("알림\n자주가는 도서관은 3개 까지 추가할 수 있습니다.\n확인\n", Ui.alertText());
	}

	@Test
	public void oneAtLeast() throws Exception {
		logIn("reader2", "word5678", "MB");
		start();
		MyLibView screen = openMyLibraries();
		screen.view.findViewById(R.id.btnMyLibrary).performClick();
		// reader2 has a single favourite, so the delete is refused and the row list is left
		// unchanged.
		screen.row(0).getChildAt(2).performClick();
		assertTrue(Ui.alertText().contains("자주가는 도서관은 1개 이상이어야 합니다."));
		assertEquals("북부도서관,,", screen.names());
	}
}
