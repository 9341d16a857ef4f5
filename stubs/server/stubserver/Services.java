/*
 * Turns each requestService.jsp query into a reply map, which LibraryServer.handle serializes with
 * Json.write, through a switch on serviceName in the synchronized answer method. The constructor
 * reads the parsed data once and builds one copy record for each library code listed under a book.
 * Each copy's bookKey, registration number and NFC tag id come from the book's key and the
 * library's position in the libraries list, and later lookups by bookKey or tagUid go through
 * these copies. Services that change state add to or remove from lists held inside the parsed
 * data, so the changes last until LibraryServer builds a new Services from the file on
 * /stubserver/reset. A failed check usually returns through fail: ResultCode N, the trimmed
 * message and no Contents. Only the startup notice service can return null, which the server
 * answers with HTTP 503.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the library web service (stubs/server): answers each service name of
 * requestService.jsp from the data file (library-data.json) and the request's parameters, in the JSON the
 * app's LibraryResponseParser and ApiClient read: {"Result":{"ResultCode","ResultMessage","DebugMessage"},
 * "Contents":{..}}, every value a string. Keeps what the app changes while it runs (loans, reservations,
 * favourite libraries and books, interlibrary and unmanned requests, passwords) in the loaded data.
 */
final class Services {
	// the app's crypto.CryptoHelper key and IV: passwords sent with encryptYn=Y are AES/CBC, Base64
	private static final byte[] KEY = "libraryMobileKey".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "libraryMobileIv0".getBytes(StandardCharsets.US_ASCII);

	private final Map<String, Object> data;
	private final List<Map<String, Object>> libs, users, books, loans, reservations, notices;
	private final List<Map<String, Object>> copies = new ArrayList<>(); // one a holding: book x library

	Services(String json) {
		data = map(Json.parse(json));
		libs = list(data, "libraries");
		users = list(data, "users");
		books = list(data, "books");
		loans = list(data, "loans");
		reservations = list(data, "reservations");
		notices = list(data, "notices");
		for (Map<String, Object> b : books) {
			for (Object code : list(b, "libs")) {
				int libNo = libs.indexOf(lib((String) code)) + 1, key = Integer.parseInt(s(b, "key"));
				Map<String, Object> c = new LinkedHashMap<>();
				c.put("book", b);
				c.put("lib", code);
				c.put("bookKey", "B" + key + code);
				c.put("regNo", String.format("EM%02d%06d", libNo, key));
				c.put("tagUid", String.format("E00401%02X%08X", libNo, key)); // the NFC tag's id as hex
				copies.add(c);
			}
		}
		for (Map<String, Object> l : loans) l.putIfAbsent("due", dueDate());
	}

