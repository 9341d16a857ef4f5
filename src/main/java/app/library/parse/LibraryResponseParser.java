/*
 * Fetches JSON from a service URL and turns it into an ApiResponse holding typed model objects for
 * book details, searches, library lists, family members, loan status, login data, unmanned pickup
 * and notices. Most methods follow the same path: fetch, copy the fetch success flag, read the
 * "Result" envelope, stop when ResultCode is "N", then map keys under "Contents" onto a model
 * through has-guarded setters. parseNotice instead reads flat top-level keys. Every method is
 * static and creates its own HttpFetcher, so calls share no state and can run in any order.
 */
package app.library.parse;

import app.model.BookDetail;
import app.model.BookInfo;
import app.model.BookInfo2;
import app.model.BookSearchItem;
import app.model.FamilyMember;
import app.model.LibraryInfo;
import app.model.LibrarySearchCount;
import app.model.LibraryInfo2;
import app.model.UserLoanStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiResponse;
import favorite.FavoriteMenu;
import network.HttpFetcher;

/**
 * A stateless holder of static parse methods. Each call returns a new ApiResponse, and a JSON
 * failure comes back inside it rather than being thrown to the caller.
 */
public class LibraryResponseParser {

	public static ApiResponse parseBookDetail(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		// Copying the flag before any parsing lets callers tell a failed request (success false,
		// no result code) from a reply the server rejected (success true, ResultCode "N").
		resp.setSuccess(fetcher.isSuccess());
		
		// A blank body such as "   " returns here with only the success flag set, because building
		// a JSONObject from it would throw.
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			// getJSONObject and getString throw JSONException when the key is absent, so a reply
			// without "Result", "ResultCode" or "ResultMessage" goes straight to the catch block
			// with no result code stored.
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			// The comparison ignores case, so "N" and "n" both stop here with the code and message
			// already stored. Any other value, for example "Y" or "", carries on to read
			// "Contents".
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			// "Contents" is required once the code is not "N". If it is missing, the catch block
			// runs and the response carries the code and message but no data.
			JSONObject contents = jsn.getJSONObject("Contents");
			
			BookInfo book = new BookInfo();
			// Each key is read only if present, so an absent key leaves that BookInfo field at
			// whatever its constructor set. Keys other than these are ignored.
			if(contents.has("BookThumbnailURL"))
				book.setBookThumbnailUrl(contents.getString("BookThumbnailURL"));
			if(contents.has("IsUnmanReservationUseYn"))
				book.setUnmanReservationUseYn(contents.getString("IsUnmanReservationUseYn"));
			if(contents.has("IsIllTransUseYn"))
				book.setIllTransUseYn(contents.getString("IsIllTransUseYn"));
			if(contents.has("LibraryBookLocationRoom"))
				book.setLibraryBookLocationRoom(contents.getString("LibraryBookLocationRoom"));
			if(contents.has("BookISBN"))
				book.setBookIsbn(contents.getString("BookISBN"));
			if(contents.has("BookSeparateShelf"))
				book.setBookSeparateShelf(contents.getString("BookSeparateShelf"));
			if(contents.has("BookMatCode"))
				book.setBookMatCode(contents.getString("BookMatCode"));
			if(contents.has("BookFormCode"))
				book.setBookFormCode(contents.getString("BookFormCode"));
			if(contents.has("BookPrice"))
				book.setBookPrice(contents.getString("BookPrice"));
			if(contents.has("ReservationUserCount"))
				book.setReservationUserCount(contents.getString("ReservationUserCount"));
			if(contents.has("BookTitle"))
				book.setBookTitle(contents.getString("BookTitle"));
			if(contents.has("BookRegNo"))
				book.setBookRegNo(contents.getString("BookRegNo"));
			if(contents.has("IsReservationUseYn"))
				book.setReservationUseYn(contents.getString("IsReservationUseYn"));
			if(contents.has("BookPublisherYear"))
				book.setBookPublisherYear(contents.getString("BookPublisherYear"));
			if(contents.has("BookKey"))
				book.setBookKey(contents.getString("BookKey"));
			if(contents.has("BookPublisher"))
				book.setBookPublisher(contents.getString("BookPublisher"));
			if(contents.has("BookWorkingStatus"))
				book.setBookWorkingStatus(contents.getString("BookWorkingStatus"));
			if(contents.has("BookPage"))
				book.setBookPage(contents.getString("BookPage"));
			if(contents.has("ReturnPlanDate"))
				book.setReturnPlanDate(contents.getString("ReturnPlanDate"));
			if(contents.has("BookRegCode"))
				book.setBookRegCode(contents.getString("BookRegCode"));
			if(contents.has("LibraryName"))
				book.setLibraryName(contents.getString("LibraryName"));
			if(contents.has("BookCallNo"))
				book.setBookCallNo(contents.getString("BookCallNo"));
			if(contents.has("BookAuthor"))
				book.setBookAuthor(contents.getString("BookAuthor"));
			if(contents.has("LibraryCode"))
				book.setLibraryCode(contents.getString("LibraryCode"));
			if(contents.has("BookReview"))
				book.setBookReview(contents.getString("BookReview"));
			
			// Data is set last, so an exception while reading any field leaves the data slot
			// untouched instead of holding a half-filled BookInfo.
			resp.setData(book);
			
		} catch (JSONException e) {
			// The exception is only printed, and execution falls through to return the response.
			// The caller therefore sees whatever fields were stored before the failure, for
			// example a result code with no data.
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	public static ApiResponse parseBookLoanDetail(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			
			BookInfo book = new BookInfo();
			if(contents.has("BookThumbnailURL"))
				book.setBookThumbnailUrl(contents.getString("BookThumbnailURL"));
			if(contents.has("IsUnmanReservationUseYn"))
				book.setUnmanReservationUseYn(contents.getString("IsUnmanReservationUseYn"));
			if(contents.has("IsIllTransUseYn"))
				book.setIllTransUseYn(contents.getString("IsIllTransUseYn"));
			if(contents.has("LibraryBookLocationRoom"))
				book.setLibraryBookLocationRoom(contents.getString("LibraryBookLocationRoom"));
			if(contents.has("BookISBN"))
				book.setBookIsbn(contents.getString("BookISBN"));
			if(contents.has("BookSeparateShelf"))
				book.setBookSeparateShelf(contents.getString("BookSeparateShelf"));
			if(contents.has("BookMatCode"))
				book.setBookMatCode(contents.getString("BookMatCode"));
			if(contents.has("BookFormCode"))
				book.setBookFormCode(contents.getString("BookFormCode"));
			if(contents.has("BookPrice"))
				book.setBookPrice(contents.getString("BookPrice"));
			if(contents.has("ReservationUserCount"))
				book.setReservationUserCount(contents.getString("ReservationUserCount"));
			if(contents.has("BookTitle"))
				book.setBookTitle(contents.getString("BookTitle"));
			if(contents.has("BookRegNo"))
				book.setBookRegNo(contents.getString("BookRegNo"));
			if(contents.has("IsReservationUseYn"))
				book.setReservationUseYn(contents.getString("IsReservationUseYn"));
			if(contents.has("BookPublisherYear"))
				book.setBookPublisherYear(contents.getString("BookPublisherYear"));
			if(contents.has("BookKey"))
				book.setBookKey(contents.getString("BookKey"));
			if(contents.has("BookPublisher"))
				book.setBookPublisher(contents.getString("BookPublisher"));
			if(contents.has("BookWorkingStatus"))
				book.setBookWorkingStatus(contents.getString("BookWorkingStatus"));
			if(contents.has("BookPage"))
				book.setBookPage(contents.getString("BookPage"));
			if(contents.has("ReturnPlanDate"))
				book.setReturnPlanDate(contents.getString("ReturnPlanDate"));
			if(contents.has("BookRegCode"))
				book.setBookRegCode(contents.getString("BookRegCode"));
			if(contents.has("LibraryName"))
				book.setLibraryName(contents.getString("LibraryName"));
			if(contents.has("BookCallNo"))
				book.setBookCallNo(contents.getString("BookCallNo"));
			if(contents.has("BookAuthor"))
				book.setBookAuthor(contents.getString("BookAuthor"));
			if(contents.has("LibraryCode"))
				book.setLibraryCode(contents.getString("LibraryCode"));
			// These three keys appear only in this method. BookInfo objects from parseBookDetail
			// never have them set by this class.
			if(contents.has("LibraryLoanUseYn"))
				book.setLibraryLoanUseYn(contents.getString("LibraryLoanUseYn"));
			if(contents.has("LoanImpossibleCause"))
				book.setLoanImpossibleCause(contents.getString("LoanImpossibleCause"));
			if(contents.has("LibraryUserKey"))
				book.setLibraryUserKey(contents.getString("LibraryUserKey"));
			
			resp.setData(book);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	/**
	 * Parses a search result page into a list of BookSearchItem and stores the reported total
	 * separately from the list.
	 */
	public static ApiResponse parseBookSearch(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			// "TotalCount" is required, kept as a string and stored before the list is read. If
			// "LibraryDataSearchList" is then missing, the response has a total count but no data.
			resp.setTotalCount(contents.getString("TotalCount"));
			JSONArray jsnArr = contents.getJSONArray("LibraryDataSearchList");
			ArrayList<BookSearchItem> items = new ArrayList<BookSearchItem>();
			// One item is produced per array element, in array order. An empty array yields an
			// empty list in the data slot, not a missing one.
			for(int i=0; i<jsnArr.length(); i++){
				JSONObject jsnItem = jsnArr.getJSONObject(i);
				BookSearchItem item = new BookSearchItem();
				if(jsnItem.has("BookWorkingStatus"))
					item.setBookWorkingStatus(jsnItem.getString("BookWorkingStatus"));
				if(jsnItem.has("BookAuthor"))
					item.setBookAuthor(jsnItem.getString("BookAuthor"));
				if(jsnItem.has("LibrarySearchDetailURL"))
					item.setLibrarySearchDetailUrl(jsnItem.getString("LibrarySearchDetailURL"));
				if(jsnItem.has("BookCallNo"))
					item.setBookCallNo(jsnItem.getString("BookCallNo"));
				if(jsnItem.has("BookThumbnailURL"))
					item.setBookThumbnailUrl(jsnItem.getString("BookThumbnailURL"));
				if(jsnItem.has("BookISBN"))
					item.setBookIsbn(jsnItem.getString("BookISBN"));
				if(jsnItem.has("LibraryName"))
					item.setLibraryName(jsnItem.getString("LibraryName"));
				if(jsnItem.has("LibraryBookLocationRoom"))
					item.setLibraryBookLocationRoom(jsnItem.getString("LibraryBookLocationRoom"));
				if(jsnItem.has("BookPublisherYear"))
					item.setBookPublisherYear(jsnItem.getString("BookPublisherYear"));
				if(jsnItem.has("BookPublisher"))
					item.setBookPublisher(jsnItem.getString("BookPublisher"));
				if(jsnItem.has("BookSpeciesKey"))
					item.setBookSpeciesKey(jsnItem.getString("BookSpeciesKey"));
				if(jsnItem.has("BookTitle"))
					item.setBookTitle(jsnItem.getString("BookTitle"));
				// An element is added even when none of its keys matched, so the list length
				// always equals the array length.
				items.add(item);
			}
			resp.setData(items);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	/**
	 * Maps each "LibraryList" element to a LibraryInfo holding name, code and IllTransGroupNo.
	 */
	public static ApiResponse parseLibraryList(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		// Unlike most methods here, a blank body is not rejected. A body of "" reaches the
		// JSONObject constructor, throws, and is caught, leaving the response with the success
		// flag but no result code or data.
		if(!fetcher.isSuccess() || jsonStr == null){ return resp; }
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			JSONArray jsnArr = contents.getJSONArray("LibraryList");
			ArrayList<LibraryInfo> items = new ArrayList<LibraryInfo>();
			
			for(int i=0; i<jsnArr.length(); i++){
				JSONObject jsnItem = jsnArr.getJSONObject(i);
				LibraryInfo item = new LibraryInfo();
				if(jsnItem.has("LibraryName"))
					item.setLibraryName(jsnItem.getString("LibraryName"));
				if(jsnItem.has("LibraryCode"))
					item.setLibraryCode(jsnItem.getString("LibraryCode"));
				if(jsnItem.has("IllTransGroupNo"))
					item.setIllTransGroupNo(jsnItem.getString("IllTransGroupNo"));
				items.add(item);
			}
			
			resp.setData(items);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	/**
	 * Builds a list of FamilyMember from "FamilyMemberDataList". Each "FamilyUser…" key is stored
	 * through the FamilyMember setter paired with it below.
	 */
	public static ApiResponse parseFamilyMembers(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			JSONArray jsnArr = contents.getJSONArray("FamilyMemberDataList");
			ArrayList<FamilyMember> items = new ArrayList<FamilyMember>();
			
			for(int i=0; i<jsnArr.length(); i++){
				JSONObject jsnItem = jsnArr.getJSONObject(i);
				FamilyMember item = new FamilyMember();
				// The JSON keys carry a "Family" prefix that the setter names drop. For example,
				// "FamilyUserId" goes to setUserId.
				if(jsnItem.has("FamilyUserNo"))
					item.setUserNo(jsnItem.getString("FamilyUserNo"));
				if(jsnItem.has("FamilyUserId"))
					item.setUserId(jsnItem.getString("FamilyUserId"));
				if(jsnItem.has("FamilyUserName"))
					item.setName(jsnItem.getString("FamilyUserName"));
				if(jsnItem.has("FamilyUserPw"))
					item.setPassword(jsnItem.getString("FamilyUserPw"));
				if(jsnItem.has("FamilyUserRecKey"))
					item.setRecKey(jsnItem.getString("FamilyUserRecKey"));
				items.add(item);
			}
			
			resp.setData(items);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	/**
	 * Reads a single UserLoanStatus object rather than a list, and stores it as the response data.
	 */
	public static ApiResponse parseUserLoanStatus(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			UserLoanStatus item = new UserLoanStatus();
			
			// Counts are copied as strings, and nothing here parses them as numbers. A non-numeric
			// value is passed through unchanged.
			if(contents.has("UserLoanCount"))
				item.setLoanCount(contents.getString("UserLoanCount"));
			if(contents.has("UserReservCount"))
				item.setReservCount(contents.getString("UserReservCount"));
			if(contents.has("UserStatus"))
				item.setUserStatus(contents.getString("UserStatus"));
			if(contents.has("MemberQrCodeCard"))
				item.setQrCode(contents.getString("MemberQrCodeCard"));
			if(contents.has("MemberBarCodeCard"))
				item.setBarCode(contents.getString("MemberBarCodeCard"));
			if(contents.has("LibraryUserName"))
				item.setLibraryUserName(contents.getString("LibraryUserName"));
			if(contents.has("IsLibUserNoShowYn"))
				item.setNoShowYn(contents.getString("IsLibUserNoShowYn"));
			if(contents.has("LibraryName"))
				item.setLibraryName(contents.getString("LibraryName"));
			if(contents.has("UserStatusMessage"))
				item.setStatusMessage(contents.getString("UserStatusMessage"));
			
			resp.setData(item);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	/**
	 * Parses login data into three slots: a BookInfo2 in data, favourite libraries in secondData
	 * and favourite menus in thirdData. It also stores "DebugMessage" through setRedirectUrl.
	 */
	public static ApiResponse parseLoginInfo(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			// "DebugMessage" is read before any setter runs. If it is missing, getString throws
			// and the response keeps only the success flag, even when ResultCode and ResultMessage
			// were present.
			String debugMessage = result.getString("DebugMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			// The redirect URL is stored before the "N" check, so it is available to callers on a
			// rejected login as well.
			resp.setRedirectUrl(debugMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			// Each login key is stored through the BookInfo2 setter paired with it below. For
			// example, "LibraryUserNo" goes to setUserId and "RecKey" goes to setPhone, so code
			// reading the result must use the same pairing.
			BookInfo2 item = new BookInfo2();
			// Both lists are created before the optional keys are checked. When a key is absent,
			// its slot receives an empty list rather than nothing.
			ArrayList<LibraryInfo2> favLibs = new ArrayList<LibraryInfo2>();
			ArrayList<FavoriteMenu> favMenus = new ArrayList<FavoriteMenu>();
			
			if(contents.has("EbookId"))
				item.setCount(contents.getString("EbookId"));
			if(contents.has("EbookPw"))
				item.setCode(contents.getString("EbookPw"));
			if(contents.has("LibraryUserPW"))
				item.setStatus(contents.getString("LibraryUserPW"));
			if(contents.has("LibraryUserNo"))
				item.setUserId(contents.getString("LibraryUserNo"));
			if(contents.has("PrivacyExpireYn"))
				item.setAddress(contents.getString("PrivacyExpireYn"));
			if(contents.has("PrivacyExpireMessage"))
				item.setName(contents.getString("PrivacyExpireMessage"));
			if(contents.has("PrivacyLibCode"))
				item.setEmail(contents.getString("PrivacyLibCode"));
			if(contents.has("RecKey"))
				item.setPhone(contents.getString("RecKey"));
			
			// "FavoritesLibList" is optional. Only "LibraryCode" is taken from each element.
			if(contents.has("FavoritesLibList")){
				JSONArray jsnArr = contents.getJSONArray("FavoritesLibList");
				for(int i=0; i<jsnArr.length(); i++){
					LibraryInfo2 fav = new LibraryInfo2();
					JSONObject temp = jsnArr.getJSONObject(i);
					if(temp.has("LibraryCode"))
						fav.setLibCode(temp.getString("LibraryCode"));
					// An entry is added even when "LibraryCode" is absent, so a three-element
					// array always yields three LibraryInfo2 objects.
					favLibs.add(fav);
				}
			}
			// Each "FavoritesMenuList" element becomes a FavoriteMenu. Its description goes to
			// setContentDescription and its id to setMenuId.
			if(contents.has("FavoritesMenuList")){
				JSONArray jsnArr = contents.getJSONArray("FavoritesMenuList");
				for(int i=0; i<jsnArr.length(); i++){
					FavoriteMenu fav = new FavoriteMenu();
					JSONObject temp = jsnArr.getJSONObject(i);
					if(temp.has("FavoriteMenuDesc"))
						fav.setContentDescription(temp.getString("FavoriteMenuDesc"));
					if(temp.has("FavoriteMenuId"))
						fav.setMenuId(temp.getString("FavoriteMenuId"));
					favMenus.add(fav);
				}
			}
			
			// All three slots are set together after every field has been read. A failure anywhere
			// above leaves all three unset.
			resp.setData(item);
			resp.setSecondData(favLibs);
			resp.setThirdData(favMenus);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	/**
	 * Builds a BookDetail describing an unmanned-pickup request: phone parts, requester name,
	 * guide text and flag, and a list of pickup devices.
	 */
	public static ApiResponse parseUnmannedReservation(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		// As in parseLibraryList, only null is rejected. A blank body fails inside the JSONObject
		// constructor and is caught.
		if(!fetcher.isSuccess() || jsonStr == null){ return resp; }
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			BookDetail item = new BookDetail();
			
			if(contents.has("UserHandPhoneNum"))
				item.setUserHandPhoneNum(contents.getString("UserHandPhoneNum"));
			if(contents.has("UserHandPhone1"))
				item.setUserHandPhone1(contents.getString("UserHandPhone1"));
			if(contents.has("UserHandPhone2"))
				item.setUserHandPhone2(contents.getString("UserHandPhone2"));
			if(contents.has("UserHandPhone3"))
				item.setUserHandPhone3(contents.getString("UserHandPhone3"));
			if(contents.has("UnmandResrvRequestName"))
				item.setRequestName(contents.getString("UnmandResrvRequestName"));
			if(contents.has("IsUserGuideDisplayYn"))
				item.setUserGuideDisplayYn(contents.getString("IsUserGuideDisplayYn"));
			
			// setPlaces is called only when "ResrvTakePlaceList" is present. Without it, the
			// BookDetail's places keep whatever value its constructor gave them.
			if(contents.has("ResrvTakePlaceList")){
				// pickup devices reuse LibraryInfo: device key as code, device name as name
				ArrayList<LibraryInfo> itemList = new ArrayList<LibraryInfo>();
				JSONArray jsnArr = contents.getJSONArray("ResrvTakePlaceList");
				for(int i=0; i<jsnArr.length(); i++){
					JSONObject temp = jsnArr.getJSONObject(i);
					LibraryInfo li = new LibraryInfo();
					if(temp.has("UnmandResrvDeviceKey"))
						li.setLibraryCode(temp.getString("UnmandResrvDeviceKey"));
					if(temp.has("UnmandResrvDeviceName"))
						li.setLibraryName(temp.getString("UnmandResrvDeviceName"));
					itemList.add(li);
				}
				item.setPlaces(itemList);
			}
			// "UserGuide" is read after the device list, so an exception inside the list loop also
			// skips the guide text.
			if(contents.has("UserGuide"))
				item.setUserGuide(contents.getString("UserGuide"));
			
			resp.setData(item);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
	/**
	 * Reads a flat notice object with no "Result" envelope. The four notice values fill the data,
	 * secondData, thirdData and endDate slots in that order.
	 */
	public static ApiResponse parseNotice(String url){
		HttpFetcher fetcher = new HttpFetcher();
		ApiResponse resp = new ApiResponse();
		
		String jsonStr = fetcher.fetch(url);
		
		// The fetcher's success flag is not copied here. A failed or blank fetch returns a
		// response on which this method has set nothing.
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsnObj = new JSONObject(jsonStr);
			
			// get throws when "Notice_Version" or "Notice_Show_YN" is absent. It stores the raw
			// JSON value, which may be a String, Number or Boolean, so callers must not assume a
			// type.
			resp.setData(jsnObj.get("Notice_Version"));
			resp.setSecondData(jsnObj.get("Notice_Show_YN"));
			// optString returns "" for a missing date instead of throwing. A notice without
			// "Start_Date" or "End_Date" still counts as parsed.
			resp.setThirdData(jsnObj.optString("Start_Date"));
			resp.setEndDate(jsnObj.optString("End_Date"));
			// success is only flagged once the notice was parsed
			resp.setSuccess(true);
			
		} catch (JSONException e) {
			// If "Notice_Show_YN" is missing, the version is already in the data slot but success
			// was never set by this method. Callers should check success before using the data.
			System.out.println("예외 발생");
		}
		
		return resp;
	}

	/**
	 * Lists, per library, how many books matched a search, along with the overall total.
	 */
	public static ApiResponse parseLibrarySearchCount(String url){
		ApiResponse resp = new ApiResponse();
		
		HttpFetcher fetcher = new HttpFetcher();
		String jsonStr = fetcher.fetch(url);
		resp.setSuccess(fetcher.isSuccess());
		
		if(!fetcher.isSuccess() || jsonStr == null || jsonStr.trim().length() == 0){
			return resp;
		}
		
		try {
			JSONObject jsn = new JSONObject(jsonStr);
			JSONObject result = jsn.getJSONObject("Result");
			String resultCode = result.getString("ResultCode");
			String resultMessage = result.getString("ResultMessage");
			resp.setResultCode(resultCode);
			resp.setResultMessage(resultMessage);
			
			if(resultCode == null || resultCode.equalsIgnoreCase("N")){
				return resp;
			}
			
			JSONObject contents = jsn.getJSONObject("Contents");
			// As in parseBookSearch, the total is required and stored before the list. A missing
			// "LibrarySearchBookCount" leaves a total with no data.
			resp.setTotalCount(contents.getString("TotalCount"));
			JSONArray jsnArr = contents.getJSONArray("LibrarySearchBookCount");
			ArrayList<LibrarySearchCount> items = new ArrayList<LibrarySearchCount>();
			for(int i=0; i<jsnArr.length(); i++){
				JSONObject jsnItem = jsnArr.getJSONObject(i);
				LibrarySearchCount item = new LibrarySearchCount();
				if(jsnItem.has("LibraryName"))
					item.setLibraryName(jsnItem.getString("LibraryName"));
				if(jsnItem.has("LibraryCode"))
					item.setLibraryCode(jsnItem.getString("LibraryCode"));
				// "BookCount" stays a string. Summing these counts or comparing them with the
				// total is left to callers.
				if(jsnItem.has("BookCount"))
					item.setBookCount(jsnItem.getString("BookCount"));
				items.add(item);
			}
			
			resp.setData(items);
			
		} catch (JSONException e) {
			System.out.println("예외 발생");
		}
		
		return resp;
	}
	
}
