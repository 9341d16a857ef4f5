/*
 * Robolectric tests for the library-info screen in its two hosts: the activity the tab bar starts,
 * and the fragment that LibraryMenu.openMenu adds under the tag "도서관정보". Before each test the
 * local server is started, the server's library list is synced into the app, and LibMainActivity
 * is built. Each shared check method takes the root view from openTab or openMenuScreen, so one
 * body covers both hosts. tap, press and waitForGrid block until the progress layout is GONE,
 * which is how the tests wait for the screen's background loads. The map checks read and call
 * GoogleMap's listener fields by reflection, acting as the map renderer.
 */
package app.libinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import app.library.menu.LibraryMenu;
import app.library.parse.LibraryResponseParser;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;
import crypto.CryptoHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.lib.LibPlusInfoActivity;
import eco.app.suwonlibrary.common.web.HomePageWebView;
import helper.LibUtils;
import support.Ui;

/** Library lists, detail, map marker, homepage and phone on the library-info tab and the menu screen. */
@RunWith(RobolectricTestRunner.class)
public class LibraryInfoTest {
	private Application app;
	private LibMainActivity main;
	/**
	 * The list that Ui.syncLibraries returned, in server order, so index 2 is 남부도서관. Tests edit or
	 * append entries and then bind or save them.
	 */
	private ArrayList<LibraryInfo2> libs;

	@Before
	public void syncLibraries() throws Exception {
		// The server has to be running before the sync requests it.
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		libs = Ui.syncLibraries(app); // the start's library sync, as the splash calls it
		// setup() runs create, start and resume, so the views exist before any test clicks them.
		main = Robolectric.buildActivity(LibMainActivity.class, new Intent().putExtra("menuNum", 0)).setup().get();
	}

	/** The tab as the tab bar starts it; gives the screen's scroll view. */
	private View openTab() {
		main.findViewById(R.id.btnMainEbook).performClick();
		// The click only records the intent in the shadow. Building the activity from that
		// recorded intent gives it the same extras the tab bar sends.
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(LibPlusInfoActivity.class, started).setup().get().findViewById(R.id.scrollInfo);
	}

	/** The menu screen as the library tab's menu opens it; gives the fragment's view. */
	private View openMenuScreen() {
		LibraryMenu.openMenu(main, "LIB_INFO");
		// This is the same tag the map checks use to find the fragment that holds googleMap.
		return main.getSupportFragmentManager().findFragmentByTag("도서관정보").getView();
	}

	/**
	 * Ui.text ends each line with a newline. trim drops the last one and the rest become commas,
	 * so a grid of two names reads as "중앙도서관,북부도서관".
	 */
	private static String text(View root, int id) {
		return Ui.text(root.findViewById(id)).trim().replace('\n', ',');
	}

	private static boolean idle(View root) {
		// The search starts from getRootView, so it finds the progress layout even when it sits
		// outside the scroll view or the fragment's view.
		return root.getRootView().findViewById(R.id.layoutProgress).getVisibility() == View.GONE;
	}

	private static void waitForGrid(View root) {
		// Both conditions are needed: the grid can already have cells while a load is still
		// showing progress.
		Ui.waitUntil(() -> ((ViewGroup) root.findViewById(R.id.layoutAllLibs)).getChildCount() > 0 && idle(root));
	}

	/** Taps a library name in the grid or the strip, or a mode button, and waits for its tasks. */
	private static void tap(View root, String name) {
		ArrayList<View> found = new ArrayList<>();
		// This is a case-insensitive substring match in view order. A name contained in another
		// name could pick the wrong view, and a name that is not found throws at get(0).
		root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Ui.waitUntil(() -> idle(root));
	}

	private static void press(View root, int id) {
		root.findViewById(id).performClick();
		Ui.waitUntil(() -> idle(root));
	}