	/** The answer to one requestService.jsp call; origin is "https://host:port/<service root>". */
	synchronized Object answer(Map<String, String> q, String origin) {
		String service = q.getOrDefault("serviceName", "");
		String url = origin + "/request/requestService.jsp?serviceName=";
		Map<String, Object> c = new LinkedHashMap<>(); // Contents
		Map<String, Object> u, lib, copy;
		switch (service) {
		case "MB_01_01_01_SERVICE": // library list + latest app version
			List<Object> all = new ArrayList<>();
			for (Map<String, Object> l : libs) all.add(record(l));
			c.put("List", all);
			c.put("SecondData", s(data, "latestVersion"));
			return ok("", c);
		case "MB_01_01_02_SERVICE": // library detail
			if ((lib = lib(q.get("libCode"))) == null) return fail(missing(q, "libCode") + "도서관 정보가 없습니다.");
			c.put("Item", record(lib));
			return ok("", c);
		case "MB_01_02_01_SERVICE": // hits per library, integrated search
		case "MB_01_02_02_SERVICE": // hits per library, interlibrary search (copies that can be lent now)
			List<Map<String, Object>> hits = search("ALL", q.get("searchKeyword"), q.get("searchOption"));
			if (hits == null) return fail(searchError(q));
			List<Object> counts = new ArrayList<>();
			int total = 0;
			for (Map<String, Object> l : libs) {
				int n = 0;
				for (Map<String, Object> h : hits)
					if (h.get("lib").equals(l.get("LibCode")) && (service.endsWith("01_SERVICE") || loanOf(h) == null)) n++;
				counts.add(row("LibraryName", l.get("LibName"), "LibraryCode", l.get("LibCode"), "BookCount", n));
				total += n;
			}
			c.put("TotalCount", total);
			c.put("LibrarySearchBookCount", counts);
			return ok("", c);
		case "MB_01_02_04_SERVICE": // one library's book search; with bookKey the book's detail
			if (q.containsKey("bookKey")) {
				if ((copy = copy(q.get("bookKey"))) == null) return fail("자료 정보가 없습니다.");
				c.putAll(bookFields(copy, origin));
				return ok("", c);
			}
			String libCode = q.getOrDefault("libCode", "");
			if (!libCode.isEmpty() && !libCode.equals("ALL") && lib(libCode) == null) return fail("도서관 정보가 없습니다.");
			List<Map<String, Object>> found = search(libCode, q.get("searchKeyword"), q.get("searchOption"));
			if (found == null) return fail(searchError(q));
			int page, size;
			try {
				page = Integer.parseInt(q.getOrDefault("currentCount", "1"));
				size = Integer.parseInt(q.getOrDefault("pageCount", "10"));
			} catch (NumberFormatException e) {
				return fail("페이지 값이 올바르지 않습니다.");
			}
			List<Object> items = new ArrayList<>();
			for (int i = Math.max(0, (page - 1) * size); i < Math.min(found.size(), page * size); i++) {
				Map<String, Object> item = bookFields(found.get(i), origin);
				item.put("BookSpeciesKey", s(map(found.get(i).get("book")), "key"));
				item.put("LibrarySearchDetailURL", url + "MB_01_02_04_SERVICE&libCode=" + found.get(i).get("lib") + "&bookKey=" + found.get(i).get("bookKey"));
				items.add(item);
			}
			c.put("TotalCount", found.size());
			c.put("LibraryDataSearchList", items);
			return ok("", c);
		case "MB_01_03_01_SERVICE": // notice list (paged, one library or ALL); with noticeNo one notice
			if (q.containsKey("noticeNo")) {
				for (Map<String, Object> n : notices)
					if (s(n, "no").equals(q.get("noticeNo"))) {
						Map<String, Object> item = notice(n, url);
						item.put("Content", s(n, "content"));
						c.put("Item", item);
						return ok("", c);
					}
				return fail("공지사항이 없습니다.");
			}
			String code = q.getOrDefault("libCode", "ALL");
			List<Object> list = new ArrayList<>();
			for (int i = notices.size() - 1; i >= 0; i--) // newest first
				if (code.equals("ALL") || s(notices.get(i), "lib").equals(code) || s(notices.get(i), "lib").equals("ALL"))
					list.add(notice(notices.get(i), url));
			int p = Integer.parseInt(q.getOrDefault("currentCount", "1")), n = Integer.parseInt(q.getOrDefault("pageCount", "10"));
			c.put("TotalCount", list.size());
			c.put("List", new ArrayList<>(list.subList(Math.min(list.size(), (p - 1) * n), Math.min(list.size(), p * n))));
			return ok(list.isEmpty() ? "등록된 공지사항이 없습니다." : "", c);
		case "MB_01_03_03_SERVICE": // banner notices of a library and of all
			List<Object> banners = new ArrayList<>();
			List<Map<String, Object>> bs = list(data, "banners");
			for (int i = 0; i < bs.size(); i++)
				if (s(bs.get(i), "lib").equals("ALL") || s(bs.get(i), "lib").equals(q.get("libCode")))
					banners.add(row("Title", bs.get(i).get("title"), "ImageUrl", origin + "/image/banner?no=" + (i + 1), "Link", origin + "/page/" + bs.get(i).get("page")));
			c.put("List", banners);
			return ok("", c);
		case "MB_01_05_09_SERVICE": // a library's pop-up notice: Data = HTML, SecondData = show Y/N
			String popLib = q.getOrDefault("libCode", "");
			if (!popLib.isEmpty() && !popLib.equals("ALL") && lib(popLib) == null) return fail("도서관 정보가 없습니다.");
			Map<String, Object> popup = lib(popLib) == null ? row("show", "N") : map(lib(popLib).get("popup"));
			c.put("Data", s(popup, "html"));
			c.put("SecondData", s(popup, "show"));
			return ok("", c);
		case "MB_02_03_02_SERVICE": // reserve a book that is on loan
			if ((u = user(q.get("userId"))) == null) return fail(missing(q, "userId") + "회원 정보가 없습니다.");
			if ((copy = copy(q.get("bookKey"))) == null || !copy.get("lib").equals(q.get("libCode"))) return fail("자료 정보가 없습니다.");
			if (!s(u, "status").equals("정상")) return fail(s(u, "statusMessage"));
			if (loanOf(copy) == null) return fail("대출 가능한 자료는 예약할 수 없습니다.");
			if (s(loanOf(copy), "userNo").equals(s(u, "userNo"))) return fail("본인이 대출 중인 자료는 예약할 수 없습니다.");
			if (find(reservations, "userNo", s(u, "userNo"), "bookKey", s(copy, "bookKey")) != null) return fail("이미 예약한 자료입니다.");
			reservations.add(row("userNo", u.get("userNo"), "bookKey", copy.get("bookKey"), "date", LocalDate.now()));
			return ok("예약 되었습니다.", c);
		case "MB_03_01_01_SERVICE": // login
			return login(q);
		case "MB_03_01_03_SERVICE": // the user's name
			if ((u = user(q.get("libUserId"))) == null) return fail(missing(q, "libUserId") + "회원 정보가 없습니다.");
			c.put("Data", s(u, "name"));
			return ok("", c);
		case "MB_03_02_01_SERVICE": // mobile card
			if ((u = userByNo(q.get("libUserNo"))) == null) return fail(missing(q, "libUserNo") + "회원 정보가 없습니다.");
			c.putAll(row("UserLoanCount", count(loans, u), "UserReservCount", count(reservations, u), "UserStatus", u.get("status"),
					"MemberQrCodeCard", LibraryServer.base64Png(s(u, "cardNo"), true), "MemberBarCodeCard", LibraryServer.base64Png(s(u, "cardNo"), false),
					"LibraryUserName", u.get("name"), "IsLibUserNoShowYn", u.get("showUserNo"), "LibraryName", lib(s(u, "homeLib")).get("LibName"),
					"UserStatusMessage", u.get("statusMessage")));
			return ok("", c);
		case "MB_03_04_01_SERVICE": // add a favourite book
			if ((u = user(q.get("userId"))) == null) return fail(missing(q, "userId") + "회원 정보가 없습니다.");
			if ((copy = copy(q.get("bookKey"))) == null) return fail("자료 정보가 없습니다.");
			if (find(list(data, "favoriteBooks"), "userNo", s(u, "userNo"), "bookKey", s(copy, "bookKey")) != null) return fail("이미 찜한 도서입니다.");
			list(data, "favoriteBooks").add(row("userNo", u.get("userNo"), "bookKey", copy.get("bookKey"), "isbn", q.getOrDefault("bookIsbn", "")));
			return ok("찜 도서로 추가되었습니다.", c);
		case "MB_03_06_02_SERVICE": // family members (the user first)
			if ((u = userByNo(q.get("libUserNo"))) == null) return fail(missing(q, "libUserNo") + "회원 정보가 없습니다.");
			List<Object> family = new ArrayList<>();
			List<Object> ids = new ArrayList<>(list(u, "family"));
			ids.add(0, u.get("id"));
			for (Object id : ids) {
				Map<String, Object> f = user((String) id);
				family.add(row("FamilyUserNo", f.get("userNo"), "FamilyUserId", f.get("id"), "FamilyUserName", f.get("name"),
						"FamilyUserPw", crypt(s(f, "password"), Cipher.ENCRYPT_MODE), "FamilyUserRecKey", f.get("recKey")));
			}
			c.put("FamilyMemberDataList", family);
			return ok("", c);
		case "MB_03_07_01_SERVICE": // redistribution check: only the genuine builds' signature hashes pass
			if (list(data, "genuineHashKeys").contains(q.getOrDefault("hashKey", ""))) return ok("", c);
			return fail("공식 배포처가 아닌 곳에서 재배포한 앱입니다. 공식 앱을 설치해 주세요.");
		case "MB_04_02_01_SERVICE": // favourite libraries: add, delete, list
		case "MB_04_02_02_SERVICE":
		case "MB_04_02_03_SERVICE":
			if ((u = user(q.get("libUserId"))) == null) return fail(missing(q, "libUserId") + "회원 정보가 없습니다.");
			List<Object> favs = list(u, "favoriteLibs");
			if (service.startsWith("MB_04_02_01")) {
				if (lib(q.get("libCode")) == null) return fail(missing(q, "libCode") + "도서관 정보가 없습니다.");
				if (favs.contains(q.get("libCode"))) return fail("이미 자주가는 도서관입니다.");
				if (favs.size() >= 3) return fail("자주가는 도서관은 3개 까지 추가할 수 있습니다.");
				favs.add(q.get("libCode"));
				return ok("자주가는 도서관으로 추가되었습니다.", c);
			}
			if (service.startsWith("MB_04_02_02")) {
				if (!favs.remove(q.get("libCode"))) return fail(missing(q, "libCode") + "자주가는 도서관이 아닙니다.");
				return ok("자주가는 도서관에서 삭제되었습니다.", c);
			}
			List<Object> favList = new ArrayList<>();
			for (Object f : favs) favList.add(record(lib((String) f)));
			c.put("List", favList);
			return ok("", c);
		case "MB_04_02_04_SERVICE": // loan (card) password change
			if ((u = user(q.get("libUserId"))) == null) return fail(missing(q, "libUserId") + "회원 정보가 없습니다.");
			if (!s(u, "password").equals(plain(q.get("libUserPw"), q.get("encryptYn")))) return fail("비밀번호가 일치하지 않습니다.");
			String cardPw = plain(q.get("cardPassword"), q.get("encryptYn"));
			if (cardPw == null || cardPw.trim().isEmpty()) return fail("변경할 비밀번호를 입력하세요.");
			u.put("cardPassword", cardPw);
			return ok("비밀번호가 변경되었습니다.", c);
		case "MB_07_01_01_SERVICE": // libraries that can receive an interlibrary loan of the book
			if ((copy = copy(q.get("bookKey"))) == null || !copy.get("lib").equals(q.get("libCode"))) return fail("자료 정보가 없습니다.");
			List<Object> receivers = new ArrayList<>();
			for (Map<String, Object> l : libs)
				if (!l.get("LibCode").equals(copy.get("lib")))
					receivers.add(row("LibraryName", l.get("LibName"), "LibraryCode", l.get("LibCode"), "IllTransGroupNo", l.get("IllTransGroupNo")));
			c.put("LibraryList", receivers);
			return ok("", c);
		case "MB_07_01_02_SERVICE": // interlibrary loan application
			if ((u = user(q.get("userId"))) == null) return fail(missing(q, "userId") + "회원 정보가 없습니다.");
			if ((copy = copy(q.get("bookKey"))) == null || !copy.get("lib").equals(q.get("requestLibcode"))) return fail("자료 정보가 없습니다.");
			if (lib(q.get("provideLibcode")) == null || copy.get("lib").equals(q.get("provideLibcode"))) return fail("받을 도서관을 확인하세요.");
			if (loanOf(copy) != null) return fail("대출 중인 자료는 상호대차를 신청할 수 없습니다.");
			if (find(list(data, "illRequests"), "userNo", s(u, "userNo"), "bookKey", s(copy, "bookKey")) != null) return fail("이미 신청한 자료입니다.");
			list(data, "illRequests").add(row("userNo", u.get("userNo"), "bookKey", copy.get("bookKey"), "to", q.get("provideLibcode"), "switchBookDanbiYn", q.getOrDefault("switchBookDanbiYn", "")));
			return ok("상호대차 신청이 완료되었습니다.", c);
		case "MB_08_01_01_SERVICE": // unmanned (locker) reservation form
			if ((u = user(q.get("userId"))) == null) return fail(missing(q, "userId") + "회원 정보가 없습니다.");
			if ((lib = lib(q.get("libCode"))) == null) return fail(missing(q, "libCode") + "도서관 정보가 없습니다.");
			if (list(lib, "lockers").isEmpty()) return fail("무인예약 서비스를 제공하지 않는 도서관입니다.");
			String[] phone = (s(u, "phone") + "--").split("-");
			c.putAll(row("UserHandPhoneNum", u.get("phone"), "UserHandPhone1", phone[0], "UserHandPhone2", phone[1], "UserHandPhone3", phone[2],
					"UnmandResrvRequestName", lib.get("LibName"), "IsUserGuideDisplayYn", "Y", "UserGuide", data.get("unmannedGuide")));
			c.put("ResrvTakePlaceList", list(lib, "lockers"));
			return ok("", c);
		case "MB_08_01_02_SERVICE": // unmanned reservation application
			if ((u = user(q.get("userId"))) == null) return fail(missing(q, "userId") + "회원 정보가 없습니다.");
			if ((copy = copy(q.get("bookKey"))) == null || !copy.get("lib").equals(q.get("libCode"))) return fail("자료 정보가 없습니다.");
			if (find(list(lib(q.get("libCode")), "lockers"), "UnmandResrvDeviceKey", q.getOrDefault("takePlace", "")) == null) return fail("수령 장소를 선택하세요.");
			if (!q.getOrDefault("phoneNumber", "").matches("01\\d-\\d{3,4}-\\d{4}")) return fail("휴대폰 번호를 확인하세요.");
			if (loanOf(copy) != null) return fail("대출 중인 자료는 무인예약을 신청할 수 없습니다.");
			if (find(list(data, "unmannedRequests"), "bookKey", s(copy, "bookKey")) != null) return fail("이미 무인예약이 신청된 자료입니다.");
			list(data, "unmannedRequests").add(row("userNo", u.get("userNo"), "bookKey", copy.get("bookKey"), "takePlace", q.get("takePlace"), "phone", q.get("phoneNumber")));
			return ok("무인예약 신청이 완료되었습니다.", c);
		case "MB_09_02_01_SERVICE": // startup notice: Data = the notice page's URL, while the page is there
			if (!map(data.get("pages")).containsKey("startup")) return null; // the notice service is down (HTTP 503)
			c.put("Data", origin + "/page/startup");
			return ok("", c);
		case "MB_10_01_05_SERVICE": // latest version numbers
			String[] v = (s(data, "latestVersion") + ".0.0").split("\\.");
			c.putAll(row("Data", v[0], "SecondData", v[1], "ThirdData", v[2]));
			return ok("", c);
		case "MB_10_04_01_SERVICE": // usage count of a menu (not kept)
			if (q.getOrDefault("gubun", "").isEmpty()) return fail(missing(q, "gubun"));
			return ok("", c);
		case "MB_12_01_01_SERVICE": // may this user borrow by NFC at this library
			if ((u = userByNo(q.get("libUserNo"))) == null) return fail(missing(q, "libUserNo") + "회원 정보가 없습니다.");
			if ((lib = lib(q.get("libCode"))) == null || !s(lib, "NfcUseYn").equals("Y")) return fail("NFC 대출을 지원하지 않는 도서관입니다.");
			if (!s(u, "status").equals("정상")) return fail(s(u, "statusMessage"));
			return ok("", c);
		case "MB_12_01_02_SERVICE": // the book behind an NFC tag, and whether this user may borrow it
			if ((u = userByNo(q.get("libUserNo"))) == null) return fail(missing(q, "libUserNo") + "회원 정보가 없습니다.");
			if ((copy = find(copies, "tagUid", q.getOrDefault("tagUid", "").trim().toUpperCase())) == null) return fail("등록되지 않은 태그입니다.");
			String why = loanRefusal(u, copy);
			c.putAll(bookFields(copy, origin));
			c.putAll(row("LibraryLoanUseYn", why.isEmpty() ? "Y" : "N", "LoanImpossibleCause", why, "LibraryUserKey", u.get("recKey")));
			return ok("", c);
		case "MB_12_01_03_SERVICE": // NFC loan
			if ((u = userByNo(q.get("libUserNo"))) == null || !s(u, "recKey").equals(q.get("userKey"))) return fail(missing(q, "libUserNo") + "회원 정보가 없습니다.");
			if ((copy = copy(q.get("bookKey"))) == null) return fail("자료 정보가 없습니다.");
			String refusal = loanRefusal(u, copy);
			if (!refusal.isEmpty()) return fail(refusal);
			reservations.remove(find(reservations, "userNo", s(u, "userNo"), "bookKey", s(copy, "bookKey")));
			loans.add(row("userNo", u.get("userNo"), "bookKey", copy.get("bookKey"), "due", dueDate()));
			return ok("대출 되었습니다. 반납예정일은 " + dueDate() + " 입니다.", c);
		case "":
			return fail("serviceName이 없습니다.");
		default:
			return fail("지원하지 않는 서비스입니다: " + service);
		}
	}

