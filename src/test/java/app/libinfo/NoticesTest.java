package app.libinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fragment.FragmentNavigator;
import app.library.menu.LibraryMenu;
import eco.app.suwonlibrary.PopupActivity;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import helper.LibUtils;
import support.Ui;

/** Notice list and detail, the library pop-up notice, the service guide pages. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		Ui.syncLibraries(app); // the startup's library sync
	}

	private LibMainActivity libraryTab() {
		return Robolectric.buildActivity(LibMainActivity.class, new Intent().putExtra("menuNum", 0)).setup().get();
	}

	private ListView openNotices(LibMainActivity tab) {
		LibraryMenu.openMenu(tab, "LIB_NOTICE");
		ListView list = tab.findViewById(R.id.listViewBook);
		Ui.waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** The row as the list draws it when it comes into view. */
	private static String row(ListView list, int position) {
		return Ui.text(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void noticeListOfTheLibrary() {
		ListView list = openNotices(libraryTab());
		assertEquals(10, list.getAdapter().getCount()); // MA's and all libraries' notices, newest first, no footer
		assertEquals("도서관 자원봉사자 모집 (35)\n전체\n관리자\n2024-08-20\n", row(list, 0));
		assertEquals("NFC 대출 시범 운영\n중앙도서관\n중앙도서관\n2024-06-01\n", row(list, 6));
		assertEquals(" 모바일 회원증 이용 안내\n전체\n관리자\n2024-03-01\n", row(list, 9)); // pinned: icon and a space
	}

	@Test
	public void libraryChangeReloadsAllLibrariesAndPages() {
		LibMainActivity tab = libraryTab();
		ListView list = openNotices(tab);
		tab.changeLibrary("ALL", ""); // what the library picker's "전체" row calls
		Ui.waitUntil(() -> list.getAdapter().getCount() == 31); // page 1 (30) and the loading footer
		assertEquals("어린이도서관 강좌 수강생 모집 (34)\n어린이도서관\n어린이도서관\n2024-08-18\n", row(list, 1)); // not MA's
		list.setSelection(29); // scrolled to the last row
		Ui.waitUntil(() -> list.getAdapter().getCount() == 35); // page 2 (5), the footer gone
		assertEquals(" 모바일 회원증 이용 안내\n전체\n관리자\n2024-03-01\n", row(list, 34));
	}

	@Test
	public void libraryChangedWhileTheFirstPageLoads() {
		LibMainActivity tab = libraryTab();
		LibraryMenu.openMenu(tab, "LIB_NOTICE");
		tab.changeLibrary("ALL", ""); // before MA's page came
		ListView list = tab.findViewById(R.id.listViewBook);
		Ui.waitUntil(() -> list.getAdapter() != null);
		assertEquals(31, list.getAdapter().getCount()); // all libraries' page 1 and the loading footer, no MA page before it
	}

	@Test
	public void noticeDetailFromTheList() {
		LibMainActivity tab = libraryTab();
		ListView list = openNotices(tab);
		list.performItemClick(list.getChildAt(0), 0, 0); // the first row
		TextView title = tab.findViewById(R.id.textNoticeTitle);
		Ui.waitUntil(() -> title.isShown());
		assertEquals("도서관 자원봉사자 모집 (35)\n관리자\n2024-08-20\n", Ui.text(tab.findViewById(R.id.layoutNoticeInfo)));
		WebView body = tab.findViewById(R.id.webviewContent);
		assertEquals("<p>서가 정리 자원봉사자를 모집합니다.</p>", shadowOf(body).getLastLoadDataWithBaseURL().data); // as markup, not as a data: URL that a '#' or '%' would cut
	}

	@Test
	public void leavingTheDetailBeforeAFailedLoad() throws Exception {
		LibMainActivity tab = libraryTab();
		FragmentNavigator.showDetailWithMenu(tab, NoticeDetailFragment.newInstance("https://mobile.library.example:1/"), "상세보기"); // nothing answers there
		tab.onBackPressed(); // before the answer came
		tab.getSupportFragmentManager().executePendingTransactions();
		Ui.finishTasks();
		assertEquals(0, tab.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void removedNoticeShowsTheServerMessage() {
		LibMainActivity tab = libraryTab();
		String url = app.getString(R.string.url_suwon_web) + "serviceName=MB_01_03_01_SERVICE&noticeNo=99"; // a list row's DetailUrl
		FragmentNavigator.showDetailWithMenu(tab, NoticeDetailFragment.newInstance(url), "상세보기");
		TextView noData = tab.findViewById(R.id.textNoData);
		Ui.waitUntil(() -> noData.isShown());
		assertEquals("공지사항이 없습니다.", noData.getText().toString());
		assertEquals(View.GONE, tab.findViewById(R.id.layoutNoticeInfo).getVisibility());
	}

	@Test
	public void libraryPopupNotice() {
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
		TextView content = popup.findViewById(R.id.content);
		Ui.waitUntil(() -> content.length() > 0);
		assertEquals("중앙도서관 휴관 안내: 매주 월요일은 휴관입니다.", content.getText().toString());
		popup.findViewById(R.id.close).performClick();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void libraryWithoutPopupShowsNoText() {
		LibUtils.putStringPref(app, app.getString(R.string.lib_code), "MB"); // its pop-up notice is off
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
		Ui.waitUntil(() -> popup.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
		assertEquals("", ((TextView) popup.findViewById(R.id.content)).getText().toString());
		assertEquals(null, Ui.alert());
	}

	@Test
	public void serviceGuidePage() {
		LibMainActivity tab = libraryTab();
		LibraryMenu.openMenu(tab, "LIB_SERVICE_INF");
		tab.findViewById(R.id.serviceInfTrans).performClick();
		WebView web = tab.findViewById(R.id.libWebView);
		assertEquals("https://www.portal.example/sk/html/01_guide/guide0803.asp", shadowOf(web).getLastLoadedUrl());
	}
}
