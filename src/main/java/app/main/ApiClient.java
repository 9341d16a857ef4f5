/*
 * Fetches one service URL and parses the JSON envelope into an ApiResponse. When the URL's
 * serviceName query parameter names a service in ITEM_TYPES, it also turns the List or Item
 * contents into model objects by reflection. request drives the whole path: HttpFetcher, then
 * Result, then Contents, then toItem for each record. getMenus is separate and builds the menu
 * list from the fixed MENUS table.
 */
package app.main;

import android.net.Uri;

import api.ApiResponse;
import app.model.LibraryInfo2;
import entity.Notice;
import favorite.FavoriteMenu;
import model.NoticeItem;
import network.HttpFetcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls a service of the library web service and reads its answer,
 * {"Result":{"ResultCode","ResultMessage"},"Contents":{...}}, into an ApiResponse.
 * Contents may hold "Data", "SecondData" and "ThirdData" values and a "TotalCount"; for the services in
 * ITEM_TYPES it holds "List" (an array of records) or "Item" (one record), whose keys name the record's setters.
 */
public class ApiClient {

	/**
	 * Maps a serviceName to the model class that toItem builds; services not listed keep their
	 * Contents values as raw JSON.
	 */
	private static final Map<String, Class<?>> ITEM_TYPES = new HashMap<String, Class<?>>();

	static {
		ITEM_TYPES.put("MB_01_01_01_SERVICE", LibraryInfo2.class); // library list
		ITEM_TYPES.put("MB_01_01_02_SERVICE", LibraryInfo2.class); // library detail
		ITEM_TYPES.put("MB_04_02_03_SERVICE", LibraryInfo2.class); // favourite libraries
		ITEM_TYPES.put("MB_01_03_01_SERVICE", Notice.class); // notice list and detail
		ITEM_TYPES.put("MB_01_03_03_SERVICE", NoticeItem.class); // banner notices
	}

	/** The app's menus: id, name, icon, quick icon, favourite, parent screen (1 library, 2 my library, 0 the library tab only), description. */
	private static final String[][] MENUS = {
		{"LIB_NOTICE", "공지사항", "btn_quick_plus_notice_main", "btn_quick_plus_notice", "Y", "1", "도서관 공지사항"},
		{"LIB_INFO", "도서관정보", "btn_quick_plus_info_main", "btn_quick_plus_info", "Y", "1", "도서관 위치와 이용 안내"},
		{"LIB_NEW_BOOK", "신착도서", "btn_quick_plus_new_book_main", "btn_quick_plus_new_book", "Y", "1", "새로 들어온 도서"},
		{"LIB_LOAN_BEST", "대출 BEST", "btn_quick_plus_loan_best_main", "btn_quick_plus_loan_best", "Y", "1", "많이 빌린 도서"},
		{"EBOOK", "전자책", "btn_quick_plus_ebook_main", "btn_quick_plus_ebook", "Y", "1", "전자책 자료실"},
		{"LIB_MEDIABOOK", "미디어북", "btn_quick_plus_media_book_main", "btn_quick_plus_media_book", "Y", "1", "미디어북"},
		{"LIB_MAGAZINE", "도서관 매거진", "btn_quick_plus_magazine_main", "btn_quick_plus_magazine", "Y", "1", "전자 잡지 앱"},
		{"LIB_EBOOK_NEWS", "E-BOOK 자료관", "btn_quick_plus_ebook_news_main", "btn_quick_plus_ebook_news", "Y", "1", "E-BOOK 자료관"},
		{"LIB_SERVICE_INF", "도서관 서비스", "btn_quick_plus_service_main", "btn_quick_plus_service", "Y", "1", "도서관 서비스 안내"},
		{"DIRECT_LOAN", "바로대출", "btn_quick_plus_direct_loan_main", "btn_quick_plus_direct_loan", "Y", "1", "바로대출 신청"},
		{"CULTURE_EVENT", "문화행사", "btn_quick_plus_culture_event_main", "btn_quick_plus_culture_event", "Y", "1", "문화행사와 강좌"},
		{"GYUNGGI_SUBS_EBOOK", "구독형 전자책", "btn_quick_plus_subs_ebook_main", "btn_quick_plus_subs_ebook", "N", "1", "경기도 도서관 구독형 전자책"},
		{"GYUNGGI_EBOOK", "경기도사이버도서관", "btn_quick_plus_gg_ebook_main", "btn_quick_plus_gg_ebook", "N", "1", "경기도사이버도서관"},
		{"PRUNSOOP_RESERVE", "캠핑장 예약", "btn_quick_plus_camping_main", "btn_quick_plus_camping", "N", "1", "캠핑장 예약"},
		{"DIGITAL_READING_ROOM", "디지털자료실", "btn_quick_plus_digital_main", "btn_quick_plus_digital", "N", "1", "디지털자료실 안내"},
		{"SEAT_STATUS", "좌석 현황", "btn_quick_plus_seat_main", "btn_quick_plus_seat", "Y", "1", "열람실 좌석 현황"},
		{"REGION_TOTAL_SEARCH", "지역도서 통합검색", "btn_quick_plus_region_main", "btn_quick_plus_region", "N", "1", "지역도서관 통합검색"},
		{"FACEBOOK", "도서관 페이스북", "btn_quick_plus_facebook_main", "btn_quick_plus_facebook", "N", "1", "도서관 페이스북"},
		{"LIB_MOBILECARD", "모바일 회원증", "btn_quick_plus_card_main", "btn_quick_plus_card", "Y", "2", "모바일 회원증"},
		{"NFC_LOAN", "NFC 대출", "btn_quick_plus_nfc_main", "btn_quick_plus_nfc", "Y", "2", "NFC 대출"},
		{"SETTINGS", "설정", "btn_quick_plus_settings_main", "btn_quick_plus_settings", "Y", "2", "앱 설정"},
		{"LIB_PLUS", "더보기", "btn_quick_plus_more_main", "btn_quick_plus_more", "Y", "0", "도서 검색과 더 많은 메뉴"},
	};

