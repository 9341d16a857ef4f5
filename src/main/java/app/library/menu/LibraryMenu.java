/*
 * Routes a menu key to the matching screen: a fragment in the detail area, a dialog, an in-app web
 * view, a browser intent, or a background task that calls the library web service first. A static
 * ready flag is cleared when a key is handled and set back at the end of the switch or in a task's
 * onPostExecute, and openMenu does nothing while it is false. Most login-only keys check the
 * stored certify flag and show the login popup instead when it is not "y". Page credentials come
 * from preferences, with non-empty family-member values replacing the user's own, and openLoginUrl
 * encrypts them into the query of an EbookWebFragment URL. LibraryMenuTask fetches the user name
 * before building book-list URLs, ReadingRoomTask sends a usage call whose result is dropped, and
 * NfcCardTask checks the borrower before opening the NFC loan activity.
 */
package app.library.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.ApiResponse;
import app.fragment.FragmentNavigator;
import app.libinfo.LibraryInfoFragment;
import app.libinfo.NoticeListFragment;
import app.libinfo.ServiceInfoFragment;
import app.login.LibCardFragment;
import app.login.LoginPopupFragment;
import app.login2.SettingsFragment;
import app.main.ApiClient;
import app.model.LibraryInfo2;
import app.state.AppState;
import app.userdb.LibraryDbHelper;
import crypto.CryptoHelper;
import ebook.fragment.EbookWebFragment;
import helper.LibUtils;

import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.plus.LibPlusMainActivity;
import eco.app.suwonlibrary.common.web.HomePageWebView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.obrinex.common.nfc.NfcActivity;

/**
 * 도서관 메뉴.
 */
public class LibraryMenu {
	
	/**
	 * 이중 클릭 방지 변수.
	 */
	private static boolean ready = true;

