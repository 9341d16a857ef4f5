package app.library.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import api.ApiResponse;
import app.model.BookInfo;
import app.model.BookInfo2;
import app.model.BookSearchItem;
import crypto.CryptoHelper;
import eco.app.suwonlibrary.R;
import stubserver.LibraryServer;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs U1 (login) and B2/B3 (one library's book list, book detail) through LibraryResponseParser against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndBookSearchTest {
	private Application app;
	private String service;

	@Before
	public void startServer() throws Exception {
		LibraryServer.ensureStarted();
		LibraryServer.reset();
		app = RuntimeEnvironment.getApplication();
		service = app.getString(R.string.url_suwon_web);
	}

	private String login(String id, String password) throws Exception {
		CryptoHelper crypto = new CryptoHelper(app);
		crypto.init();
		return service + "serviceName=MB_03_01_01_SERVICE&libUserId=" + id + "&libUserPw=" + URLEncoder.encode(crypto.encrypt(password), "UTF-8")
				+ "&encryptYn=Y&autoLoginYn=N&oneUserYn=N&favoriteLibCode=MA&deviceType=" + app.getString(R.string.device_type);
	}

	@Test
	public void u1_loginWithEncryptedPassword() throws Exception {
		ApiResponse r = LibraryResponseParser.parseLoginInfo(login("reader1", "pass1234"));
		assertEquals("Y", r.getResultCode());
		BookInfo2 user = (BookInfo2) r.getData();
		assertEquals("U0001", user.getUserId());
		assertEquals("ebook1", user.getCount());
		assertEquals("N", user.getAddress());
		assertEquals(2, ((List<?>) r.getSecondData()).size());
		assertEquals(2, ((List<?>) r.getThirdData()).size());
	}

	@Test
	public void u1_wrongPasswordGetsNWithMessage() throws Exception {
		ApiResponse r = LibraryResponseParser.parseLoginInfo(login("reader1", "wrong"));
		assertTrue(r.isSuccess());
		assertEquals("N", r.getResultCode());
		assertEquals("비밀번호가 일치하지 않습니다.", r.getMessage());
		assertTrue(r.getRedirectUrl().contains("www."));
	}

	@Test
	public void b2_bookSearchOfOneLibraryThenDetail() throws Exception {
		ApiResponse r = LibraryResponseParser.parseBookSearch(service + "serviceName=MB_01_02_04_SERVICE&libCode=MA&searchKeyword="
				+ URLEncoder.encode("자바", "UTF-8") + "&searchOption=1&internalSearch=&currentCount=1&pageCount=10&deviceType=003");
		assertEquals("Y", r.getResultCode());
		assertEquals("2", r.getTotalCount());
		BookSearchItem first = ((List<BookSearchItem>) r.getData()).get(0);
		assertEquals("자바 프로그래밍 입문", first.getTitle());

		ApiResponse detail = LibraryResponseParser.parseBookDetail(first.getLibrarySearchDetailUrl());
		BookInfo book = (BookInfo) detail.getData();
		assertEquals("자바 프로그래밍 입문", book.getTitle());
		assertEquals("MA", book.getLibCode());
		assertEquals("대출가능", book.getBookStatus());
	}
}