	/** A logged-in reader: what the login does with the server's favourite libraries (reader1: MA, MB). */
	private void logInReader1() throws Exception {
		CryptoHelper crypto = new CryptoHelper(app);
		// init must run before encrypt is called.
		crypto.init();
		// parseLoginInfo requests the login URL, and getSecondData holds the reader's favourite
		// libraries. Saving them gives the frequent-library button MA and MB. The encrypted
		// password is URL-encoded so its characters survive in the query.
		new LibraryDbHelper(app).saveUserLibraries((ArrayList<LibraryInfo2>) LibraryResponseParser.parseLoginInfo(
				app.getString(R.string.url_suwon_web) + "serviceName=MB_03_01_01_SERVICE&libUserId=reader1&libUserPw="
						+ URLEncoder.encode(crypto.encrypt("pass1234"), "UTF-8") + "&encryptYn=Y&autoLoginYn=N&oneUserYn=N&favoriteLibCode=MA&deviceType="
						+ app.getString(R.string.device_type)).getSecondData());
	}

	/** The device's last known fix, with the location permission granted. */
	private void locateAt(double lat, double lng) {
		// Without both permissions the screen would not read the fix and would ask for permission
		// instead.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix is stamped with the current time rather than left at 0.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private String consent() {
		// Returns "Y" after the consent dialog is accepted and "N" after it is refused.
		return LibUtils.getPrefString(app, app.getString(R.string.suwon_location_use));
	}

	private void checkLists(View root) throws Exception {
		waitForGrid(root);
		// All five libraries appear in the grid in server order.
		assertEquals("중앙도서관,북부도서관,남부도서관,동부도서관,어린이도서관", text(root, R.id.layoutAllLibs));

		locateAt(37.2750, 127.0700); // at the east library
		// No consent has been stored yet, so the first tap shows the location dialog instead of
		// loading.
		root.findViewById(R.id.btnNearLib).performClick();
		assertTrue(Ui.alertText().contains(app.getString(R.string.msg_use_location)));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// The first nearby library's detail, with its address on 동부로, is shown once the load ends.
		Ui.waitUntil(() -> text(root, R.id.layoutContent).contains("동부로") && idle(root));
		assertEquals("Y", consent());
		// Standing at the east library, the strip lists it first and then two more.
		assertEquals("동부도서관,중앙도서관,남부도서관", text(root, R.id.layoutLibNames));

		// The login happens after the screen is open. The button is expected to read the saved
		// favourites when it is pressed.
		logInReader1();
		press(root, R.id.btnFrequentLib);
		// The detail of the first favourite, with address 중앙로 1, is loaded.
		Ui.waitUntil(() -> text(root, R.id.layoutContent).contains("중앙로 1"));
		assertEquals("중앙도서관,북부도서관", text(root, R.id.layoutLibNames));
	}

	@Test
	public void libraryListsOnTheTab() throws Exception {
		checkLists(openTab());
	}

	@Test
	public void libraryListsOnTheMenuScreen() throws Exception {
		checkLists(openMenuScreen());
	}

	private void checkDetail(View root) {
		waitForGrid(root);
		tap(root, "남부도서관");
		// Choosing a library replaces the grid with its detail.
		assertEquals(View.GONE, root.findViewById(R.id.layoutAllLibs).getVisibility());
		String shown = "";
		for (int id : new int[] {R.id.textLibName, R.id.textHomepageUrl, R.id.textAddress, R.id.textPhone, R.id.textHoliday,
				R.id.textDetailHoliday, R.id.textUseTime}) shown += text(root, id) + "|";
		assertEquals("남부도서관|https://www.library.example/mc|남부로 33|031-000-1003|매주 월요일|매주 월요일과 법정 공휴일|09:00~18:00|", shown);
		// The seat info is loaded as data, not a URL, so getLastLoadData holds it.
		assertEquals("열람실 80석", shadowOf((WebView) root.findViewById(R.id.webviewSeatInfo)).getLastLoadData().data);
	}

	@Test
	public void libraryDetailOnTheTab() {
		checkDetail(openTab());
	}