	public static ApiResponse request(String url) {
		ApiResponse resp = new ApiResponse();

		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		// success is set before any parsing, so it reports only the HTTP exchange; a failed fetch
		// or a blank body returns the response with every other field still null.
		resp.setSuccess(fetcher.isSuccess());

		if (!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0) {
			return resp;
		}

		try {
			JSONObject jsn = new JSONObject(jsonStr);
			// A missing Result, ResultCode or ResultMessage throws JSONException, which is caught
			// below, so the response keeps success from the fetch but no code or data.
			JSONObject result = jsn.getJSONObject("Result");
			resp.setResultCode(result.getString("ResultCode"));
			resp.setResultMessage(result.getString("ResultMessage"));

			JSONObject contents = jsn.optJSONObject("Contents");
			if (contents == null) {
				return resp;
			}
			// Data is set from the raw value first. The List or Item branch below replaces it, and
			// if that branch throws, Data keeps this raw value.
			resp.setData(contents.opt("Data"));
			resp.setSecondData(contents.opt("SecondData"));
			resp.setThirdData(contents.opt("ThirdData"));
			resp.setTotalCount(contents.optString("TotalCount", null));

			// Example: a URL with serviceName=MB_01_03_01_SERVICE selects Notice, and Contents
			// {"List":[{...},{...}]} makes Data an ArrayList of two Notice objects. A URL without
			// serviceName gives null here, so nothing is converted.
			Class<?> type = ITEM_TYPES.get(Uri.parse(url).getQueryParameter("serviceName"));
			// List is checked before Item, so when both are present only List is converted.
			if (type != null && contents.has("List")) {
				JSONArray arr = contents.getJSONArray("List");
				ArrayList<Object> items = new ArrayList<Object>();
				for (int i = 0; i < arr.length(); i++) {
					items.add(toItem(type, arr.getJSONObject(i)));
				}
				resp.setData(items);
			} else if (type != null && contents.has("Item")) {
				resp.setData(toItem(type, contents.getJSONObject("Item")));
			}
		} catch (JSONException | ReflectiveOperationException e) {
			System.out.println("예외 발생");
		}
		return resp;
	}

	/** Builds a record of the given type, calling set{Key}(String) for each key of the object. */
	private static Object toItem(Class<?> type, JSONObject obj) throws ReflectiveOperationException {
		// The model class needs a public no-argument constructor; otherwise newInstance throws and
		// request stops converting.
		Object item = type.newInstance();
		for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
			String key = keys.next();
			try {
				// The setter name is "set" plus the key exactly as sent. Key "LibCode" reaches
				// setLibCode(String), while "libCode", or a setter taking another type, is not
				// found and the key is skipped.
				Method setter = type.getMethod("set" + key, String.class);
				// An exception thrown inside a setter is not caught here; it propagates to
				// request, which stops converting.
				setter.invoke(item, obj.optString(key));
			} catch (NoSuchMethodException e) {
				// a key the app does not read
			}
		}
		return item;
	}

	public static ArrayList<FavoriteMenu> getMenus() {
		// Builds new FavoriteMenu objects on each call, in MENUS order, mapping row columns 0 to 6
		// to the seven setters, so every row must have seven entries.
		ArrayList<FavoriteMenu> menus = new ArrayList<FavoriteMenu>();
		for (String[] m : MENUS) {
			FavoriteMenu menu = new FavoriteMenu();
			menu.setMenuId(m[0]);
			menu.setMenuName(m[1]);
			menu.setIconName(m[2]);
			menu.setIconNameQuick(m[3]);
			menu.setUserFavorite(m[4]);
			menu.setUseParents(m[5]);
			menu.setContentDescription(m[6]);
			menus.add(menu);
		}
		return menus;
	}
}
