/*
 * Tests the frame around the library tab: its tab bar, the library picker, the card-or-login
 * button, the back key and the nearby-library list. Each test starts LibMainActivity through
 * LibTabBase, which has already synced the libraries and set MA as the managing library, and which
 * supplies the login, menu, shown and pref helpers. Some checks click views directly; the picker
 * is reached by a real touch through the window, and its rows through the RecyclerView's view
 * holders. Waits poll for fragments, dialogs and page text, because menus and lists load from the
 * local server.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.login.LibCardFragment;
import app.login.LoginPopupFragment;
import app.model.LibraryInfo2;
import app.state.AppState;
import app.dialog.LibraryListDialog;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibPlusInfoActivity;
import eco.app.suwonlibrary.activity.setting.SettingsLoginActivity;
import support.Ui;

/** The frame of the tab screens (app.main.MainActivity) as the library tab carries it. */
@RunWith(RobolectricTestRunner.class)
public class TabFrameTest extends LibTabBase {

	@Test
	public void tabBar() {
		start();
		assertTrue(act.findViewById(R.id.btnMainLib).isSelected());
		act.findViewById(R.id.btnMainEbook).performClick();
		Intent i = started();
		// The class name and the menuNum extra are joined into one string, so a single assertion
		// reports both, and -1 shows up when the extra is missing.
		assertEquals(LibPlusInfoActivity.class.getName() + " 1", i.getComponent().getClassName() + " " + i.getIntExtra("menuNum", -1));
		// Moving to another tab finishes this activity rather than keeping it below.
		assertTrue(act.isFinishing());

		// A fresh activity is started because the first one is finishing.
		start().findViewById(R.id.btnMainSetting).performClick();
		assertEquals(SettingsLoginActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void myLibraryTabAsksForLoginFirst() {
		start().findViewById(R.id.btnMainMyLib).performClick();
		Ui.waitUntil(() -> shown("LibLoginPopupDialog") instanceof LoginPopupFragment);
		// The my-library tab stays on this activity and only shows the login popup.
		assertFalse(act.isFinishing());
	}

	/** A finger's tap on the view, through the window as the screen gets it. */
	private void tap(View v) {
		// Where the view lies in the window, used to aim at its centre.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View window = act.getWindow().getDecorView();
		// DOWN at time 0 and UP at 50 ms form a tap; sending them through the decor view lets the
		// window's hit testing choose the view, which performClick would skip.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		Ui.waitUntil(() -> true);
	}

	private LibraryListDialog pick() {
		tap(act.findViewById(R.id.btnMyLibrary)); // the library button's label
		// The dialog can show after the tap returns, so the test waits for it before casting.
		Ui.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LibraryListDialog);
		return (LibraryListDialog) ShadowDialog.getLatestDialog();
	}

	private RecyclerView.ViewHolder row(Dialog d, int position) {
		RecyclerView list = d.findViewById(R.id.recycler);
		// The RecyclerView binds its rows in a later layout pass, so the holder can be null until
		// then.
		Ui.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position);
	}

	private boolean checked(Dialog d, int position) {
		return ((RadioButton) row(d, position).itemView.findViewById(R.id.offer_select)).isChecked();
	}

	/** The notice list with its first page come: a page that comes after the library changes is added to the new list's rows. */
	private void notices() {
		menu("LIB_NOTICE");
		Ui.waitUntil(() -> Ui.text(act.findViewById(R.id.details)).contains("도서관 자원봉사자 모집 (35)"));
	}

	@Test
	public void libraryPickerChangesTheLibraryAndTheOpenScreenReloads() {
		start();
		Button label = act.findViewById(R.id.btnMyLibrary);
		assertEquals("중앙도서관", label.getText().toString());
		notices();
		LibraryListDialog d = pick();
		// Row 1 is checked because MA, set in LibTabBase, is the current library; row 0 is the
		// all-libraries row.
		assertTrue(checked(d, 1));
		row(d, 2).itemView.performClick(); // 북부도서관
		assertFalse(d.isShowing());
		// Picking one library sets all three library prefs to its code; the all-libraries pick
		// below treats them differently.
		assertEquals("MB MB MB", pref(R.string.lib_code) + " " + pref(R.string.current_lib_code) + " " + pref(R.string.lib_manage_code));
		assertEquals("북부도서관", label.getText().toString());
		Ui.waitUntil(() -> Ui.text(act.findViewById(R.id.details)).contains("북부도서관 휴관 안내"));
		// No row from the first library's notices is left in the reloaded list.
		assertFalse(Ui.text(act.findViewById(R.id.details)).contains("남부도서관"));
	}