	private Object login(Map<String, String> q) {
		String id = q.getOrDefault("libUserId", ""), pw = q.getOrDefault("libUserPw", "");
		if (id.isEmpty() || pw.isEmpty()) return result("N", "아이디와 비밀번호를 입력하세요.", "", null);
		Map<String, Object> u = user(id);
		if (u == null) return result("N", "등록되지 않은 아이디입니다.", "https://www.library.example/member/join", null);
		if (!s(u, "password").equals(plain(pw, q.get("encryptYn"))))
			return result("N", "비밀번호가 일치하지 않습니다.", "https://www.library.example/member/findPassword", null);
		List<Object> favs = list(u, "favoriteLibs");
		String favorite = q.getOrDefault("favoriteLibCode", "");
		if (lib(favorite) != null && !favs.contains(favorite) && favs.size() < 3) favs.add(favorite);
		List<Object> favLibs = new ArrayList<>();
		for (Object f : favs) favLibs.add(row("LibraryCode", f));
		Map<String, Object> c = row("EbookId", "Y".equals(q.get("oneUserYn")) ? u.get("id") : u.get("ebookId"), "EbookPw", u.get("ebookPw"),
				"LibraryUserPW", crypt(s(u, "password"), Cipher.ENCRYPT_MODE), "LibraryUserNo", u.get("userNo"),
				"PrivacyExpireYn", u.get("privacyExpire"), "PrivacyExpireMessage", s(u, "privacyMessage"), "PrivacyLibCode", u.get("homeLib"),
				"RecKey", u.get("recKey"), "FavoritesLibList", favLibs, "FavoritesMenuList", list(u, "favoriteMenus"));
		boolean multi = s(u, "multiId").equals("Y"); // a member with more than one id: "A" with the user's notice, Contents as for "Y"
		return result(multi ? "A" : "Y", multi ? s(u, "multiIdMessage") : "로그인 되었습니다.", "", c);
	}

