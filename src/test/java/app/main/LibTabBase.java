package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.library.menu.LibraryMenu;
import app.model.BookInfo2;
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
		Ui.syncLibraries(app);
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
		BookInfo2 b = (BookInfo2) Ui.logIn(act, id, pw, "").getData();
		pref(R.string.family_user_id, b.getCount());
		pref(R.string.family_user_pw, b.getStatus());
		pref(R.string.family_user_no, b.getUserId());
		pref(R.string.family_user_reckey, b.getPhone());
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
