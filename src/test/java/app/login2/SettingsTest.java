/*
 * Drives the settings screen and its pages under Robolectric, against the local server that setUp
 * starts after the library list has been synced. Tests open pages by clicking the settings icons,
 * then find what opened through LoginTest.shown, passing the name each page is shown under. A
 * login is made by storing reader1's record as the login screens do, so one test can see a page
 * both before and after the login. The password and push flows are walked through their alert
 * dialogs with Ui.press. The waits poll a pref or the back stack, because the server's answers
 * arrive after the click returns.
 */
package app.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.login.LoginTest.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fragment.FragmentNavigator;
import app.library.menu.LibraryMenu;
import app.mylibrary.MyLibraryFragment;
import app.state.AppState;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.setting.SettingsMainActivity;
import eco.app.suwonlibrary.common.fcm.FCMRegistService;
import helper.LibUtils;
import support.Ui;

/** The settings menu (SettingsMainActivity, SettingsFragment), the loan password change, push on and off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		// The library list has to be in place before any screen opens, since these tests open the
		// screens directly rather than through the app's start chain.
		Ui.syncLibraries(app);
		AppState.pushReady = true; // as a new process starts it
	}

	/** The settings screen; nothing in the app starts it, so it is started by its own Intent. */
	private SettingsMainActivity settings() {
		// setup() runs the activity through create, start and resume, so its views are laid out
		// and can take performClick at once.
		return Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
	}

	/** reader1 logged in as a library member, stored by the same call the login screens make. */
	private void loggedIn(FragmentActivity a, String password) {
		// The password is a parameter so that a test can store one the server no longer holds, as
		// emptyOrStalePasswordIsRefused does.
		new LibraryDbHelper(app).saveUserInfo(a, "reader1", password, "ebook1", "ebpw1", "U0001", "Y");
		LibUtils.putStringPref(a, app.getString(R.string.one_login_yn), "N");
	}

	/**
	 * Reads a pref by the resource string that names its key, the same lookup the waits below
	 * poll.
	 */
	private String pref(int key) {
		return LibUtils.getPrefString(app, app.getString(key));
	}

	@Test
	public void settingsMenuAsksForALoginThenOpensItsPages() {
		SettingsMainActivity s = settings();
		// Clicked before any login, the password icon shows the login popup in place of its page.
		s.findViewById(R.id.imageSettingsPw).performClick();
		shown(s, "LibLoginPopupDialog");
		loggedIn(s, "pass1234");
		s.findViewById(R.id.imageSettingsQuick).performClick();
		assertTrue(shown(s, "자주가는도서관") instanceof MyLibraryFragment);
		// After loggedIn the same icon opens the password page, so the login is read when each
		// click happens, not when the screen starts.
		s.findViewById(R.id.imageSettingsPw).performClick();
		assertTrue(shown(s, "대출비밀번호 변경") instanceof PasswordChangeFragment);
		s.findViewById(R.id.imageSettingsLogin).performClick();
		// The login page opens with the stored id already in its field.
		assertEquals("reader1", ((EditText) shown(s, "로그인").getView().findViewById(R.id.editUserId)).getText().toString());
		// Three pages were opened after the login, yet the back stack holds one entry, so each
		// settings page takes the place of the last one.
		assertEquals(1, FragmentNavigator.getBackStackCount(s));
	}

	@Test
	public void settingsFromTheLibraryMenu() {
		// menuNum 0 opens the library tab, whose menu is the second way into the settings.
		LibMainActivity lib = Robolectric.buildActivity(LibMainActivity.class, new Intent().putExtra("menuNum", 0)).setup().get();
		loggedIn(lib, "pass1234");
		LibraryMenu.openMenu(lib, "SETTINGS");
		View menu = shown(lib, "설정").getView();
		menu.findViewById(R.id.imageSettingsPw).performClick();
		assertTrue(shown(lib, "대출비밀번호 변경") instanceof PasswordChangeFragment);
		// Two entries: the settings menu, with the password page stacked on top of it.
		assertEquals(2, FragmentNavigator.getBackStackCount(lib));
	}

	@Test
	public void changeTheLoanPassword() {
		SettingsMainActivity s = settings();
		loggedIn(s, "pass1234");
		s.findViewById(R.id.imageSettingsPw).performClick();
		View page = shown(s, "대출비밀번호 변경").getView();
		((EditText) page.findViewById(R.id.editCardPw)).setText("9876");
		page.findViewById(R.id.btnConfirm).performClick();
		// The first confirm comes before any request is sent.
		assertTrue(Ui.alertText().contains("회원증 비밀번호를 변경 하시겠습니까?"));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Ui.alertText().contains("비밀번호가 변경되었습니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// The page closes itself once the change succeeds, which happens after the server answers,
		// so the test waits for the stack to empty.
		Ui.waitUntil(() -> FragmentNavigator.getBackStackCount(s) == 0);
	}

	@Test
	public void emptyOrStalePasswordIsRefused() {
		SettingsMainActivity s = settings();
		loggedIn(s, "changed0"); // the password was changed on the library site since
		s.findViewById(R.id.imageSettingsPw).performClick();
		View page = shown(s, "대출비밀번호 변경").getView();
		// With the field empty, the confirm gives a prompt to type a password and sends nothing.
		page.findViewById(R.id.btnConfirm).performClick();
		assertTrue(Ui.alertText().contains("변경할 비밀번호를 입력하세요"));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		((EditText) page.findViewById(R.id.editCardPw)).setText("9876");
		page.findViewById(R.id.btnConfirm).performClick();
		// This press answers the change's confirm, which the test does not check; the mismatch
		// alert that follows is the server's answer.
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Ui.alertText().contains("비밀번호가 일치하지 않습니다."));
		// A refused change leaves the password page open.
		assertEquals(1, FragmentNavigator.getBackStackCount(s));
	}

	@Test
	public void pushOnAndOffWithTheStoredToken() {
		// the system starts the token service (manifest: com.google.firebase.INSTANCE_ID_EVENT)
		Robolectric.buildService(FCMRegistService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
		// The service stores the token it got under the raw key "pushToken", which the push toggle
		// reads later.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), LibUtils.getPrefString(app, "pushToken"));

		SettingsMainActivity s = settings();
		loggedIn(s, "pass1234");
		View check = s.findViewById(R.id.imageCheck);
		s.findViewById(R.id.layoutSettingsPush).performClick();
		assertTrue(Ui.alertText().contains("푸시 알림을 사용함으로 설정합니다."));
		// The push confirm cannot be dismissed by back or an outside touch, so only its buttons
		// decide.
		assertFalse(shadowOf(Ui.alert()).isCancelable());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// The pref turns Y only after the request finishes, so the test waits before it checks the
		// tick.
		Ui.waitUntil(() -> pref(R.string.suwon_push_use).equals("Y"));
		// The tick's selected state follows the push pref.
		assertTrue(check.isSelected());

		s.findViewById(R.id.layoutSettingsPush).performClick();
		assertTrue(Ui.alertText().contains("푸시 알림 설정을 해제 합니다."));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		Ui.waitUntil(() -> pref(R.string.suwon_push_use).equals("N"));
		assertFalse(check.isSelected());
	}

	@Test
	public void pushNeedsALoginAndAToken() {
		SettingsMainActivity s = settings();
		// Push is gated by a login the same way the password page is.
		s.findViewById(R.id.layoutSettingsPush).performClick();
		shown(s, "LibLoginPopupDialog");
		loggedIn(s, "pass1234"); // the token service has not run
		View check = s.findViewById(R.id.imageCheck);
		s.findViewById(R.id.layoutSettingsPush).performClick();
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// With no stored token, enabling push ends with the pref at N and the tick off.
		Ui.waitUntil(() -> pref(R.string.suwon_push_use).equals("N"));
		assertFalse(check.isSelected());
		s.findViewById(R.id.layoutSettingsPush).performClick(); // the toggle works again
		assertTrue(Ui.alertText().contains("푸시 알림을 사용함으로 설정합니다."));
	}
}