	/** Why this user may not borrow this copy now, or "". */
	private String loanRefusal(Map<String, Object> u, Map<String, Object> copy) {
		if (!s(u, "status").equals("정상")) return s(u, "statusMessage");
		if (!s(lib(s(copy, "lib")), "NfcUseYn").equals("Y")) return "NFC 대출을 지원하지 않는 도서관입니다.";
		if (loanOf(copy) != null) return "이미 대출 중인 자료입니다.";
		for (Map<String, Object> r : reservations)
			if (r.get("bookKey").equals(copy.get("bookKey")) && !r.get("userNo").equals(u.get("userNo"))) return "다른 이용자가 예약한 자료입니다.";
		if (count(loans, u) >= Integer.parseInt(s(data, "loanLimit"))) return "대출 한도를 초과했습니다.";
		return "";
	}

	/** The fields parseBookSearch, parseBookDetail and parseBookLoanDetail read, for one copy. */
	private Map<String, Object> bookFields(Map<String, Object> copy, String origin) {
		Map<String, Object> b = map(copy.get("book")), loan = loanOf(copy), lib = lib(s(copy, "lib"));
		boolean free = loan == null;
		int reserved = 0;
		for (Map<String, Object> r : reservations) if (r.get("bookKey").equals(copy.get("bookKey"))) reserved++;
		return row("BookKey", copy.get("bookKey"), "BookTitle", b.get("title"), "BookAuthor", b.get("author"), "BookPublisher", b.get("publisher"),
				"BookPublisherYear", b.get("year"), "BookISBN", b.get("isbn"), "BookCallNo", b.get("callNo"),
				"BookThumbnailURL", origin + "/image/cover?book=" + b.get("key"), "LibraryName", lib.get("LibName"), "LibraryCode", lib.get("LibCode"),
				"LibraryBookLocationRoom", b.get("room"), "BookWorkingStatus", free ? "대출가능" : "대출중", "BookRegNo", copy.get("regNo"), "BookPrice", b.get("price"),
				"BookPage", b.get("pages"), "ReservationUserCount", reserved, "ReturnPlanDate", free ? "" : loan.get("due"),
				"IsReservationUseYn", free ? "N" : "Y", "IsUnmanReservationUseYn", free && !list(lib, "lockers").isEmpty() ? "Y" : "N",
				"IsIllTransUseYn", free ? "Y" : "N");
	}