	@Test
	public void libraryDetailOnTheMenuScreen() {
		checkDetail(openMenuScreen());
	}

	private static MotionEvent finger(int action, float x, float y) {
		// Uses the same down and event time and no meta state.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Plays the map renderer: taps the library's marker on the screen's map, then its info window. */
	private void checkMarker(View root, Object screen) {
		waitForGrid(root);
		tap(root, "남부도서관");
		// A down event on the overlay image must make the scroll view stop intercepting touches.
		root.findViewById(R.id.transparent_image).dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 1, 1));
		assertTrue(shadowOf((ViewGroup) root.findViewById(R.id.scrollInfo)).getDisallowInterceptTouchEvent()); // the page does not scroll under the map

		// For the tab host, screen is the activity. For the menu host, it is the fragment. Both
		// keep the map in a field named googleMap.
		GoogleMap map = ReflectionHelpers.getField(screen, "googleMap");
		ArrayList<Marker> markers = ReflectionHelpers.getField(map, "markers");
		Marker marker = markers.get(0);
		// Exactly one marker, for the chosen library at 37.2405,127.035.
		assertEquals("1 남부도서관 37.2405,127.035", markers.size() + " " + marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
		// Returning false lets the default handling go on, which opens the info window.
		assertFalse(ReflectionHelpers.<GoogleMap.OnMarkerClickListener>getField(map, "markerClickListener").onMarkerClick(marker)); // the info window opens
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// After 20 ms the bounce has lifted the marker more than 0.0005 above its place.
		assertTrue(marker.getPosition().latitude > 37.2405 + 0.0005); // raised for the bounce
		// After another 1600 ms the animation has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(37.2405, marker.getPosition().latitude, 1e-4); // dropped back in place
		View window = ReflectionHelpers.<GoogleMap.InfoWindowAdapter>getField(map, "infoWindowAdapter").getInfoWindow(marker);
		// The adapter's window shows the name and the address on separate lines.
		assertEquals("남부도서관\n남부로 33\n", Ui.text(window));
		ReflectionHelpers.<GoogleMap.OnInfoWindowClickListener>getField(map, "infoWindowClickListener").onInfoWindowClick(marker);
		// Tapping the info window hides it again.
		assertTrue(ReflectionHelpers.<Boolean>getField(marker, "infoWindowHidden"));
	}

	@Test
	public void mapMarkerOnTheTab() {
		View root = openTab();
		// In the tab host the map belongs to the activity, which is the scroll view's context.
		checkMarker(root, root.getContext());
	}

	@Test
	public void mapMarkerOnTheMenuScreen() {
		checkMarker(openMenuScreen(), main.getSupportFragmentManager().findFragmentByTag("도서관정보"));
	}

	@Test
	public void libraryPickedBeforeTheMapIsReadyIsMarkedWithoutLocationPermission() {
		View root = openMenuScreen();
		LibraryInfoFragment screen = (LibraryInfoFragment) main.getSupportFragmentManager().findFragmentByTag("도서관정보");
		waitForGrid(root);
		GoogleMap map = ReflectionHelpers.getField(screen, "googleMap");
		// With googleMap null, the tap can only record the pick. Drawing the marker is left for
		// onMapReady.
		ReflectionHelpers.setField(screen, "googleMap", null); // the map renderer not ready yet
		tap(root, "남부도서관");
		// The saved map is handed back, and the pending library's marker is drawn even without the
		// location permission.
		screen.onMapReady(map); // no location permission granted
		ArrayList<Marker> markers = ReflectionHelpers.getField(map, "markers");
		assertEquals(1, markers.size());
		assertEquals("남부도서관", markers.get(0).getTitle());
	}

