/*
 * Drives the book screens under Robolectric the way a user would. Most tests reach the plus screen
 * from the library tab, type into its search box, tap list rows and buttons, and then check the
 * texts and alerts that appear. The private helpers share one rule: the screen on top is the
 * fragment in R.id.details, and with no fragment the activity's own views are used. setUp runs
 * before each test. The hit counts, titles and messages asserted here are fixed by the data the
 * screens load, so changing that data changes these expectations.
 */
package app.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.fragment.FragmentNavigator;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.mylibrary.MyLibraryMainActivity;
import eco.app.suwonlibrary.activity.plus.LibPlusMainActivity;
import helper.LibUtils;
import support.Ui;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Book search, detail, reservation, favourites, unmanned and interlibrary loans. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // tall enough for a whole page of the book list
public class BooksTest {
	/**
	 * The Robolectric application, used for prefs, strings, the user DB helper and the latest
	 * popup window.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		Ui.startServer();
		// The application instance Robolectric created for this test.
		app = RuntimeEnvironment.getApplication();
		Ui.syncLibraries(app);
	}

	/**
	 * The plus screen as a user reaches it: from the launcher to the library tab, whose menu grid's second page holds the
	 * 더보기 cell; the library button on a library ("MA") or on all libraries ("ALL"), reader1 logged in if asked.
	 */
	private LibPlusMainActivity plus(String currentLib, boolean login) {
		LibMainActivity tab = Ui.libraryTab(app);
		// Written before the tab is tapped, so the plus screen and its searches start with "MA" or
		// "ALL" as the library.
		LibUtils.putStringPref(app, app.getString(R.string.current_lib_code), currentLib);
		// Saving this user row is what lets later screens treat reader1 as logged in; tests
		// passing false get the login prompt instead.
		if (login) new LibraryDbHelper(app).saveUserInfo(tab, "reader1", "pass1234", "ebook1", "ebpw1", "U0001", "Y"); // as the login popup does
		tab.findViewById(R.id.imageRight).performClick();
		((ViewPager) tab.findViewById(R.id.pager)).findViewWithTag("LIB_PLUS").performClick();
		// Robolectric records started activities instead of launching them. The intent is checked
		// for menuNum 2 and then built with setup(), which runs create, start and resume.
		Intent started = shadowOf(tab).getNextStartedActivity();
		assertEquals(2, started.getIntExtra("menuNum", -1));
		return Robolectric.buildActivity(LibPlusMainActivity.class, started).setup().get();
	}

	private static Fragment top(FragmentActivity a) {
		// Null until a fragment is placed in details, for example right after plus() returns.
		return a.getSupportFragmentManager().findFragmentById(R.id.details);
	}

	private static View view(FragmentActivity a, int id) {
		// The top fragment's views are searched first, so an id that several screens use resolves
		// to the visible one. With no fragment, the lookup falls back to the activity's layout,
		// which is where the plus screen's first search box is.
		return top(a) != null ? top(a).getView().findViewById(id) : a.findViewById(id);
	}

	/** Types into the search box of the screen on top and presses a button. */
	private static void search(FragmentActivity a, String text, int button) {
		((EditText) view(a, R.id.editSearch)).setText(text);
		view(a, button).performClick();
	}

	/** Waits until the screen on top shows the text; gives its visible texts. */
	private static String shown(FragmentActivity a, String text) {
		// top and its view are null-checked before the text is read, because the next fragment may
		// not be attached or created yet.
		Ui.waitUntil(() -> top(a) != null && top(a).getView() != null && Ui.text(top(a).getView()).contains(text));
		return Ui.text(top(a).getView());
	}

	private static void tapRow(FragmentActivity a, int position) {
		ListView list = (ListView) view(a, R.id.listViewBook);
		// getChildAt only finds rows that are laid out, which is why the class uses a tall screen.
		// The position is also passed as the id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The rows of the pop-up list shown last, then a tap on one of them. */
	private String pick(int row) {
		// Relies on the content view being the ListView that CategoryPopup builds. The rows are
		// gathered before the click, which may dismiss the popup or change the screen.
		ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) sb.append(rows.getItemAtPosition(i)).append('\n');
		// A null view is enough, because the picker listener reads only the position.
		rows.performItemClick(null, row, row);
		return sb.toString();
	}

	/** Searches the chosen library from the plus screen and opens the first book of the list. */
	private LibPlusMainActivity openBook(String keyword, String title, boolean login) {
		LibPlusMainActivity a = plus("MA", login);
		search(a, keyword, R.id.btnSearch);
		shown(a, title);
		tapRow(a, 0);
		shown(a, title);
		return a;
	}