	/**
	 * 메뉴 오픈.
	 * @param activity Activity
	 * @param menu 메뉴 Key Name
	 */
	public static void openMenu(FragmentActivity activity, String menu) {
        // Dispatches on the menu key. A null key, or a call made while ready is false, does
        // nothing. Each case either finishes its work on the UI thread or hands it to an AsyncTask
        // whose onPostExecute also restores ready.
        try {
        	if (menu != null) {
        		if (ready) {
					Fragment fragment;
					DialogFragment dialog;
        			String certifyYn, url, returnUrl;
        			String libCode = "";
        			ready = false;

        			switch (menu) {
                        case "LIB_MOBILECARD":    // 스마트 모바일 회원증 (도서관카드)
                        	String libUserNo = new LibraryDbHelper(activity.getApplicationContext()).getLibUserNo();
        					// A blank or missing library user number means no card is registered
        					// yet, so the login popup is shown instead of the card dialog.
        					if (libUserNo == null || libUserNo.trim().length() == 0) {
        						dialog = new LoginPopupFragment();
        						dialog.show(activity.getSupportFragmentManager(), "LibLoginPopupDialog");
        					} else {
        						dialog = new LibCardFragment();
        						dialog.show(activity.getSupportFragmentManager(), "LibCardPopupDialog");
        					}
        					ready = true;
                        	break;

        				case "LIB_NOTICE":	// 공지사항
							fragment = new NoticeListFragment();
							FragmentNavigator.replaceDetailFragment(activity, fragment, "공지사항");
        					ready = true;
        					break;

        				case "LIB_INFO":	// 도서관 정보
							fragment = new LibraryInfoFragment();
							FragmentNavigator.replaceDetailFragment(activity, fragment, "도서관정보");
        					ready = true;
        					break;

        				case "LIB_MAGAZINE":	// 도서관 매거진
        					AlertDialog.Builder builder;
        					AlertDialog alert;
        					// The dialog only explains the hand-off; the app switch happens only
        					// when the user confirms.
        					builder = new AlertDialog.Builder(activity).setTitle("알림").setMessage("도서관 매거진(전자 잡지) 앱으로 연동됩니다.\n미설치 시 playStore로 이동합니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							dialog.dismiss();
        							try {
        								// Opens the magazine app through its custom scheme.
        								// NEW_TASK is added because the launch happens from a
        								// dialog callback.
        								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("libmagazine://libmagazine"));
        								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        								activity.startActivity(intent);
        							} catch (ActivityNotFoundException exception) {
        								// If no installed app handles the scheme, the store
        								// listing for the magazine app is opened instead.
        								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.moazine.b2b.library"));
        								activity.startActivity(intent);
        							}
        						}
        					});
        					alert = builder.create();
        					alert.show();
        					ready = true;
        					break;

        				case "LIB_NEW_BOOK":	// 신착도서
        				case "LIB_LOAN_BEST":	// 대출 BEST 도서
        				case "EBOOK":	// E-BOOK 자료실
        					// These three keys share one path. The user must be certified, and the
        					// user id from LibUtils is passed to LibraryMenuTask, which looks up
        					// the user name and then picks the page by menu key.
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
        						url = LibUtils.getUserId(activity.getBaseContext(), false); 
        						new LibraryMenuTask(activity, menu).execute(url);
        						ready = true;
        					}
        					break;

        				case "LIB_MEDIABOOK":	// 미디어북
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
								// Sends a usage call with code 41 in the background. The web view
								// opens at once and does not wait for that call.
								new ReadingRoomTask(activity).execute("41");	//API 호출

								LibraryDbHelper mDbHelper = new LibraryDbHelper(activity);
        						// If no library row matches the stored code, getLibraryInfo's
        						// result is null. The resulting NullPointerException is caught at
        						// the bottom of openMenu, which only restores ready, so no page
        						// opens.
        						String libUserName = mDbHelper.getLibraryInfo(LibUtils.getLibCode(activity)).getLibName();
        						Intent intent = new Intent(activity, HomePageWebView.class);
        						// The user name is URL-encoded because it is free text placed in a
        						// query string; the user id is appended as returned.
        						url = activity.getResources().getString(R.string.url_media_book) + "?mUserId=" + LibUtils.getUserId(activity, true);
        						url += "&mUserName=" + LibUtils.encodeUrl(libUserName);
        						url += "&mUserPwd=MEDIA_BOOK_PASSWORD";
        						intent.putExtra("webViewUrl", url);
        						intent.putExtra("title", "미디어북");
        						activity.startActivity(intent);
        					}
        					ready = true;
        					break;
        				case "LIB_EBOOK_NEWS":	// 외부링크 이동
        					String ebookUrl = activity.getResources().getString(R.string.url_lib_ebook);
        					AlertDialog.Builder ebookBuilder;
        					AlertDialog ebookDialog;
        					ebookBuilder = new AlertDialog.Builder(activity);
        					ebookBuilder.setTitle("외부 링크 이동");
        					ebookBuilder.setMessage("한빛시 E-BOOK 자료관은 브라우저로 실행됩니다.\n이동하시겠습니까?");
        					// Not cancelable, so the dialog closes only through one of its two
        					// buttons.
        					ebookBuilder.setCancelable(false);
        					ebookBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							dialog.dismiss();
        							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ebookUrl));
        							activity.startActivity(intent);
        						}
        					});
        					ebookBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							dialog.dismiss();
        							return;
        						}
        					});
        					ebookDialog = ebookBuilder.create();
        					ebookDialog.show();
        					ready = true;
        					break;


        				case "LIB_SERVICE_INF":	// 도서관 서비스
        					fragment = ServiceInfoFragment.newInstance();
							FragmentNavigator.replaceDetailFragment(activity, fragment, "도서관 서비스");
        					ready = true;
        					break;

        				case "DIRECT_LOAN":
        					// 직접대출신청
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
       							// The password starts as the session value, and the id as the user
       							// id. Each is replaced independently by the stored family value
       							// when that value is non-empty, so a family id can go with the
       							// user's own password.
       							String loanPw = LibUtils.getSessionInfo(activity);
       							String familyPw = LibUtils.getPrefString(activity, activity.getResources().getString(R.string.family_user_pw));
       							String loanId = LibUtils.getUserId(activity, true);
       							String familyId = LibUtils.getPrefString(activity, activity.getResources().getString(R.string.family_user_id));

       							if (!familyPw.equals("")) {
       								loanPw = familyPw;
       							}

       							if (!familyId.equals("")) {
       								loanId = familyId;
       							}

        						// The id and password fill the format placeholders of the
        						// url_direct_loan resource, in that order.
        						url = activity.getResources().getString(R.string.url_direct_loan, loanId, loanPw);
        						Uri uri = Uri.parse(url);
        						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        						// The Chrome package is tried first.
        						intent.setPackage("com.android.chrome");
        						try {
        							activity.startActivity(intent);
        						} catch (ActivityNotFoundException ex) {
        							// Clearing the package lets the system pick any app that can
        							// handle the view intent.
        							intent.setPackage(null);
        							activity.startActivity(intent);
        						}
        					}
        					ready = true;
        					break;

        				case "CULTURE_EVENT":	// 문화행사/ 강좌
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
        						// The return path points the login page at the lecture list for
        						// the current manage code. openLoginUrl appends it after the
        						// encrypted credentials.
        						returnUrl = "&returnUrl=/lecture/lectureList.do?manageCd=" + LibUtils.getLibManageCode(activity);
        						url = activity.getResources().getString(R.string.url_prunsoop_reserve);
        						openLoginUrl(activity, url, returnUrl);
        					}
        					break;

        				case "GYUNGGI_SUBS_EBOOK":	// 경기도 도서관 구독형전자책
							// Opens a fixed external address in the Chrome package after the user
							// confirms. The dialog is made non-cancelable a few lines below.
							AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
							builder1.setTitle("외부 링크 이동"); // 제목 설정
							builder1.setMessage("경기도 도서관 구독형전자책은\n외부 브라우저로 연동됩니다."); // 내용 설정
							builder1.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cyberlibrary.dkyobobook.co.kr/main.ink")).setPackage("com.android.chrome"));
								}
							});
							builder1.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									return;
								}
							});
							builder1.setCancelable(false);
							AlertDialog ebookDialog1 = builder1.create();
							ebookDialog1.show();
							break;

        				case "GYUNGGI_EBOOK":
							AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
							builder2.setTitle("경기도사이버도서관으로 이동"); // 제목 설정
							builder2.setMessage("경기도사이버도서관 회원으로 로그인 후 이용 가능합니다."); // 내용 설정
							builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Uri uri = Uri.parse("https://ebook.library.kr");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.setPackage("com.android.chrome");
									try {
										activity.startActivity(intent);
									} catch (ActivityNotFoundException e) {
										// 해당 패키지 앱이 설치되어 있지 않을때 패키지 값을 제거하고 다시 인텐트로 띄워줌.
										intent.setPackage(null);
										activity.startActivity(intent);
									}
								}
							});
							builder2.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									return;
								}
							});
							builder2.setCancelable(false);
							AlertDialog ebookDialog2 = builder2.create();
							ebookDialog2.show();
							break;

        				case "PRUNSOOP_RESERVE":	// 푼숲예약
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
        						// Unlike the other return paths built on the same login URL, this
        						// one ends with an empty manageCd.
        						returnUrl = "&returnUrl=/camping/campingFacilityList.do?manageCd=";
        						url = activity.getResources().getString(R.string.url_prunsoop_reserve);
        						openLoginUrl(activity, url, returnUrl);
        					}
        					break;

        				case "DIGITAL_READING_ROOM":	// 디지털 자료실
        					libCode = LibUtils.getLibCode(activity.getBaseContext());
        					if (libCode == null || libCode.trim().length() == 0) {
        						LibUtils.showAlert(activity, "알림", "도서관 부호를 찾을 수 없습니다.", "확인");
        						ready = true;
        						return;
        					}
        					// The library row is loaded before the certify check, but it is only
        					// used in the certified branch.
        					LibraryInfo2 libraryInfo = new LibraryDbHelper(activity.getBaseContext()).getLibraryInfo(libCode);
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
        						// The digital URL acts only as a gate: a library without one gets
        						// an alert. The page that actually opens is the digital-room guide
        						// on the shared login site.
        						if (libraryInfo == null || libraryInfo.getUrlDigital() == null || libraryInfo.getUrlDigital().trim().length() == 0) {
        							LibUtils.showAlert(activity, "알림", "자료실 정보를 지원하지 않는 도서관입니다.", "확인");
        							ready = true;
        							return;
        						}
        						returnUrl = "&returnUrl=/seat/digitalRoomGuide.do?manageCd=" + LibUtils.getLibManageCode(activity);
        						url = activity.getResources().getString(R.string.url_prunsoop_reserve);
        						openLoginUrl(activity, url, returnUrl);
        					}
        					ready = true;
        					break;

        				case "SEAT_STATUS":	// 좌석 현황
        					String seatCode = LibUtils.getPrefString(activity, activity.getString(R.string.lib_code));
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
        						// Same login-site flow as the other return-path cases, pointing at
        						// the reading-room seat guide for the current manage code.
        						returnUrl = "&returnUrl=/seat/readRoomSeatGuide.do?manageCd=" + LibUtils.getLibManageCode(activity);
        						url = activity.getResources().getString(R.string.url_prunsoop_reserve);
        						openLoginUrl(activity, url, returnUrl);
        					}
        					break;

        				case "REGION_TOTAL_SEARCH":	// 지역도서관 통합검색
        					certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
        					if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
        						LibUtils.showLoginPopup(activity);
        					} else {
								// Sends a usage call with code 47 before opening the region search
								// web view.
								new ReadingRoomTask(activity).execute("47");

								libCode = LibUtils.getLibCode(activity);
        						LibraryDbHelper dbHelper = new LibraryDbHelper(activity);
        						// A null library row throws NullPointerException on getLibName;
        						// the outer catch restores ready and nothing opens.
        						libraryInfo = dbHelper.getLibraryInfo(libCode);
        						String libName = libraryInfo.getLibName();
        						url = activity.getResources().getString(R.string.url_region_search) + "?userid=" + LibUtils.getUserId(activity, true);
        						Intent intent = new Intent(activity, HomePageWebView.class);
        						intent.putExtra("webViewUrl", url);
        						intent.putExtra("title", "지역도서 통합검색");
        						activity.startActivity(intent);
        					}
        					ready = true;
        					break;

        				case "FACEBOOK":	// 도서관 페이스북
        					// Sends usage code 46, then opens the library's fixed page in the
        					// in-app web view without any login check.
        					new ReadingRoomTask(activity).execute("46");
        					Intent facebookIntent = new Intent(activity, HomePageWebView.class);
        					facebookIntent.putExtra("webViewUrl", "https://www.facebook.com/hanbitreading");
        					facebookIntent.putExtra("title", "도서관 페이스북");
        					activity.startActivity(facebookIntent);
        					ready = true;
        					break;
							
						case "LIB_PLUS":   /* 더보기 */
							Intent plusIntent = new Intent(activity, LibPlusMainActivity.class);
							// menuNum 2 is passed through to LibPlusMainActivity, which reads it.
							plusIntent.putExtra("menuNum", 2);
							activity.startActivity(plusIntent);
							ready = true;
							break;

						case "SETTINGS":   /* 설정 */
							fragment = new SettingsFragment();
							FragmentNavigator.replaceDetailFragment(activity, fragment, "설정");
							ready = true;
							break;

						case "NFC_LOAN":   /* NFC대출 */
							// NFC loan has five gates in order: library code present, library
							// marked NFC-capable with "Y", user certified, device has an adapter,
							// adapter enabled. Each failing gate shows its own message, restores
							// ready and returns.
							libCode = LibUtils.getLibCode(activity.getBaseContext());
							if (libCode == null || libCode.trim().length() == 0) {
								LibUtils.showAlert(activity, "알림", "도서관 부호를 찾을 수 없습니다.", "확인");
								ready = true;
								return;
							}
							libraryInfo = new LibraryDbHelper(activity.getBaseContext()).getLibraryInfo(libCode);
							if (libraryInfo == null || libraryInfo.getNfcUseYn() == null || !libraryInfo.getNfcUseYn().equalsIgnoreCase("Y")) {
								LibUtils.showAlert(activity, "알림", "NFC 대출을 지원하지 않는 도서관입니다.", "확인");
								ready = true;
								return;
							}
							certifyYn = new LibraryDbHelper(activity.getBaseContext()).getCertifyYn();
							if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
								LibUtils.showLoginPopup(activity);
								ready = true;
								return;
							}
							// getDefaultAdapter returns null on devices without NFC hardware,
							// which the next check handles.
							NfcAdapter adapter = ((NfcManager) activity.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
							if (adapter == null) {
								LibUtils.showAlert(activity, "알림", "NFC를 지원하지 않는 단말기입니다.", "확인");
								ready = true;
								return;
							}

							// When NFC is off, the system NFC settings screen opens and a toast
							// asks the user to turn it on. The user must select the menu again
							// afterwards.
							if (!adapter.isEnabled()) {
								Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
								activity.startActivity(intent);
								Toast.makeText(activity, "NFC 기능을 활성화 시켜주십시오.", Toast.LENGTH_LONG).show();
								ready = true;
							} else {
								// The global stage is set before the task starts. NfcCardTask
								// restores ready in its onPostExecute.
								AppState.stage = 9;          // 9 = NFC 대출
								new NfcCardTask(activity).execute();
							}
							break;
        			}
        			// Reached after every case that breaks, including those that never set ready
        			// themselves, so ready is true again when openMenu returns normally.
        			ready = true;
        		}
        	}
        } catch (NullPointerException ex) {
        	// Only NullPointerException is caught. It restores ready so a later call is not
        	// blocked.
        	ready = true;
        }
	}

	/**
	 * Builds a login URL for the embedded web page and shows it in the detail area. The result is
	 * url + "&userId=" + id, then "&password=" + pw unless url already contains "userName=", then
	 * returnUrl, then "&app=1". For example, with a culture-event returnUrl, the credentials come
	 * first, then "&returnUrl=/lecture/lectureList.do?manageCd=..." and finally "&app=1".
	 */
	private static void openLoginUrl(FragmentActivity activity, String url, String returnUrl) {
    	EbookWebFragment fragment;
    	StringBuffer sb = new StringBuffer();
    	sb.append(url);

		// The stored rec_key preference is used as the password, and non-empty family values
		// override it and the id below.
		String pw = LibUtils.getPrefString(activity, activity.getResources().getString(R.string.rec_key));
		String userId = LibUtils.getUserId(activity, false);

		String familyPw = LibUtils.getPrefString(activity, activity.getResources().getString(R.string.family_user_reckey));
		String familyId = LibUtils.getPrefString(activity, activity.getResources().getString(R.string.family_user_id));

		if (!familyPw.equals("")) {pw = familyPw;}
		if (!familyId.equals("")) {userId = familyId;}

		// Both values are trimmed and then encrypted with the same initialised CryptoHelper. If
		// any listed exception is thrown, the values keep whatever they held at that point.
		try {
			CryptoHelper cryptoHelper = new CryptoHelper(activity);	//암호화
			cryptoHelper.init();

			pw = cryptoHelper.encrypt(pw.trim());
			userId = cryptoHelper.encrypt(userId.trim());
		} catch (InvalidKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidAlgorithmParameterException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}

		// The encrypted text is URL-encoded because cipher output can contain characters that are
		// not valid in a query.
		sb.append("&userId=" + LibUtils.encodeUrl(userId));
		// URLs from LibraryMenuTask already carry "userName=", so only the id is added for them;
		// the reservation URLs also get the password.
		if (!url.contains("userName=")) {
			sb.append("&password=" + LibUtils.encodeUrl(pw));
		}

		Log.d("main","Ids.toString() == "+userId);

		// The return path comes after the credentials, and "&app=1" always closes the query.
		sb.append(returnUrl);
		sb.append("&app=1");
		fragment = EbookWebFragment.newInstance(sb.toString());

		// An empty title is passed, unlike the other detail fragments opened in this class.
		FragmentNavigator.replaceDetailFragment(activity, fragment, "");
    }

	/**
	 * 비동기 Task For 도서관 메뉴.
	 */
	private static class LibraryMenuTask extends AsyncTask<String, Integer, ApiResponse> {

		/** Activity Context. */
		private FragmentActivity context = null;

		/** Progress Dialog. */
		private ProgressDialog progressDialog = null;

		/** Library User Id. */
		private String userId = null;

		/** 연동 페이지 Key. */
		private String menuKey = null;

		/** Library User Name. */
		private String userName = null;

		/**
		 * 생성자.
		 * @param context Activity
		 * @param menuKey 연동 페이지 Key
		 */
		public LibraryMenuTask(FragmentActivity context, String menuKey) {
			// The menu key decides, in onPostExecute, which page is opened once the user name is
			// known.
			this.context = context;
			this.menuKey = menuKey;
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			// Expects one argument, the user id. With none, or with a null id, no request is made
			// and onPostExecute receives null, which shows the communication error.
			if (params.length == 0) return null;

			userId = params[0];
			ApiResponse response = null;
			String url = null;
			if (userId != null) {
				StringBuffer urlBuilder = new StringBuffer();
				// The service URL is the base resource followed directly by "serviceName=...", so
				// the resource must already end where query parameters can start.
				urlBuilder.append(context.getResources().getString(R.string.url_suwon_web));
				urlBuilder.append("serviceName=MB_03_01_03_SERVICE");
				urlBuilder.append("&libUserId=" + userId);
				urlBuilder.append("&deviceType=" + context.getResources().getString(R.string.device_type));
				url = urlBuilder.toString();

				// Runs on the background thread. The returned data is read later as the user's
				// name.
				response = ApiClient.request(url);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			// The spinner is dismissed only if it is still showing. BadTokenException and
			// IllegalArgumentException can occur when the activity window is already gone, and are
			// ignored.
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {		
				try{
					progressDialog.dismiss();	
				} catch (android.view.WindowManager.BadTokenException e) {
					System.out.println("예외 발생");
				} catch (IllegalArgumentException e) {
					System.out.println("예외 발생");
				}
			}

			/** 이중 클릭 방지 처리. */
			ready = true;

			String url = null;
			// A successful "Y" with a non-empty name lets EBOOK leave early. All other cases
			// continue to the checks below, including a "Y" with an empty name.
			if (response != null && response.isSuccess()) {
				if (response.getResultCode() != null && response.getResultCode().equals("Y") && response.getData() != null) {
					// The response data is cast to String, so the service is expected to return
					// the name as text.
					userName = (String)response.getData();
					if (userName != null && userName.trim().length() != 0) {
						/** E-BOOK 자료관 연동. */
						if (menuKey.equalsIgnoreCase("EBOOK")) {
							String libCode = LibUtils.getLibCode(context);
							String familyId = LibUtils.getPrefString(context, context.getResources().getString(R.string.family_user_id));
							String familyName = LibUtils.getPrefString(context, context.getResources().getString(R.string.family_user_name));

							// Non-empty family id and name replace the user's own before they go
							// into the external address.
							if (!familyId.equals("")) {
								userId = familyId;
							}
							if (!familyName.equals("")) {
								userName = familyName;
							}

							// userId goes in param_1, userName in param_3 and the library code in
							// libraryCode, all appended without URL encoding.
							url = "https://ebook.hanbitreading.example/elibrary-front/frontapi/mmbrLnkg.ink?param_1=" + userId + "&param_3=" + userName + "&libraryCode=" + libCode;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
							return;
						}
					}
				}
				// A null result code gives a generic error, and "N" with a message shows the
				// server's text. Any other code, including "Y" for the list menus, falls to the
				// page-building branch.
				if (response.getResultCode() == null) {
					LibUtils.showAlert(context, "오류", "오류입니다", "확인");
				} else if (response.getResultCode().equals("N") && response.getMessage() != null && response.getMessage().length() != 0) {
					LibUtils.showAlert(context, "오류", response.getMessage(), "확인");
				} else {	
					// A non-empty family name replaces the fetched name before encryption. If
					// encryption throws, the name stays unencrypted and is still URL-encoded
					// below.
					try {
						CryptoHelper cryptoHelper = new CryptoHelper(context);	//암호화
						cryptoHelper.init();
						String familyName = LibUtils.getPrefString(context, context.getResources().getString(R.string.family_user_name));
						if (!familyName.equals("")) {userName = familyName;}
						userName = cryptoHelper.encrypt(userName);
					} catch (InvalidKeyException e) {
					} catch (NoSuchAlgorithmException e) {
					} catch (NoSuchPaddingException e) {
					} catch (InvalidAlgorithmParameterException e) {
					} catch (IllegalBlockSizeException e) {
					} catch (BadPaddingException e) {
					} catch (IOException e) {
					} catch (NullPointerException e) {
					}

					String userNameEnc = LibUtils.encodeUrl(userName);
					String manageCode = LibUtils.getPrefString(context, context.getString(R.string.lib_manage_code));
					// An empty stored manage code becomes "ALL". For example, LIB_NEW_BOOK with no
					// code gives the base web URL +
					// "discovery/accessionBook?login=Y&userName=<encoded>&manageCode=ALL".
					if (manageCode.equals("")) {
						manageCode = "ALL";
					}
					// Each list key maps to one path. RECOMMEND_BOOK is handled here too, although
					// openMenu never passes it to this task.
					if (menuKey.equalsIgnoreCase("LIB_LOAN_BEST")) {
						url = context.getResources().getString(R.string.url_suwon_lib_web) + "discovery/popularBook/monthBook?login=Y&userName=" + userNameEnc + "&manageCode=" + manageCode;
					} else if (menuKey.equalsIgnoreCase("LIB_NEW_BOOK")) {
						url = context.getResources().getString(R.string.url_suwon_lib_web) + "discovery/accessionBook?login=Y&userName=" + userNameEnc + "&manageCode=" + manageCode;
					} else if (menuKey.equalsIgnoreCase("RECOMMEND_BOOK")) {	//사서추천도서
						url = context.getResources().getString(R.string.url_suwon_lib_web) + "discovery/libBook/librarianBook?login=Y&userName=" + userNameEnc + "&manageCode=" + manageCode;
					} else {
						// Any other key, EBOOK included when its name was empty, ends here without
						// opening a page.
						return;
					}
					// An empty returnUrl is passed, and because the URL contains "userName=",
					// openLoginUrl adds only the id, "&app=1" and no password.
					openLoginUrl(context, url, "");
				}
			} else {
				// Covers a null response, including the no-argument case, and any response that is
				// not successful.
				LibUtils.showAlert(context, "알림", context.getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... integers) {

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is shown while the user lookup runs.
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("이용자 정보 확인 중입니다.");
			// Cancelling the spinner cancels the task with interruption. AsyncTask then calls
			// onCancelled instead of onPostExecute.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			// show can fail if the activity window is no longer valid; the task still runs without
			// a spinner.
			try{
				progressDialog.show(); 
			} catch (android.view.WindowManager.BadTokenException e) {
				System.out.println("예외 발생");
			} catch (IllegalArgumentException e) {
				System.out.println("예외 발생");
			}
		}
	}

	/**
	 * Fire-and-forget usage call: the first argument is sent as gubun to the usage service, and
	 * the response is discarded. Calling execute with no arguments throws in doInBackground
	 * because params[0] is read unconditionally.
	 */
	public static class ReadingRoomTask extends AsyncTask<String, Void, Void> {

		private Activity activity;

		public ReadingRoomTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(String... params) {
			String gubun = params[0];

			StringBuffer urlBuilder = new StringBuffer();
			urlBuilder.append(this.activity.getString(R.string.url_suwon_web));
			urlBuilder.append("serviceName=MB_10_04_01_SERVICE");
			urlBuilder.append("&deviceType=" + this.activity.getString(R.string.device_type));
			urlBuilder.append("&gubun=" + gubun);
			// The return value is ignored, so a failed call is never reported to the user.
			ApiClient.request(urlBuilder.toString());

			return null;
		}
	}

	/**
	 * Checks on a background thread that the library code and borrower number exist, asks the
	 * service whether NFC loan is allowed, then opens NfcActivity on "Y". libCode, libName and
	 * userNo are filled in doInBackground and read in onPostExecute.
	 */
	private static class NfcCardTask extends AsyncTask<String, Integer, ApiResponse> {

		/** Activity. */
		private Activity activity = null;

		/** 다이얼로그. */
		private ProgressDialog progressDialog = null;

		/** 도서관 부호. */
		private String libCode = null;

		/** 도서관명. */
		private String libName = null;

		/** 대출자 번호. */
		private String userNo = null;

		public NfcCardTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			// Reads the library code from the lib_code preference, unlike openMenu, which uses
			// LibUtils.getLibCode for its own check.
			libCode = LibUtils.getPrefString(activity.getBaseContext(), activity.getResources().getString(R.string.lib_code));
			ApiResponse response = null;
			String url = null;

			if (libCode != null && libCode.trim().length() != 0) {
				LibraryDbHelper dbHelper = new LibraryDbHelper(activity.getBaseContext());
				// The library name comes from the location lookup. When no row is found it stays
				// null and is passed to NfcActivity as null.
				LibraryInfo2 libInfo = dbHelper.getLibraryLocation(libCode);
				if (libInfo != null) {
					libName = libInfo.getLibName();
				}


				// The request is sent only when both the library code and the user number are
				// non-blank. Otherwise response stays null and onPostExecute reports which value
				// was missing.
				userNo = dbHelper.getLibUserNo();
				if (userNo != null && userNo.trim().length() != 0) {

					StringBuffer urlBuilder = new StringBuffer();
					urlBuilder.append(activity.getResources().getString(R.string.url_suwon_web));
					urlBuilder.append("serviceName=MB_12_01_01_SERVICE");
					urlBuilder.append("&libUserNo=" + userNo);
					urlBuilder.append("&libCode=" + libCode);
					urlBuilder.append("&deviceType=" + activity.getResources().getString(R.string.device_type));

					url = urlBuilder.toString();

					response = ApiClient.request(url);
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			// Same guarded dismissal as LibraryMenuTask. This spinner has no cancel listener, so
			// closing it does not cancel the task.
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try{
					progressDialog.dismiss();
				} catch (android.view.WindowManager.BadTokenException e) {
					System.out.println("예외 발생");
				} catch (IllegalArgumentException e) {
					System.out.println("예외 발생");
				}
			}

			/** 이중 클릭 방지 처리. */
			ready = true;

			// Checked after ready is restored, so a cancelled task still unblocks openMenu.
			if (isCancelled()) return;

			// The missing-value checks run before the response check, so a blank code or number
			// gets its specific message instead of the communication error.
			if (libCode == null || libCode.trim().length() == 0) {
				LibUtils.showAlert(activity, "알림", "도서관 부호를 확인 할 수 없습니다.", "확인");
				return;
			}
			if (userNo == null || userNo.trim().length() == 0) {
				LibUtils.showAlert(activity, "알림", "대출자 번호를 확인 할 수 없습니다.", "확인");
				return;
			}

			if (response != null && response.isSuccess()) {
				if (response.getResultCode() != null && response.getResultCode().equals("Y")) {
					// tabNum 1 is passed to NfcActivity together with the library name and
					// borrower number.
					Intent intent = new Intent(activity, NfcActivity.class);
					intent.putExtra("libName", libName);
					intent.putExtra("userNo", userNo);
					intent.putExtra("tabNum", 1);

					activity.startActivity(intent);
				} else {
					// Any result code other than "Y" shows the server message, or a default text
					// when the message is null or empty.
					String msg = "오류입니다.";
					if (response.getMessage() != null && response.getMessage().length() != 0) {
						msg = response.getMessage();
					}
					LibUtils.showAlert(activity, "알림", msg, "확인");
				}
			} else {
				LibUtils.showAlert(activity, "알림", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... integers) {

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("이용자 정보 확인 중입니다.");
			try{
				progressDialog.show();
			} catch (android.view.WindowManager.BadTokenException e) {
				System.out.println("예외 발생");
			} catch (IllegalArgumentException e) {
				System.out.println("예외 발생");
			}
		}
	}
}