	@Test
	public void libraryWithoutCoordinatesShowsItsDetail() {
		View root = openMenuScreen();
		waitForGrid(root);
		LibraryInfo2 lib = libs.get(2); // 남부도서관 as the server gives it, its position not recorded
		// Empty strings stand for a position the server did not record.
		lib.setLatitude("");
		lib.setLongitude("");
		// bindLibraryInfo is called directly, the way the detail answer would call it. The name
		// must still be bound despite the empty coordinates.
		ReflectionHelpers.callInstanceMethod(main.getSupportFragmentManager().findFragmentByTag("도서관정보"), "bindLibraryInfo",
				ClassParameter.from(LibraryInfo2.class, lib)); // as its detail's answer is shown
		assertEquals("남부도서관", text(root, R.id.textLibName));
	}

	private void checkLinks(View root) {
		waitForGrid(root);
		tap(root, "남부도서관");
		root.findViewById(R.id.layoutPhone).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		// Tapping the phone row opens the dialer with the number, without placing a call.
		assertEquals(Intent.ACTION_DIAL + " tel:031-000-1003", dial.getAction() + " " + dial.getData());
		root.findViewById(R.id.layoutHomepage).performClick();
		// The homepage row starts HomePageWebView. It is built from the recorded intent, so its
		// extras are the ones the screen sent.
		HomePageWebView page = Robolectric.buildActivity(HomePageWebView.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("https://www.library.example/mc", shadowOf((WebView) page.findViewById(R.id.libWebView)).getLastLoadedUrl());
	}

	@Test
	public void homepageAndPhoneOnTheTab() {
		checkLinks(openTab());
	}

	@Test
	public void homepageAndPhoneOnTheMenuScreen() {
		checkLinks(openMenuScreen());
	}

	@Test
	public void refusedConsentIsAskedAgain() {
		View root = openMenuScreen();
		waitForGrid(root);
		root.findViewById(R.id.btnNearLib).performClick();
		// Refusing stores "N", leaves the button unselected and keeps the grid.
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("N", consent());
		assertFalse(root.findViewById(R.id.btnNearLib).isSelected());
		assertEquals(View.VISIBLE, root.findViewById(R.id.layoutAllLibs).getVisibility());
		root.findViewById(R.id.btnNearLib).performClick();
		// A refusal is not final: the next tap asks again.
		assertTrue(Ui.alertText().contains(app.getString(R.string.msg_use_location)));
	}

	@Test
	public void noFavouritesAndNoFixShowTheirMessages() {
		View root = openTab();
		waitForGrid(root);
		// No one is logged in, so there are no saved favourites.
		press(root, R.id.btnFrequentLib);
		assertEquals("자주가는 도서관이 없습니다. 가까운도서관 또는 직접선택을 이용하세요.", text(root, R.id.layoutNoData));
		// Storing consent directly skips the dialog, and no fix is set.
		LibUtils.putStringPref(app, app.getString(R.string.suwon_location_use), "Y");
		press(root, R.id.btnNearLib); // no location provider: the wait ends after 5 s
		assertEquals("현재 위치를 찾을 수 없습니다.", text(root, R.id.layoutNoData));
	}

	@Test
	public void aLibraryTheServerLacksShowsItsMessage() {
		LibraryInfo2 gone = new LibraryInfo2();
		gone.setLibCode("MZ");
		gone.setLibName("폐관도서관");
		libs.add(gone);
		// MZ now exists only in the local list. The server has no detail for it.
		new LibraryDbHelper(app).saveLibraries(libs); // a local list older than the server's
		View root = openMenuScreen();
		waitForGrid(root);
		tap(root, "폐관도서관");
		assertEquals(View.GONE, root.findViewById(R.id.layoutContent).getVisibility());
		assertEquals("도서관 정보가 없습니다.", text(root, R.id.layoutNoData));
	}

	@Test
	public void dialerGetsTheFirstNumberOfARange() {
		new navigation.LinkNavigator(main).callNumber("031)000-1001~3");
		// For "031)000-1001~3", the ')' is removed and everything from '~' on is cut, leaving
		// 031000-1001.
		assertEquals("tel:031000-1001", shadowOf(app).getNextStartedActivity().getData().toString());
	}
}