	/** Copies in the library (all for "" or ALL) matching every "||^"-joined keyword with its option. */
	private List<Map<String, Object>> search(String libCode, String keyword, String option) {
		if (keyword == null || keyword.isEmpty()) return null;
		String[] kws = keyword.split("\\|\\|\\^"), opts = (option == null || option.isEmpty() ? "0" : option).split("\\|\\|\\^");
		for (String o : opts) if (!o.matches("[0-3]")) return null;
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> c : copies) {
			if (!libCode.isEmpty() && !libCode.equals("ALL") && !c.get("lib").equals(libCode)) continue;
			Map<String, Object> b = map(c.get("book"));
			boolean all = true;
			for (int i = 0; i < kws.length; i++) {
				String o = i < opts.length ? opts[i] : "0", k = kws[i].toLowerCase();
				String text = o.equals("1") ? s(b, "title") : o.equals("2") ? s(b, "author") : o.equals("3") ? s(b, "publisher")
						: s(b, "title") + "\n" + s(b, "author") + "\n" + s(b, "publisher") + "\n" + s(b, "isbn");
				all &= text.toLowerCase().contains(k);
			}
			if (all) found.add(c);
		}
		return found;
	}

	private static String searchError(Map<String, String> q) {
		return q.getOrDefault("searchKeyword", "").isEmpty() ? "검색어를 입력하세요." : "검색 조건이 올바르지 않습니다.";
	}

	private Map<String, Object> notice(Map<String, Object> n, String url) {
		boolean pinned = s(n, "pinned").equals("Y");
		Map<String, Object> lib = lib(s(n, "lib"));
		return row("Number", pinned ? "" : n.get("no"), "Title", n.get("title"), "Date", n.get("date"), "Writer", n.get("writer"),
				"DetailUrl", url + "MB_01_03_01_SERVICE&noticeNo=" + n.get("no"), "LibCode", n.get("lib"),
				"LibName", lib == null ? "전체" : lib.get("LibName"), "NoticeYn", pinned ? "Y" : "N");
	}

	/** The keys of a data record that start with a capital letter: the fields the app's records take. */
	private static Map<String, Object> record(Map<String, Object> m) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : m.entrySet())
			if (Character.isUpperCase(e.getKey().charAt(0))) r.put(e.getKey(), e.getValue());
		return r;
	}

	private Map<String, Object> lib(String code) {
		return find(libs, "LibCode", code == null ? "" : code);
	}

	/** A user by login id or e-book (integrated) id. */
	private Map<String, Object> user(String id) {
		if (id == null) return null;
		for (Map<String, Object> u : users) if (id.equals(u.get("id")) || id.equals(u.get("ebookId"))) return u;
		return null;
	}

	private Map<String, Object> userByNo(String no) {
		return find(users, "userNo", no == null ? "" : no);
	}

	private Map<String, Object> copy(String bookKey) {
		return find(copies, "bookKey", bookKey == null ? "" : bookKey);
	}

	private Map<String, Object> loanOf(Map<String, Object> copy) {
		return find(loans, "bookKey", s(copy, "bookKey"));
	}

	private String dueDate() {
		return LocalDate.now().plusDays(Integer.parseInt(s(data, "loanDays"))).toString();
	}

	private static int count(List<Map<String, Object>> l, Map<String, Object> u) {
		int n = 0;
		for (Map<String, Object> m : l) if (m.get("userNo").equals(u.get("userNo"))) n++;
		return n;
	}

	/** The first map whose keys hold the given values (pairs key, value). */
	private static Map<String, Object> find(List<Map<String, Object>> l, String... kv) {
		outer:
		for (Map<String, Object> m : l) {
			for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(s(m, kv[i]))) continue outer;
			return m;
		}
		return null;
	}

	/** The password as typed: AES-decrypted when encryptYn=Y (null when that fails), else as sent. */
	private static String plain(String value, String encryptYn) {
		if (value == null || !"Y".equalsIgnoreCase(encryptYn)) return value;
		return crypt(value.replace(' ', '+'), Cipher.DECRYPT_MODE); // a '+' sent without URL encoding arrives as ' '
	}

	private static String crypt(String text, int mode) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) { // not this cipher's text
			return null;
		}
	}

	private static String missing(Map<String, String> q, String name) {
		return q.getOrDefault(name, "").isEmpty() ? "필수 값이 없습니다(" + name + "). " : "";
	}

	private static Map<String, Object> ok(String message, Map<String, Object> contents) {
		return result("Y", message, "", contents);
	}

	static Map<String, Object> fail(String message) {
		return result("N", message.trim(), "", null);
	}

	private static Map<String, Object> result(String code, String message, String debug, Map<String, Object> contents) {
		Map<String, Object> r = row("Result", row("ResultCode", code, "ResultMessage", message, "DebugMessage", debug));
		if (contents != null) r.put("Contents", contents);
		return r;
	}

	/** An ordered map of key, value pairs. */
	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String s(Map<String, ?> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> list(Map<String, Object> m, String k) {
		return (List<T>) m.get(k);
	}

	Map<String, Object> data() {
		return data;
	}
}
