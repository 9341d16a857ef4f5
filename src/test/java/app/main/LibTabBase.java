package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.ArrayList;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import api.ApiResponse;
import app.library.menu.LibraryMenu;
import app.library.parse.LibraryResponseParser;
import app.model.BookInfo2;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;
import crypto.CryptoHelper;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import helper.LibUtils;
import support.Ui;

/** What the library-tab tests share: the start chain's library sync done, a login as the login popup does it, the tab opened. */
public abstract class LibTabBase {
	protected Application app;
	protected LibMainActivity act;

	@Before
	public void syncLibraries() throws Exception {
		Ui.startServer();
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c93e2b74d68"); // the device's id, LibraryDbHelper's key
		// as the start chain's LibraryInfoTask: menus, libraries, the first library as the user's
		LibraryDbHelper db = new LibraryDbHelper(app);
		db.initMenuIfEmpty();
		ApiResponse r = ApiClient.request(app.getString(R.string.url_suwon_web) + "&serviceName=MB_01_01_01_SERVICE&deviceType=003");
		db.saveLibraries((ArrayList<LibraryInfo2>) r.getData());
		pref(R.string.lib_code, "MA");
		pref(R.string.lib_manage_code, "MA");
	}

	protected void pref(int key, String value) {
		LibUtils.putStringPref(app, app.getString(key), value);
	}

	protected String pref(int key) {
		return LibUtils.getPrefString(app, app.getString(key));
	}

	protected LibMainActivity start() {
		act = Robolectric.buildActivity(LibMainActivity.class, new Intent(app, LibMainActivity.class).putExtra("menuNum", 0)).setup().windowFocusChanged(true).get();
		return act;
	}

	/** Logs in as LoginPopupFragment's LoginTask does on success: the user's record, the family prefs and the rec key. */
	protected void login(String id, String pw) throws Exception {
		ApiResponse r = LibraryResponseParser.parseLoginInfo(app.getString(R.string.url_suwon_web) + "serviceName=MB_03_01_01_SERVICE&libUserId=" + id
				+ "&libUserPw=" + enc(pw) + "&encryptYn=Y&autoLoginYn=N&oneUserYn=N&favoriteLibCode=&deviceType=003");
		BookInfo2 b = (BookInfo2) r.getData();
		pref(R.string.family_user_id, b.getCount());
		pref(R.string.family_user_pw, b.getStatus());
		pref(R.string.family_user_no, b.getUserId());
		pref(R.string.family_user_reckey, b.getPhone());
		new LibraryDbHelper(act).saveUserInfo(act, id, pw, b.getCount(), b.getCode(), b.getUserId(), "Y");
		pref(R.string.rec_key, b.getPhone());
	}

	/** The value as the app sends it to the site: encrypted, then URL-encoded. */
	protected String enc(String plain) throws Exception {
		CryptoHelper c = new CryptoHelper(app);
		c.init();
		return LibUtils.encodeUrl(c.encrypt(plain));
	}

	protected void menu(String key) {
		LibraryMenu.openMenu(act, key);
		Ui.waitUntil(() -> true);
	}

	/** The fragment under this tag, or the one in R.id.details for null. */
	protected Fragment shown(String tag) {
		FragmentManager fm = act.getSupportFragmentManager();
		return tag == null ? fm.findFragmentById(R.id.details) : fm.findFragmentByTag(tag);
	}

	protected Intent started() {
		return shadowOf(act).getNextStartedActivity();
	}

	/** The URL the web page fragment in R.id.details was given. */
	protected String webUrl() {
		Ui.waitUntil(() -> act.findViewById(R.id.libWebView) != null);
		return shadowOf((WebView) act.findViewById(R.id.libWebView)).getLastLoadedUrl();
	}
}
