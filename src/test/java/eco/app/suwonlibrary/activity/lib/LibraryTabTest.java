/*
 * Exercises the library tab screen that LibTabBase's start() opens. It covers the favourite-menu
 * grid paged with arrows and indicator dots, whether labels fit on a phone-sized screen, banner
 * notices opening a web screen, the keyword search URL built with and without a login, and the
 * search-option popup. Every test calls start() first. The activity, app and the helpers shown,
 * started, login, enc and webUrl all come from LibTabBase.
 */
package eco.app.suwonlibrary.activity.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.libinfo.NoticeListFragment;
import app.main.LibTabBase;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.common.web.HomePageWebView;
import favorite.FavoriteMenu;
import support.Ui;

/** The library tab's menu grid, banner notices, keyword search and search options. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest extends LibTabBase {

	/**
	 * Both indicators, for menus and for banners, are ViewGroups with one child dot per page, so
	 * the child count equals the page count.
	 */
	private ViewGroup dots(int id) {
		return act.findViewById(id);
	}

	/** A second passes and the screen is drawn: a page that was set slides into place. */
	private void slide() {
		// idleFor runs the paging animation's delayed frames. Drawing the decor view then lets
		// ViewPager finish its scroll, because it computes the scroll during draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		act.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void menuGridPagedWithArrowsAndDots() {
		start();
		ViewPager pager = act.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount()); // 16 favourite menus of the database, 9 a page
		assertEquals(2, dots(R.id.menu_indicator).getChildCount());
		View left = act.findViewById(R.id.imageLeft), right = act.findViewById(R.id.imageRight);
		View cell = pager.findViewWithTag("LIB_NOTICE");
		assertEquals("공지사항버튼. 도서관 공지사항", cell.getContentDescription());
		assertEquals("공지사항", ((TextView) ((ViewGroup) cell).getChildAt(1)).getText().toString());

		// On the last of the two pages, the right arrow is disabled and the left one enabled with
		// the second dot selected. Going back disables the left arrow.
		right.performClick();
		slide();
		assertFalse(right.isEnabled());
		assertTrue(left.isEnabled());
		assertTrue(dots(R.id.menu_indicator).getChildAt(1).isSelected());
		left.performClick();
		slide();
		assertFalse(left.isEnabled());

		pager.findViewWithTag("LIB_NOTICE").performClick();
		// A click on a menu cell opens that menu's screen in the tab; for LIB_NOTICE that screen
		// is NoticeListFragment.
		assertTrue(shown(null) instanceof NoticeListFragment);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as a phone measures it, so long labels wrap
	public void everyMenuLabelShowsWholeOnAPhone() {
		start();
		ViewPager pager = act.findViewById(R.id.pager);
		// Every menu flagged Y must fit its cell: the label ends inside the cell, and the laid-out
		// text is no taller than the label, so no line is cut. The menu name is the failure
		// message.
		for (FavoriteMenu menu : new LibraryDbHelper(app).getMenuList(null, "Y")) {
			ViewGroup cell = pager.findViewWithTag(menu.getMenuId());
			TextView label = (TextView) cell.getChildAt(1);
			assertTrue(menu.getMenuName(), label.getBottom() <= cell.getHeight() && label.getLayout().getHeight() <= label.getHeight());
		}
	}

	@Test
	public void bannerNoticesOpenInTheBrowser() {
		start();
		Ui.waitUntil(() -> dots(R.id.indicator).getChildCount() == 1); // two banners (all libraries, MA): one page
		// Banner cells are tagged with their link URL, and the image child carries the spoken
		// description.
		View cell = ((ViewPager) act.findViewById(R.id.popupPager)).findViewWithTag("https://mobile.library.example:8443/LibWebService/page/event");
		assertEquals("여름 독서 행사. 외부링크로 이동합니다.", ((ViewGroup) cell).getChildAt(0).getContentDescription());
		cell.performClick();
		// A banner click starts HomePageWebView, passing the link in the webViewUrl extra.
		Intent i = started();
		assertEquals(HomePageWebView.class.getName(), i.getComponent().getClassName());
		assertEquals("https://mobile.library.example:8443/LibWebService/page/event", i.getStringExtra("webViewUrl"));
	}

	@Test
	public void keywordSearchOpensTheSitesSearchWithEncryptedIdAndName() throws Exception {
		start();
		// Logging in adds the encrypted ebook id ebook1 and the user's name to the search URL.
		login("reader1", "pass1234");
		((EditText) act.findViewById(R.id.editSearch)).setText(" 자바 ");
		act.findViewById(R.id.btnSearch).performClick();
		// The keyword is trimmed of its surrounding spaces and percent-encoded in UTF-8 as a path
		// segment.
		assertEquals("https://www.library.example/search/keyword/%EC%9E%90%EB%B0%94?userId=" + enc("ebook1") + "&userName=" + enc("김독서") + "&manageCode=MA&login=Y&app=1", webUrl());
	}

	@Test
	public void searchRules() {
		start();
		EditText edit = act.findViewById(R.id.editSearch);
		edit.setText("  ");
		// A blank keyword made only of spaces is refused with an alert before any search, here
		// from the button at btnSearchIll.
		act.findViewById(R.id.btnSearchIll).performClick();
		assertTrue(Ui.alertText().contains("검색어를 입력하세요."));
		Ui.press(android.content.DialogInterface.BUTTON_POSITIVE);
		// not logged in: the keyboard's search key searches with no id and no name
		edit.setText("자바");
		// The keyboard's search action runs the same search as the button. With no login, userId
		// and userName are empty.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("https://www.library.example/search/keyword/%EC%9E%90%EB%B0%94?userId=&userName=&manageCode=MA&login=Y&app=1", webUrl());
	}

	@Test
	public void keywordWithSpacesAndMarksStaysOneTerm() {
		start();
		((EditText) act.findViewById(R.id.editSearch)).setText("C# & C++/STL?");
		act.findViewById(R.id.btnSearch).performClick();
		// Spaces become %20 rather than +, and '#', '&', '/' and '?' are escaped, so the whole
		// text stays one path segment and no query is split off.
		assertEquals("https://www.library.example/search/keyword/C%23%20%26%20C%2B%2B%2FSTL%3F?userId=&userName=&manageCode=MA&login=Y&app=1", webUrl());
	}

	@Test
	public void searchOptionPopup() {
		start();
		act.findViewById(R.id.btnOption).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		// Position 2 picks the third entry. The button takes its text, the tag "2" and a matching
		// description, and the popup closes.
		list.performItemClick(null, 2, 2);
		TextView option = act.findViewById(R.id.btnOption);
		assertEquals("저자", option.getText().toString());
		assertEquals("2", option.getTag());
		assertEquals("소장도서 검색조건 버튼. 현재 저자 선택됨.", option.getContentDescription());
		assertFalse(popup.isShowing());
	}
}
