/*
 * Tests the app's web screens: the e-book site activity, the two in-app browser activities and the
 * web fragments shown in the library tab's details pane. Robolectric's WebView shadow holds the
 * clients each screen installs, and PostingWebView is registered as a further shadow to record
 * what a view posts. Most tests open a screen, take its WebViewClient or WebChromeClient from the
 * shadow, and call the callbacks directly as the WebView would: link routing through
 * shouldOverrideUrlLoading, the download listener, pop-up windows, script dialogs, certificate
 * errors, location prompts and progress. Intents started are read back from the shadow of the
 * starting activity, and downloads from the DownloadManager shadow.
 */
package app.web;

import static android.content.Context.DOWNLOAD_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.fragment.FragmentNavigator;
import app.library.menu.LibraryMenu;
import app.main.MainActivity;
import app.userdb.LibraryDbHelper;
import ebook.fragment.EbookWebFragment;
import ebook.fragment.LoginWebFragment;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.ebook.EbookMainWebViewActivity;
import eco.app.suwonlibrary.activity.ebook.homepageWebViewActivity;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.common.web.HomePageWebView;
import support.PostingWebView;
import support.Ui;

/** The e-book site view, the in-app browser, the web page fragment and the browser chrome they share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class WebScreensTest {
	private Application app;
	/**
	 * The library tab built fresh for each test; fragments go into its details pane, and the
	 * intents they start are read from it.
	 */
	private LibMainActivity tab;

	@Before
	public void libraryTab() throws Exception {
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		Ui.syncLibraries(app);
		// menuNum 0 opens the library tab, the host the fragment tests need.
		tab = Robolectric.buildActivity(LibMainActivity.class, new Intent(app, LibMainActivity.class).putExtra("menuNum", 0)).setup().get();
	}

	private static <T extends Activity> T start(Class<T> type, Intent started) {
		// setup() takes the activity through onCreate and onResume, so its WebView exists and has
		// been given its first page or post.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/**
	 * Each of the screens puts its WebView under R.id.libWebView, so one lookup serves all of
	 * them.
	 */
	private static WebView web(View root) {
		return root.findViewById(R.id.libWebView);
	}

	private static WebViewClient client(WebView w) {
		// The client the screen installed, taken from the shadow, so its callbacks can be called
		// as the WebView would call them.
		return shadowOf(w).getWebViewClient();
	}

	private static Intent next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call gives the next intent
		// and null once none is left; the tests rely on that order.
		return shadowOf(a).getNextStartedActivity();
	}

	/** No app takes the link but the store does (and startActivity fails for what nothing takes, as on a device). */
	private void onlyTheStoreIsInstalled() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
		// The store's activity is registered so that an intent for it can resolve.
		pm.addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		// The filter needs CATEGORY_DEFAULT, because an implicit startActivity only matches
		// filters that carry it.
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		pm.addIntentFilterForActivity(store, market);
		// From here on, startActivity throws ActivityNotFoundException for an intent that no
		// registered activity takes.
		shadowOf(app).checkActivities(true);
	}

	private EbookWebFragment openFragment(String url) {
		// as LibraryMenu.openLoginUrl and the library tab's keyword search open it
		FragmentNavigator.replaceDetailFragment(tab, EbookWebFragment.newInstance(url), "");
		// Idling the main looper runs the pending transaction, so R.id.details holds the fragment
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (EbookWebFragment) tab.getSupportFragmentManager().findFragmentById(R.id.details);
	}

	// The e-book site gets the user's id and name posted to its login check, as openEbook starts it
	@Test
	public void ebookSitePostsTheUsersIdAndName() throws Exception {
		// openEbook is private in MainActivity, so it is reached through reflection and invoked on
		// the library tab, which is a MainActivity.
		Method openEbook = MainActivity.class.getDeclaredMethod("openEbook", String.class, String.class, String.class);
		openEbook.setAccessible(true);
		openEbook.invoke(tab, "reader1", "김독서", "https://ebook.library.example/Login_Check_mobile.asp");
		// The e-book screen is started from the very intent openEbook sent, extras and all.
		EbookMainWebViewActivity a = start(EbookMainWebViewActivity.class, next(tab));

		// Shadow.extract returns the PostingWebView shadow because @Config registers it for
		// WebView.
		PostingWebView w = Shadow.extract(web(a.getWindow().getDecorView()));
		assertEquals("https://ebook.library.example/Login_Check_mobile.asp", w.postedUrl);
		// the form's values URL-encoded as UTF-8
		assertArrayEquals("user_id=reader1&user_name=%EA%B9%80%EB%8F%85%EC%84%9C".getBytes(), w.postedData);
		// The e-book screen hides the library picker button.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnMyLibrary).getVisibility());

		// the loan list's "Ebook" start has no user name: the screen still opens and posts it as null
		openEbook.invoke(tab, "reader1", null, "https://ebook.library.example/Login_Check_mobile.asp");
		w = Shadow.extract(web(start(EbookMainWebViewActivity.class, next(tab)).getWindow().getDecorView()));
		assertArrayEquals("user_id=reader1&user_name=null".getBytes(), w.postedData);
	}

	@Test
	public void ebookLoginPostsItsValuesEncoded() {
		EbookMainWebViewActivity a = start(EbookMainWebViewActivity.class, new Intent(app, EbookMainWebViewActivity.class)
				.putExtra("webViewUrl", "https://ebook.library.example/login.asp").putExtra("userId", "reader1").putExtra("passwd", "p&ss+1%"));
		PostingWebView w = Shadow.extract(web(a.getWindow().getDecorView()));
		// Each value is form-encoded: p&ss+1% becomes p%26ss%2B1%25, so the & and + in the
		// password cannot split the body into extra fields.
		assertEquals("id=reader1&passwd=p%26ss%2B1%25&url=gps&ret_url=", w.postedBody);
	}

	@Test
	public void linksOnTheEbookSite() {
		EbookMainWebViewActivity a = start(EbookMainWebViewActivity.class, new Intent(app, EbookMainWebViewActivity.class)
				.putExtra("webViewUrl", "https://ebook.library.example/Login_Check_mobile.asp").putExtra("userId", "reader1").putExtra("userName", "김독서"));
		WebView w = web(a.getWindow().getDecorView());
		WebViewClient c = client(w);
		// A page on the same site stays in the WebView (false).
		assertFalse(c.shouldOverrideUrlLoading(w, "https://ebook.library.example/list.asp"));
		// The e-book loan-list scheme is consumed and starts nothing.
		assertTrue(c.shouldOverrideUrlLoading(w, "suwonebookloanlist://open"));
		assertNull(next(a));
		// An intent: URI is parsed into an intent for its package, with the browsable category
		// set.
		assertTrue(c.shouldOverrideUrlLoading(w, "intent://view?id=7#Intent;scheme=ebook;package=com.example.reader;end"));
		Intent app1 = next(a);
		assertEquals("com.example.reader", app1.getPackage());
		assertTrue(app1.hasCategory(Intent.CATEGORY_BROWSABLE));

		// no app for the link: the e-book viewer's store page
		onlyTheStoreIsInstalled();
		assertTrue(c.shouldOverrideUrlLoading(w, "wjopms://open?book=7"));
		// A link in this scheme with no app for it falls back to one fixed store page.
		assertEquals("market://details?id=com.wjopms.ebooklibrary", next(a).getDataString());
		assertTrue(c.shouldOverrideUrlLoading(w, "intent://view?id=7#Intent;scheme=ebook;package=com.example.reader;end"));
		// For an intent: URI the store page is built from the package the URI names.
		assertEquals("market://details?id=com.example.reader", next(a).getDataString());
	}

	// A menu opens the in-app browser with its page and title
	@Test
	public void inAppBrowserShowsPageAndTitle() {
		LibraryMenu.openMenu(tab, "FACEBOOK");
		Intent started = next(tab);
		// The browser is started with the intent the menu sent.
		HomePageWebView a = start(HomePageWebView.class, started);
		String page = shadowOf(web(a.getWindow().getDecorView())).getLastLoadedUrl();
		assertTrue(page.startsWith("https://www.facebook.com/"));
		// The page loaded is exactly the webViewUrl extra the menu passed.
		assertEquals(started.getStringExtra("webViewUrl"), page);
		assertEquals("도서관 페이스북", ((TextView) a.findViewById(R.id.textMenuTitle)).getText().toString());
		// The browser hides the logo layout.
		assertEquals(View.GONE, a.findViewById(R.id.layoutLogo).getVisibility());
		a.findViewById(R.id.layoutClose).performClick();
		assertTrue(a.isFinishing());

		// no page given: a notice and the screen closes
		HomePageWebView none = start(HomePageWebView.class, new Intent(app, HomePageWebView.class));
		// With no webViewUrl extra, the browser shows a toast and finishes.
		assertEquals("관리자에게 문의하세요.", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void pdfLinkDownloadsThenOpensThroughFileProvider() {
		// the device's public folders lie under its external storage, as FileProvider's external-path expects
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/event"));
		WebView w = web(a.getWindow().getDecorView());
		// A fileDown.do link is handed to DownloadManager instead of being loaded.
		client(w).shouldOverrideUrlLoading(w, "https://www.library.example/fileDown.do?file_name=event.pdf");

		ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(DOWNLOAD_SERVICE));
		assertEquals(1, dm.getRequestCount());
		DownloadManager.Request r = dm.getRequest(0);
		// The file is saved under Download/cityLibrary, named by the link's file_name parameter.
		assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/cityLibrary/event.pdf"));
		assertEquals("application/pdf", shadowOf(r).getMimeType());
		assertEquals("다운로드 시작.", ShadowToast.getTextOfLatestToast());

		shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The completion broadcast reaches the screen's receiver only after the looper idles.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = next(a);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The viewer gets a content URI from the app's provider in place of a file path, which is
		// why the intent carries the read grant.
		assertEquals("content://eco.app.suwonlibrary.provider/download/cityLibrary/event.pdf", open.getDataString());
		assertEquals("application/pdf", open.getType());
		assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void otherSchemesGoToTheirAppOnly() {
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/"));
		WebView w = web(a.getWindow().getDecorView());
		// tel: goes to the dialer rather than loading.
		assertTrue(client(w).shouldOverrideUrlLoading(w, "tel:0311234567"));
		assertEquals("tel:0311234567", next(a).getDataString());
		onlyTheStoreIsInstalled();
		assertTrue(client(w).shouldOverrideUrlLoading(w, "intent://view#Intent;scheme=ebook;package=com.example.reader;end"));
		assertEquals("market://details?id=com.example.reader", next(a).getDataString());
	}

	@Test
	public void failedDownloadIsNotOpened() {
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/event"));
		WebView w = web(a.getWindow().getDecorView());
		client(w).shouldOverrideUrlLoading(w, "https://www.library.example/fileDown.do?file_name=event.pdf");
		DownloadManager.Request r = shadowOf((DownloadManager) a.getSystemService(DOWNLOAD_SERVICE)).getRequest(0);
		// A failed status on the same download.
		shadowOf(r).setStatus(DownloadManager.STATUS_FAILED);
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		// A failed download starts no viewer.
		assertNull(next(a));
	}

	// The fragment shows its page; the history buttons and back walk the page history, then back leaves
	@Test
	public void pageWithHistoryButtonsAndBack() {
		EbookWebFragment f = openFragment("https://www.library.example/discovery/accessionBook?login=Y");
		WebView w = web(f.getView());
		assertEquals("https://www.library.example/discovery/accessionBook?login=Y", shadowOf(w).getLastLoadedUrl());
		// A link within the site loads in the fragment's WebView.
		assertFalse(client(w).shouldOverrideUrlLoading(w, "https://www.library.example/detail?id=1"));
		// the WebView's history as it records the two pages loaded
		shadowOf(w).pushEntryToHistory("https://www.library.example/discovery/accessionBook?login=Y");
		shadowOf(w).pushEntryToHistory("https://www.library.example/detail?id=1");

		f.getView().findViewById(R.id.bottomHistoryPreLayout).performClick();
		// The history bar's back layout steps back one page.
		assertEquals("https://www.library.example/discovery/accessionBook?login=Y", w.getUrl());
		f.getView().findViewById(R.id.bottomHistoryNextBtn).performClick();
		assertEquals("https://www.library.example/detail?id=1", w.getUrl());

		// With history left, the activity's back goes back in the page first.
		tab.onBackPressed();
		assertEquals("https://www.library.example/discovery/accessionBook?login=Y", w.getUrl());
		tab.onBackPressed();
		// At the first page, back pops the fragment, and idling lets that pop run.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(tab.getSupportFragmentManager().findFragmentById(R.id.details));
		// Leaving the page does not close the library tab.
		assertFalse(tab.isFinishing());
	}

	@Test
	public void eachFragmentLoadsItsOwnPage() {
		EbookWebFragment first = EbookWebFragment.newInstance("https://www.library.example/guide");
		// A second instance is made but never shown, so the first must still load its own URL;
		// shared state between instances would show up here.
		EbookWebFragment.newInstance("https://www.library.example/other");
		FragmentNavigator.replaceDetailFragment(tab, first, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://www.library.example/guide", shadowOf(web(first.getView())).getLastLoadedUrl());

		LoginWebFragment login = LoginWebFragment.newInstance("https://www.library.example/login", "reader1", "pass1234", "sk");
		LoginWebFragment.newInstance("https://www.library.example/other", "reader2", "", "sk");
		FragmentNavigator.replaceDetailFragment(tab, login, "");
		shadowOf(Looper.getMainLooper()).idle();
		PostingWebView w = Shadow.extract(web(login.getView()));
		assertEquals("https://www.library.example/login", w.postedUrl);
		// This fragment's login post adds apl_code=app and leaves ret_url empty.
		assertEquals("id=reader1&passwd=pass1234&url=sk&ret_url=&apl_code=app", w.postedBody);
	}

	@Test
	public void ebookPagesNeedACertifiedLogin() {
		EbookWebFragment f = openFragment("https://www.library.example/guide");
		WebView w = web(f.getView());
		// A link to the e-book host is held back while no certified user is stored, and the login
		// popup opens in its place.
		assertTrue(client(w).shouldOverrideUrlLoading(w, "http://ebook.library.example/main.asp"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab.getSupportFragmentManager().findFragmentByTag("LibLoginPopupDialog") != null);

		// as the login popup stores a certified user
		new LibraryDbHelper(tab).saveUserInfo(tab, "reader1", "pass1234", "ebook1", "ebpw1", "U0001", "Y");
		// Once the record is stored, the same link loads normally.
		assertFalse(client(w).shouldOverrideUrlLoading(w, "http://ebook.library.example/main.asp"));
	}

	@Test
	public void appLinksLeaveThePage() {
		WebView w = web(openFragment("https://www.library.example/guide").getView());
		assertTrue(client(w).shouldOverrideUrlLoading(w, "intent://view?id=7#Intent;scheme=ebook;package=com.example.reader;end"));
		Intent i = next(tab);
		assertEquals("com.example.reader", i.getPackage());
		assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue(client(w).shouldOverrideUrlLoading(w, "contentsportal://play?cid=3"));
		i = next(tab);
		assertEquals("contentsportal://play?cid=3", i.getDataString());
		// The content player's link is started as a new task.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(client(w).shouldOverrideUrlLoading(w, "tel:0311234567"));
		assertEquals("tel:0311234567", next(tab).getDataString());

		onlyTheStoreIsInstalled();
		assertTrue(client(w).shouldOverrideUrlLoading(w, "intent://view#Intent;scheme=ebook;package=com.example.reader;end"));
		// An intent: URI with no app for it goes to the store page of the package it names.
		assertEquals("market://details?id=com.example.reader", next(tab).getDataString());
	}

	@Test
	public void attachmentDownloadsUnderDownloads() {
		WebView w = web(openFragment("https://www.library.example/guide").getView());
		// The filename in the Content-Disposition value includes a folder part.
		shadowOf(w).getDownloadListener().onDownloadStart("https://www.library.example/file?id=3", "UA/1",
				"inline: filename=\"guide/rules.pdf\"", "application/pdf", 1000);
		ShadowDownloadManager dm = shadowOf((DownloadManager) tab.getSystemService(DOWNLOAD_SERVICE));
		assertEquals(1, dm.getRequestCount());
		DownloadManager.Request r = dm.getRequest(0);
		// Only the last part of the name is kept, so guide/rules.pdf is saved as
		// Download/rules.pdf.
		assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/rules.pdf"));
		assertEquals("이용안내", shadowOf(r).getTitle().toString());
		assertEquals("application/pdf", shadowOf(r).getMimeType());
		assertEquals("Downloading File : 이용안내", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadWithoutContentDisposition() {
		WebView w = web(openFragment("https://www.library.example/guide").getView());
		// A null Content-Disposition does not stop the fragment's listener.
		shadowOf(w).getDownloadListener().onDownloadStart("https://www.library.example/file?id=3", "UA/1", null, "application/pdf", 1000);
		homepageWebViewActivity page = start(homepageWebViewActivity.class, new Intent(app, homepageWebViewActivity.class).putExtra("webViewUrl", "https://www.library.example/"));
		shadowOf(web(page.getWindow().getDecorView())).getDownloadListener().onDownloadStart("https://www.library.example/file?id=4", "UA/1", null, "application/pdf", 1000);
		// Two requests in all: one from the fragment and one from the second browser activity.
		assertEquals(2, shadowOf((DownloadManager) tab.getSystemService(DOWNLOAD_SERVICE)).getRequestCount());
	}

	// links to a scheme no installed app takes (nor the store) leave each screen as it is
	@Test
	public void linkForNoInstalledApp() {
		// Here no store is registered, so every tel: intent fails to resolve.
		shadowOf(app).checkActivities(true);
		WebView w = web(openFragment("https://www.library.example/guide").getView());
		// Each screen still consumes the link and stays as it was.
		assertTrue(client(w).shouldOverrideUrlLoading(w, "tel:0311234567"));
		FragmentNavigator.replaceDetailFragment(tab, LoginWebFragment.newInstance("https://www.library.example/login", "reader1", "", "sk"), "");
		shadowOf(Looper.getMainLooper()).idle();
		w = web(tab.getSupportFragmentManager().findFragmentById(R.id.details).getView());
		assertTrue(client(w).shouldOverrideUrlLoading(w, "tel:0311234567"));
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/"));
		w = web(a.getWindow().getDecorView());
		assertTrue(client(w).shouldOverrideUrlLoading(w, "tel:0311234567"));
		homepageWebViewActivity page = start(homepageWebViewActivity.class, new Intent(app, homepageWebViewActivity.class).putExtra("webViewUrl", "https://www.library.example/"));
		w = web(page.getWindow().getDecorView());
		assertTrue(client(w).shouldOverrideUrlLoading(w, "tel:0311234567"));
		// Asks the browser to open a pop-up window, as a page's window.open would.
		shadowOf(w).getWebChromeClient().onCreateWindow(w, true, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, w.new WebViewTransport()));
		WebView popup = (WebView) ((LinearLayout) page.findViewById(R.id.layoutPopup)).getChildAt(0);
		// The pop-up has its own client, which routes links the same way.
		assertTrue(client(popup).shouldOverrideUrlLoading(popup, "tel:0311234567"));

		// the content player's link: its store page
		onlyTheStoreIsInstalled();
		assertTrue(client(popup).shouldOverrideUrlLoading(popup, "contentsportal://play?cid=3"));
		// The content player's scheme falls back to its store page.
		assertEquals("market://details?id=com.conpo.CPDRMPlayer", next(page).getDataString());
	}

	// A page's pop-up window opens in the pop-up layout and the back-history button closes it
	@Test
	public void popupWindowOpensInThePopupLayout() {
		EbookWebFragment f = openFragment("https://www.library.example/guide");
		WebView w = web(f.getView());
		LinearLayout popups = f.getView().findViewById(R.id.layoutPopup);
		WebView.WebViewTransport transport = w.new WebViewTransport();
		// onCreateWindow returns true after it adds the new view to the pop-up layout.
		assertTrue(shadowOf(w).getWebChromeClient().onCreateWindow(w, true, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
		assertEquals(1, popups.getChildCount());
		WebView popup = (WebView) popups.getChildAt(0);
		// The pop-up is handed back through the transport, which is how the WebView connects the
		// new window to the page.
		assertSame(popup, transport.getWebView());
		// The pop-up has script enabled like its parent page.
		assertTrue(popup.getSettings().getJavaScriptEnabled());

		// the pop-up's own links: web pages load in it, app links go to their app
		assertFalse(client(popup).shouldOverrideUrlLoading(popup, "https://www.library.example/popup2"));
		assertTrue(client(popup).shouldOverrideUrlLoading(popup, "tel:0311234567"));
		assertEquals("tel:0311234567", next(tab).getDataString());

		// The history bar's back button closes an open pop-up.
		f.getView().findViewById(R.id.bottomHistoryPreBtn).performClick();
		assertEquals(0, popups.getChildCount());
		// the page closes its pop-up itself
		shadowOf(w).getWebChromeClient().onCreateWindow(w, true, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, w.new WebViewTransport()));
		// onCloseWindow removes the pop-up view it is given.
		shadowOf(w).getWebChromeClient().onCloseWindow((WebView) popups.getChildAt(0));
		assertEquals(0, popups.getChildCount());
	}

	@Test
	public void scriptAlertAndConfirm() {
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/"));
		WebView w = web(a.getWindow().getDecorView());
		WebChromeClient chrome = shadowOf(w).getWebChromeClient();
		Boolean[] answer = new Boolean[1];
		// The receiver records whether the result was confirmed (true) or cancelled (false).
		JsResult alert = new JsResult(r -> answer[0] = r.getResult());
		// Returning true means the app shows the alert itself.
		assertTrue(chrome.onJsAlert(w, "https://www.library.example/", "예약되었습니다.", alert));
		assertTrue(Ui.alertText().contains("예약되었습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// OK on the alert confirms the result.
		assertEquals(Boolean.TRUE, answer[0]);

		JsResult confirm = new JsResult(r -> { });
		chrome.onJsConfirm(w, "https://www.library.example/", "취소하시겠습니까?", confirm);
		assertTrue(Ui.alertText().contains("취소하시겠습니까?"));
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button cancels the confirm result, and the dialog closes.
		assertTrue(shadowOf(confirm).wasCancelled());
		assertNull(Ui.alert());
	}

	@Test
	public void brokenCertificateIsNeverTrusted() {
		EbookMainWebViewActivity ebook = start(EbookMainWebViewActivity.class, new Intent(app, EbookMainWebViewActivity.class)
				.putExtra("webViewUrl", "https://ebook.library.example/Login_Check_mobile.asp").putExtra("userId", "reader1").putExtra("userName", "김독서"));
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/"));
		WebView w = web(a.getWindow().getDecorView());
		shadowOf(w).getWebChromeClient().onCreateWindow(w, true, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, w.new WebViewTransport()));
		WebView popup = (WebView) ((LinearLayout) a.findViewById(R.id.layoutPopup)).getChildAt(0);
		// The same error goes to the e-book screen, the browser and the browser's pop-up.
		for (WebView view : new WebView[] {web(ebook.getWindow().getDecorView()), w, popup}) {
			String[] answer = new String[1];
			SslErrorHandler handler = new SslErrorHandler() {
				@Override public void proceed() { answer[0] = "proceed"; }
				@Override public void cancel() { answer[0] = "cancel"; }
			};
			// An untrusted-certificate error, with no validity dates on the certificate.
			client(view).onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED,
					new SslCertificate("www.library.example", "www.library.example", (Date) null, (Date) null), "https://www.library.example/"));
			assertTrue(Ui.alertText().contains("계속 진행하시겠습니까?"));
			// Even after the positive button of the prompt is pressed, the handler receives
			// cancel.
			Ui.press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("cancel", answer[0]);
		}
	}

	@Test
	public void locationOnlyForAnOriginTheUserAllows() {
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/"));
		WebChromeClient chrome = shadowOf(web(a.getWindow().getDecorView())).getWebChromeClient();
		Boolean[] allowed = new Boolean[1];
		chrome.onGeolocationPermissionsShowPrompt("https://www.library.example/", (origin, allow, retain) -> allowed[0] = allow);
		// Nothing is answered until the user responds to the prompt.
		assertNull(allowed[0]);
		// The prompt names the origin that asks.
		assertTrue(Ui.alertText().contains("https://www.library.example/"));
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		// Refusing answers allow = false.
		assertEquals(Boolean.FALSE, allowed[0]);
	}

	@Test
	public void loadingSpinnerUntilThePageIsLoaded() {
		HomePageWebView a = start(HomePageWebView.class, new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "https://www.library.example/"));
		WebView w = web(a.getWindow().getDecorView());
		WebChromeClient chrome = shadowOf(w).getWebChromeClient();
		// Partway through the load, the spinner shows.
		chrome.onProgressChanged(w, 30);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals("로딩 중입니다.", shadowOf(spinner).getMessage().toString());
		// At 100 the page is loaded, and the spinner is dismissed.
		chrome.onProgressChanged(w, 100);
		assertFalse(spinner.isShowing());
	}
}