	@Test
	public void allLibrariesEndToEnd() {
		start();
		notices();
		row(pick(), 0).itemView.performClick(); // 전체
		assertEquals("ALL", pref(R.string.current_lib_code));
		// With all libraries picked, the managing code is emptied rather than set to a code.
		assertEquals("", pref(R.string.lib_manage_code));
		assertEquals("MA", pref(R.string.lib_code)); // the last library stays the user's own
		assertEquals("전체", ((Button) act.findViewById(R.id.btnMyLibrary)).getText().toString());
		Ui.waitUntil(() -> Ui.text(act.findViewById(R.id.details)).contains("남부도서관 독서 모임 모집"));
		assertTrue(Ui.text(act.findViewById(R.id.details)).contains("동부도서관 전시 안내"));
		LibraryListDialog again = pick();
		// The reopened picker marks the all-libraries row as the current choice.
		assertTrue(checked(again, 0));
		assertFalse(checked(again, 1));
	}

	@Test
	public void cardOrLoginButton() throws Exception {
		start().findViewById(R.id.imagePopup).performClick();
		Ui.waitUntil(() -> shown("LibLoginPopupDialog") instanceof LoginPopupFragment);
		login("reader1", "pass1234");
		// A new start, so the popup button reads the login state that was just stored.
		start().findViewById(R.id.imagePopup).performClick();
		Ui.waitUntil(() -> shown("LibCardPopupDialog") instanceof LibCardFragment);
	}

	@Test
	public void backKeyPopsThenLeavesOnASecondPressWithinTwoSeconds() {
		start();
		menu("LIB_NOTICE");
		act.onBackPressed();
		// The first back pops the notice page out of R.id.details.
		Ui.waitUntil(() -> shown(null) == null);
		act.onBackPressed();
		// With nothing left to pop, back shows a toast instead of leaving.
		assertEquals("뒤로가기를 한번 더 누르면 어플이 종료됩니다.", ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the two-second window, so the next press counts as a first press again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		act.onBackPressed();
		assertFalse(act.isFinishing());
		act.onBackPressed();
		// Two presses inside the window finish the activity.
		assertTrue(act.isFinishing());
	}

	@Test
	public void backKeyGoesBackInTheWebPageFirst() throws Exception {
		start();
		login("reader1", "pass1234");
		menu("SEAT_STATUS");
		WebView web = act.findViewById(R.id.libWebView);
		// While the page can go back, back is spent on the WebView's history.
		shadowOf(web).setCanGoBack(true);
		act.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// The web page stays in R.id.details after that first back.
		assertNotNull(shown(null));
		shadowOf(web).setCanGoBack(false);
		act.onBackPressed();
		// Once the page can no longer go back, back pops the page instead of closing the app.
		Ui.waitUntil(() -> shown(null) == null);
		assertFalse(act.isFinishing());
	}

	@Test
	public void nearestLibrariesFromTheDeviceLocation() {
		// The permission is granted first, so the location lookup runs at start instead of being
		// refused.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.2410);
		here.setLongitude(127.0340); // by 남부도서관
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		pref(R.string.suwon_location_use, "Y");
		// AppState is static and keeps its contents between tests, so it is emptied to make the
		// size-3 wait prove a fresh lookup.
		AppState.nearbyLibraries.clear();
		start();
		Ui.waitUntil(() -> AppState.nearbyLibraries.size() == 3);
		String near = "";
		for (LibraryInfo2 l : AppState.nearbyLibraries) near += l.getLibCode() + " ";
		// The expected string fixes both which three libraries are found and the order they are
		// listed in.
		assertEquals("MC MA ME ", near);
	}
}