	private static void loginAsked(FragmentActivity a) {
		// The login prompt is recognised only by its fragment tag, not by its content.
		Ui.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("LibLoginPopupDialog") != null);
	}

	/** The showing alert's texts, then its positive button pressed. */
	private static String answer() {
		String text = Ui.alertText();
		// The text is read before the press, because pressing dismisses the alert and may raise
		// the next one, which the caller reads next.
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		return text;
	}

	@Test
	public void hitsPerLibraryThenOneLibrarysList() {
		LibPlusMainActivity a = plus("ALL", false);
		search(a, "안드로이드", R.id.btnSearch);
		// With "ALL" chosen, a search lists one hit-count row per library instead of books.
		String hits = shown(a, "중앙도서관 ( 1 건 )");
		assertTrue(hits, hits.contains("동부도서관 ( 1 건 )") && hits.contains("북부도서관 ( 0 건 )"));
		// Row 3 opens one library's own list. That choice also switches the current library, so
		// the button label and the stored code change to 동부도서관 and MD.
		tapRow(a, 3);
		shown(a, "안드로이드 앱 만들기");
		assertEquals("동부도서관", ((Button) a.findViewById(R.id.btnMyLibrary)).getText().toString());
		assertEquals("MD", LibUtils.getLibCode(app));
	}

	@Test
	public void interlibrarySearchCountsTheCopiesThatCanBeLent() {
		LibPlusMainActivity a = plus("MA", false);
		// The interlibrary button searches the typed text across libraries, counting only copies
		// that can be lent.
		search(a, "안드로이드", R.id.btnSearchIll);
		String hits = shown(a, "동부도서관 ( 1 건 )");
		assertTrue(hits, hits.contains("중앙도서관 ( 0 건 )")); // its copy is on loan
	}

	@Test
	public void oneLibrarysListWithOptionsAndSearchWithinResults() {
		LibPlusMainActivity a = plus("MA", false);
		search(a, "자바", R.id.btnSearch);
		String list = shown(a, "그림으로 배우는 자바");
		assertTrue(list, list.contains("자바 프로그래밍 입문\n김코드\n코딩출판 ; 2021\n종합자료실\n대출가능"));

		view(a, R.id.btnOption).performClick();
		// The four option rows come back in order. pick(2) chooses 저자, so the button shows it and
		// the next search is by author.
		assertEquals("전체\n도서명\n저자\n출판사\n", pick(2));
		assertEquals("저자", ((Button) view(a, R.id.btnOption)).getText().toString());
		search(a, "김코드", R.id.btnSearch);
		list = shown(a, "수학의 즐거움");
		assertTrue(list, list.startsWith("저자\n김코드") && list.contains("자바 프로그래밍 입문"));

		((TextView) view(a, R.id.reSearch)).performClick();
		// A tap on reSearch makes the next search run within the current results: an alert
		// explains this and the box hint changes.
		assertTrue(answer().contains("결과내 재검색 해주세요."));
		assertEquals("재검색 하세요", ((EditText) view(a, R.id.editSearch)).getHint().toString());
		view(a, R.id.btnOption).performClick();
		// pick(1) chooses 도서명, so the narrowed search below matches titles within the author's
		// results.
		pick(1);
		search(a, "수학", R.id.btnSearch); // author 김코드, then title 수학
		list = shown(a, "수학의 즐거움");
		assertFalse(list, list.contains("자바"));

		search(a, "안드로이드", R.id.btnSearchIll); // interlibrary search of what was typed
		shown(a, "동부도서관 ( 1 건 )");
	}

	/** Live threads of scheduled executors, which stay until their executor is shut down. */
	private static long schedulerThreads() {
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains("ScheduledThreadPoolExecutor")).count();
	}

	@Test
	public void searchScreensLeaveNoThreadBehind() {
		LibPlusMainActivity a = plus("MA", false);
		long before = schedulerThreads();
		search(a, "자바", R.id.btnSearch);
		shown(a, "그림으로 배우는 자바");
		search(a, "수학", R.id.btnSearch); // a new result screen, resumed in turn
		shown(a, "수학의 즐거움");
		// Equal counts mean each replaced result screen shut its scheduler down; one left running
		// would add a thread per search.
		assertEquals(before, schedulerThreads());
	}

	@Test
	public void pagesLoadAsTheListIsScrolledAndAllLibrariesSearchPerLibrary() {
		LibPlusMainActivity a = plus("MA", false);
		search(a, "978890", R.id.btnSearch); // ISBN prefix: every book
		shown(a, "수학의 즐거움");
		a.changeLibrary("ALL", "전체"); // the library picker's choice: the open list reloads for all libraries
		ListView list = (ListView) view(a, R.id.listViewBook);
		Ui.waitUntil(() -> {
			// Each round scrolls to the last row to ask for the next page. The wait ends once all
			// 24 books are listed and the loading footer is gone.
			list.setSelection(list.getCount() - 1);
			return list.getCount() == 24 && list.getFooterViewsCount() == 0;
		});
		// The total shown in textCount must agree with the rows loaded.
		assertEquals("24", ((TextView) view(a, R.id.textCount)).getText().toString());
		search(a, "자바", R.id.btnSearch); // with all libraries chosen a new search counts hits per library
		shown(a, "중앙도서관 ( 2 건 )");
	}

	@Test
	public void bookDetail() {
		LibPlusMainActivity a = openBook("안드로이드", "안드로이드 앱 만들기", false);
		String detail = Ui.text(top(a).getView());
		assertTrue(detail, detail.contains("안드로이드 앱 만들기\n이모바일\n코딩출판") && detail.contains("EM01000002"));
		// The copy is on loan, so its state line shows a due date.
		assertTrue(detail, detail.contains("대출중\n[반납예정:"));
		// Only reservation is offered for a lent copy; the unmanned and interlibrary buttons stay
		// disabled.
		assertTrue(view(a, R.id.btnReservation).isEnabled());
		assertFalse(view(a, R.id.btnUnMan).isEnabled() || view(a, R.id.btnIll).isEnabled());
	}

	@Test
	public void aBookTheServerDoesNotKnowShowsItsMessage() {
		// The plus screen is built directly, without the tab, and the detail fragment is opened by
		// URL with a book key that the data has no record of.
		LibPlusMainActivity a = Robolectric.buildActivity(LibPlusMainActivity.class,
				new Intent(app, LibPlusMainActivity.class).putExtra("menuNum", 2)).setup().get();
		FragmentNavigator.showDetailFragment(a, BookDetailFragment.newInstance(app.getString(R.string.url_suwon_web)
				+ "serviceName=MB_01_02_04_SERVICE&libCode=MA&bookKey=B99MA"), "");
		shown(a, "자료 정보가 없습니다.");
	}

	@Test
	public void leavingTheDetailBeforeAFailedLoad() throws Exception {
		LibPlusMainActivity a = Robolectric.buildActivity(LibPlusMainActivity.class,
				new Intent(app, LibPlusMainActivity.class).putExtra("menuNum", 2)).setup().get();
		FragmentNavigator.showDetailFragment(a, BookDetailFragment.newInstance("https://mobile.library.example:1/"), ""); // nothing answers there
		a.onBackPressed(); // before the answer came
		// Runs the pending back transaction so the detail is gone before the failed load
		// completes. The load is then allowed to finish, and it must not bring a fragment back
		// into details.
		a.getSupportFragmentManager().executePendingTransactions();
		Ui.finishTasks();
		assertEquals(null, top(a));
	}

	@Test
	public void reserveABook() {
		LibPlusMainActivity a = openBook("근대", "한국 근대 소설 선집", true); // on loan to reader2
		view(a, R.id.btnReservation).performClick();
		// The first answer confirms the reservation prompt. Its positive press sends the request,
		// whose success alert is answered by the next call.
		assertTrue(answer().contains("한국 근대 소설 선집 도서를 예약 하시겠습니까?"));
		assertTrue(answer().contains("예약 되었습니다."));
		// After success, both buttons lose their listeners, so the same screen cannot reserve
		// twice.
		assertFalse(view(a, R.id.btnReservation).hasOnClickListeners() || view(a, R.id.btnIll).hasOnClickListeners());

		a.onBackPressed();
		Ui.waitUntil(() -> top(a) instanceof BookSearchFragment);
		// Reopening the book builds a fresh detail whose button works again. The repeat is refused
		// by the answer to the request rather than by the screen.
		tapRow(a, 0);
		shown(a, "한국 근대 소설 선집");
		view(a, R.id.btnReservation).performClick();
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Ui.alertText().contains("이미 예약한 자료입니다."));
	}

	@Test
	public void addToFavourites() {
		LibPlusMainActivity a = openBook("자바", "자바 프로그래밍 입문", true);
		view(a, R.id.btnFavorite).performClick();
		assertTrue(answer().contains("찜 도서로 추가되었습니다."));
		view(a, R.id.btnFavorite).performClick();
		// The second tap is refused with an alert of its own.
		assertTrue(Ui.alertText().contains("이미 찜한 도서입니다."));
	}

	@Test
	public void actionsOnABookAskForALoginFirst() {
		LibPlusMainActivity a = openBook("근대", "한국 근대 소설 선집", false);
		view(a, R.id.btnFavorite).performClick();
		loginAsked(a);
		view(a, R.id.btnReservation).performClick();
		assertTrue(Ui.alert() == null); // no reservation asked for
	}

	@Test
	public void unmannedReservation() {
		LibPlusMainActivity a = openBook("자바", "자바 프로그래밍 입문", true);
		view(a, R.id.btnUnMan).performClick();
		String form = shown(a, "무인예약대에서 회원증으로");
		// The form is prefilled with the book, the current library and the user's phone number
		// split into three boxes.
		assertTrue(form, form.contains("자바 프로그래밍 입문\n김코드\n코딩출판\n중앙도서관") && form.contains("010\n1234\n5678"));
		view(a, R.id.btnApply).performClick();
		// Applying before a pickup point is chosen only raises this prompt.
		assertTrue(answer().contains("수령처를 선택해 주세요."));
		view(a, R.id.btnLibs).performClick();
		// The first row is the prompt itself, so pick(2) chooses the second pickup point.
		assertEquals("수령처를 선택해 주세요.\n중앙도서관 무인예약대\n시청역 무인예약대\n", pick(2));
		((EditText) view(a, R.id.editPhoneNum3)).setText("56");
		// A last part of 2 digits fails the phone format check; 4 digits pass.
		view(a, R.id.btnApply).performClick();
		assertTrue(answer().contains("전화번호 형식이 올바르지 않습니다."));
		((EditText) view(a, R.id.editPhoneNum3)).setText("5678");
		view(a, R.id.btnApply).performClick();
		assertTrue(answer().contains("중앙도서관을 하시겠습니까?"));
		// After the confirmation is answered, the completion alert follows.
		assertTrue(Ui.alertText().contains("무인예약 신청이 완료되었습니다."));
	}

	@Test
	public void interlibraryLoan() {
		LibPlusMainActivity a = openBook("자바", "자바 프로그래밍 입문", true);
		view(a, R.id.btnIll).performClick();
		shown(a, "수령도서관을 선택해 주세요.");
		view(a, R.id.btnApply).performClick();
		assertTrue(answer().contains("수령도서관을 선택해 주세요."));
		view(a, R.id.btnLibs).performClick();
		// pick(1) chooses the first receiving library; the prompt row at index 0 is not a library.
		assertEquals("수령도서관을 선택해 주세요.\n북부도서관\n남부도서관\n동부도서관\n어린이도서관\n", pick(1));
		view(a, R.id.btnApply).performClick();
		assertTrue(answer().contains("상호대차신청을 하시겠습니까?"));
		assertTrue(Ui.alertText().contains("상호대차 신청이 완료되었습니다."));
		// Once the loan is applied, the apply button loses its listener, so it cannot be sent
		// twice.
		assertFalse(view(a, R.id.btnApply).hasOnClickListeners());
	}

	@Test
	public void plusScreenMenuSlots() {
		LibPlusMainActivity a = plus("MA", false);
		String slots = Ui.text(a.findViewById(R.id.mainContentView));
		// The plus screen's slots begin with notices, library info and new books, and leave out
		// the mobile card, which belongs to the my-library screen.
		assertTrue(slots, slots.contains("공지사항\n도서관정보\n신착도서") && !slots.contains("모바일 회원증"));
		view(a, R.id.btnOption).performClick();
		assertEquals("전체\n도서명\n저자\n출판사\n", pick(3));
		assertEquals("출판사", ((Button) view(a, R.id.btnOption)).getText().toString());
		a.findViewById(R.id.layoutPlusMain0).performClick();
		// Slot 0 opens the notice screen as the first back-stack entry, named by its title.
		assertEquals("공지사항", a.getSupportFragmentManager().getBackStackEntryAt(0).getName());
	}

	@Test
	public void myLibraryScreenMenuSlots() {
		MyLibraryMainActivity a = Robolectric.buildActivity(MyLibraryMainActivity.class,
				new Intent(app, MyLibraryMainActivity.class).putExtra("menuNum", 3)).setup().get();
		// The my-library screen holds exactly three slots: card, NFC loan and settings.
		assertEquals("모바일 회원증\nNFC 대출\n설정\n", Ui.text(a.findViewById(R.id.mainContentView)));
		a.findViewById(R.id.layoutPlusMain0).performClick();
		loginAsked(a); // the card asks for a login
	}
}
