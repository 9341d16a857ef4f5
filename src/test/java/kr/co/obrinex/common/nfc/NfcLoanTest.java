/*
 * Robolectric tests that drive the app's NFC loan flow: the library menu opening the tag screen, a
 * book's tag read into the detail lookup, the loan confirmation, and the security release on a
 * second tap. Before each test, setUp resets the server data, syncs the libraries and turns on
 * NFC. The helpers chain: tagScreen sets up NfcActivity, tap sends the foreground-dispatch
 * PendingIntent that the resumed screen registered and hands the resulting intent back through
 * newIntent, and bookDetail builds the activity that the read started. A tap works only on a
 * screen that has enabled foreground dispatch.
 */
package kr.co.obrinex.common.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.library.menu.LibraryMenu;
import app.state.AppState;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.plus.LibPlusNFCBookDetailActivity;
import helper.LibUtils;
import support.ShadowNfcV;
import support.Ui;

/** The NFC loan screen from the menu, a book's tag read, the loan and the security release. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcV.class)
public class NfcLoanTest {
	private static final String MATH_BOOK = "E004010100000006", BOOK_ON_LOAN = "E004010100000002"; // the stand-in's tag ids (MA)
	private Application app;
	private NfcAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// startServer resets the data on every call, so each test starts from the server data as
		// its file has it.
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		// This stores MA as the user's library. libraryWithoutNfcLoan overwrites that preference
		// afterwards.
		Ui.syncLibraries(app);
		// The feature has to be declared before getDefaultAdapter, which gives null on a device
		// without NFC.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		adapter = NfcAdapter.getDefaultAdapter(app);
		shadowOf(adapter).setEnabled(true);
	}

	/** The library tab with reader1 logged in as the login popup stores it. */
	private LibMainActivity libraryTabLoggedIn() throws Exception {
		LibMainActivity tab = Robolectric.buildActivity(LibMainActivity.class, new Intent().putExtra("menuNum", 0)).setup().get();
		Ui.logIn(tab, "reader1", "pass1234", "MA");
		return tab;
	}

	/** The tag screen as the menu's NfcCardTask starts it. */
	private ActivityController<NfcActivity> tagScreen() {
		return Robolectric.buildActivity(NfcActivity.class, new Intent(app, NfcActivity.class).putExtra("libName", "중앙도서관")
				.putExtra("userNo", "U0001").putExtra("tabNum", 1)).setup();
	}

	/** The book is held to the phone: the NFC service fills its tag into the foreground dispatch's PendingIntent, and the system gives it to the screen on top. */
	private void tap(ActivityController<? extends Activity> screen, Tag tag) throws Exception {
		// The shadow's getIntent is the PendingIntent given to enableForegroundDispatch, and it is
		// null if no screen enabled it. send fills the tag and id extras into that intent as the
		// NFC service would and records the start on the application.
		shadowOf(adapter).getIntent().send(app, 0, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
		// Robolectric's newIntent pauses the screen, calls onNewIntent with the recorded intent,
		// then resumes it.
		screen.newIntent(shadowOf(app).getNextStartedActivity());
	}

	/** The screen NfcActivity started for a tag, with its lookup done. */
	private ActivityController<LibPlusNFCBookDetailActivity> bookDetail(ActivityController<NfcActivity> nfc) {
		// The tag screen is paused first, as the system would do when the detail screen comes on
		// top of it.
		nfc.pause();
		ActivityController<LibPlusNFCBookDetailActivity> detail = Robolectric.buildActivity(LibPlusNFCBookDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// The lookup runs off the main thread. waitUntil keeps idling the main looper until the
		// progress layout is hidden, and fails after 15 s.
		Ui.waitUntil(() -> !detail.get().findViewById(R.id.layoutProgress).isShown());
		return detail;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void nfcLoanScreenFromTheMenu() throws Exception {
		LibMainActivity tab = libraryTabLoggedIn();
		LibraryMenu.openMenu(tab, "NFC_LOAN");
		Ui.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NfcActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("U0001", started.getStringExtra("userNo"));
		NfcActivity nfc = Robolectric.buildActivity(NfcActivity.class, started).setup().get();
		assertEquals("태그인식", text(nfc, R.id.textMenuTitle));
		// The read background is checked here so that it contrasts with bg_nfc_security, which
		// borrowThenReleaseTheSecurity expects after a loan.
		assertEquals(R.drawable.bg_nfc_read, shadowOf(nfc.findViewById(R.id.viewBackImage).getBackground()).getCreatedFromResId());
		assertEquals(nfc, shadowOf(adapter).getEnabledActivity()); // tags come to this screen
		// No activity answers a TAG_DISCOVERED scan, so tags reach NfcActivity only through
		// foreground dispatch.
		assertTrue(app.getPackageManager().queryIntentActivities(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED), 0).isEmpty()); // and only so: no scan opens it
		assertFalse(app.getPackageManager().getActivityInfo(new ComponentName(app, NfcActivity.class), 0).exported); // nor another app
	}

	@Test
	public void libraryWithoutNfcLoan() throws Exception {
		// This replaces the MA that setUp stored, so the menu checks a library for which the alert
		// below is expected.
		LibUtils.putStringPref(app, app.getString(R.string.lib_code), "MB");
		LibraryMenu.openMenu(libraryTabLoggedIn(), "NFC_LOAN");
		assertTrue(Ui.alertText().contains("NFC 대출을 지원하지 않는 도서관입니다."));
		// A null here means the refusal started no screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void readABooksTag() throws Exception {
		ActivityController<NfcActivity> nfc = tagScreen();
		tap(nfc, ShadowNfcV.bookTag(MATH_BOOK));
		LibPlusNFCBookDetailActivity detail = bookDetail(nfc).get();
		// Ui.text lists the visible texts one per line in view-tree order, so the string fixes
		// both the values and their order, down to the button label.
		assertEquals("수학의 즐거움\n김코드\n과학동아리\nEM01000006\n9788900000066\n대출가능\n410-김53ㅅ\n종합자료실\n대출하기\n", Ui.text(detail.findViewById(R.id.layoutBookInfo)));
	}

	@Test
	public void unknownTagShowsTheServerMessage() throws Exception {
		ActivityController<NfcActivity> nfc = tagScreen();
		tap(nfc, ShadowNfcV.bookTag("E004010100000099"));
		LibPlusNFCBookDetailActivity detail = bookDetail(nfc).get();
		assertEquals("등록되지 않은 태그입니다.", text(detail, R.id.textNoData));
		assertTrue(detail.findViewById(R.id.layoutNoData).isShown());
	}

	@Test
	public void tagOfAnotherKindIsNotRead() throws Exception {
		ActivityController<NfcActivity> nfc = tagScreen();
		// The mock tag offers only NFC_A and no NfcV, so the app cannot read it as a book's tag.
		// The alert follows and nothing starts.
		tap(nfc, Tag.createMockTag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 1L)); // a sticker, not a book's tag
		assertTrue(Ui.alertText().contains("태그가 인식 되지 않았습니다."));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void borrowThenReleaseTheSecurity() throws Exception {
		ActivityController<NfcActivity> nfc = tagScreen();
		Tag book = ShadowNfcV.bookTag(MATH_BOOK);
		tap(nfc, book);
		ActivityController<LibPlusNFCBookDetailActivity> detail = bookDetail(nfc);
		detail.get().findViewById(R.id.btnLoan).performClick();
		assertTrue(Ui.alertText().contains("수학의 즐거움 도서를 대출 하시겠습니까?"));
		// The first positive press confirms the loan. The second closes the release instruction,
		// which finishes the detail screen.
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Ui.alertText().contains("태그를 한번 더 인식하여 보안 해제를 하시면 대출이 완료 됩니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.get().isFinishing());
		// The finished detail screen is torn down so that only the tag screen is left to come
		// back.
		detail.pause().stop().destroy();
		// Because the launch mode is singleTask, the intent the loan starts is delivered to the
		// existing tag screen through newIntent instead of building a new one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(new ComponentName(app, NfcActivity.class), 0).launchMode);
		nfc.newIntent(shadowOf(app).getNextStartedActivity()).resume(); // so the same tag screen comes back, told isResult
		assertEquals(R.drawable.bg_nfc_security, shadowOf(nfc.get().findViewById(R.id.viewBackImage).getBackground()).getCreatedFromResId());
		// This is the same Tag object. ShadowNfcV answers a Write AFI addressed to its own UID
		// with flags 0, so the release write succeeds.
		tap(nfc, book);
		assertTrue(Ui.alertText().contains("도서의 대출과 보안 해제가 완료 되었습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(nfc.get().isFinishing());
	}

	@Test
	public void bookOnLoanCannotBeBorrowed() throws Exception {
		ActivityController<NfcActivity> nfc = tagScreen();
		tap(nfc, ShadowNfcV.bookTag(BOOK_ON_LOAN));
		bookDetail(nfc).get().findViewById(R.id.btnLoan).performClick();
		assertTrue(Ui.alertText().contains("이미 대출 중인 자료입니다."));
	}

	@Test
	public void releaseNeedsTheBorrowedBook() throws Exception {
		ActivityController<NfcActivity> nfc = tagScreen();
		tap(nfc, ShadowNfcV.bookTag(MATH_BOOK));
		bookDetail(nfc);
		AppState.stage = 3; // what the loan's "확인" sets before it brings the tag screen back
		nfc.newIntent(new Intent(app, NfcActivity.class).putExtra("isResult", true)).resume();
		// The tag tapped here differs from the book that was looked up. The screen reports the
		// mismatch instead of releasing.
		tap(nfc, ShadowNfcV.bookTag(BOOK_ON_LOAN));
		assertTrue(Ui.alertText().contains("대출처리한 도서와 다른 도서가 인식 되었습니다."));
	}
}
