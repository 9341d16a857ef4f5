/*
 * Shows details for one library picked from a list. A three-button bar chooses which list
 * LibListTask loads from the local database: the shortcut list, nearby libraries or all libraries.
 * That list is drawn either as a row of up to three names or as a three-column grid. Tapping a
 * name runs LibDetailTask, which fetches the detail over the network and passes it to
 * bindLibraryInfo to fill the text fields, the seat web view and the map marker. The libType
 * field, the shared libraries list and the clickEnabled flag link these steps, and a detail bound
 * before the map is ready waits in pendingInfo until onMapReady.
 */
package app.libinfo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import eco.app.suwonlibrary.R;
import app.fragment.BaseFragment;
import helper.LibUtils;
import helper.LocationHelper;
import app.main.MainActivity;
import app.model.LibraryInfo2;
import navigation.LinkNavigator;
import app.main.ApiClient;
import api.ApiResponse;
import app.userdb.LibraryDbHelper;

public class LibraryInfoFragment extends BaseFragment implements com.google.android.gms.maps.OnMapReadyCallback, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener, com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, com.google.android.gms.location.LocationListener, 
com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Upper bound for NearLibTask's polling loop; with its 1000 ms sleep this allows about five
	 * checks of the location field before giving up.
	 */
	private final int locationTimeoutMs				= 5 * 1000;			// 현재위치 조회시 최대 대기시간(밀리세컨드) 
	/**
	 * Filled by LibListTask on its worker thread and read by showFrequentLibs and showAllLibs; its
	 * order decides which names appear, and NearLibTask re-sorts it by distance before drawing.
	 */
	private ArrayList<LibraryInfo2> libraries        = new ArrayList<LibraryInfo2>();	// DB에서 조회한 도서관 목록
	private LayoutInflater inflater					= null;				// 뷰 생성을 위한 레이아웃
	private LocationHelper locationHelper			= null;				// 현재위치 조회 헬퍼
	/**
	 * Written by locationListener and read by NearLibTask's background loop, hence volatile;
	 * NearLibTask resets it to null before each search so a fix from an earlier search cannot end
	 * the wait early.
	 */
	protected volatile Location location			= null;				// 조회된 위치정보
	private LibraryDbHelper libraryDb				= null;				// DB핼퍼
	private ScrollView scrollInfo					= null;		// 전체 스크롤뷰
	
	private LinearLayout allLibsLayout				= null;				// 전체도서관 레이아웃 
	private LinearLayout frequentLibsLayout			= null;				// 단축도서관 레이아웃
	
	private LinearLayout contentLayout				= null;				// 디테일 컨텐츠 레이아웃
	private Button nearButton						= null;				// '내주변도서관'버튼
	private Button frequentButton					= null;				// '단축리스트'버튼
	private Button directInputButton				= null;				// '전체도서관'버튼
	private LinearLayout progressLayout				= null;				// 프로그레스바 레이아웃
	private TextView noDataText						= null;				// 자료없음 텍스트
	private LinearLayout noDataLayout				= null;				// 자료없음 레이아웃
	private LinearLayout homepageLayout				= null;				// 홈페이지 정보 레이아웃
	private LinearLayout addressLayout				= null;				// 주소 세부정보 레이아웃
	private LinearLayout phoneLayout				= null;				// 전화번호 레이아웃
	private TextView libNameText					= null;				// 도서관 이름
	private TextView homepageText					= null;				// 홈페이지 주소
	private TextView addressText					= null;				// 주소 텍스트
	private TextView phoneText						= null;				// 전화번호 텍스트
	private WebView seatWebView						= null;				// 좌석현황 웹뷰
	private TextView holidayText					= null;				// 휴관일 텍스트
	private TextView useTimeText					= null;				// 이용시간 텍스트
	private TextView detailHolidayText					= null;				// 세부 휴관일 텍스트
	private ImageView transparentImage				= null;				// 투명 이미지뷰
	/**
	 * Cleared when a tab switch or task begins and set back to true in each task's onPostExecute;
	 * every click branch checks it first, so taps made while loading are dropped.
	 */
	private boolean clickEnabled					= true;				// 클릭가능여부	
	
	private SupportMapFragment mapFragment			= null;				// 지도 프래그먼트
	
	/**
	 * LibListTask reads this both to choose the database query and to choose how the result is
	 * drawn; the constructor and the all-libraries button set it to 2.
	 */
	private String libType							= "2";				// 도서관 목록 구분(0:단축리스트, 1:내주변, 2:전체)
	private LocationRequest locationRequest;							// 구글맵 퓨즈드위치 표시를 위한 변수
    private com.google.android.gms.common.api.GoogleApiClient apiClient;										// 위치 서비스 API 클라이언트
	private com.google.android.gms.maps.GoogleMap googleMap						= null;				// 구글맵
    /**
     * Keeps the latest detail bound while googleMap is still null, so onMapReady can draw its
     * marker once the map exists.
     */
    private LibraryInfo2 pendingInfo				= null;				// 지도 준비 전 표시할 도서관 정보
	
	// 지도 터치 시 스크롤뷰의 터치 가로채기 제어
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On press and drag the scroll view is told not to intercept, and returning false
			// leaves the event unconsumed so the view beneath can take the gesture; on release
			// interception is allowed again and the event is consumed.
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					scrollInfo.requestDisallowInterceptTouchEvent(true);
					return false;
				case MotionEvent.ACTION_UP:
					scrollInfo.requestDisallowInterceptTouchEvent(false);
					return true;
				default:
					return true;
			}
		}
	};
	
	/**
	 * 클릭 이벤트 리스너<br/>
	 * <1>주요 버튼<p/>
	 * 1. 내 주변 도서관 버튼 : 내 주변도서관 정보 조회<br/>
	 * 2. 단축리스트 버튼 : 단축리스트 도서관 정보 조회<br/>
	 * 3. 직접선택 버튼 : 전체도서관 정보 조회<br/>
	 * 4. 도서관홈페이지 버튼 : 현재 조회된 도서관 홈페이지화면 호출<br/>
	 * 5. 주소 영역 : 별도 동작 없음<br/>
	 * 6. 전화번호 버튼 : 전화걸기 인텐트 호출<p/>
	 * <2>전체도서관 목록의 도서관코드 버튼 : 해당 도서관 디테일정보 조회<p/>
	 * <3>단축리스트 상단목록 도서관코드 버튼 : 해당 도서관 디테일정보 조회<p/>
	 * <4>내주변도서관 상단목록 도서관코드 버튼 : 해당 도서관 디테일정보 조회<p/>
	 * <5>기타 버튼 : null처리
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.layoutHomepage:
					// The homepage and phone rows carry their value as a tag set by
					// bindLibraryInfo; a null tag means the shown library has no such value, so
					// the tap is ignored.
					if( !clickEnabled || v.getTag() == null ) {
						return;
					}
					String homepage = (String) v.getTag();
					if( homepage != null && homepage.trim().length() != 0 ) {
						new LinkNavigator(getActivity()).openHomePage(homepage);
					}
					break;
				case R.id.layoutPhone:
					if( !clickEnabled || v.getTag() == null ) {
						return;
					}
					String phone = (String) v.getTag();
					if( phone != null && phone.trim().length() != 0 ) {
						new LinkNavigator(getActivity()).callNumber(phone);
					}
					break;
				case R.id.layoutAddress:
					if( !clickEnabled ) {
						return;
					}
					break;
				case R.id.btnNearLib:
					if( !clickEnabled ) {
						return;
					} else if( nearButton.isSelected() ) {
						return;
					}
					
					String useLoc = LibUtils.getPrefString(getActivity().getBaseContext(), getResources().getString(R.string.suwon_location_use));
					// An unset or 'N' preference brings up the consent dialog on every tap; only a
					// stored 'Y' goes straight to the nearby search.
					if( useLoc.trim().length() == 0 || useLoc.trim().equalsIgnoreCase("N") ) {
						showLocationDialog();
					} else {
						showNearLibs();
					}
					
					break;
				case R.id.btnFrequentLib:
					if( !clickEnabled ) {
						return;
					} else if( frequentButton.isSelected() ) {
						return;
					}
				
					// Shortcut tab: the top row is shown and the grid hidden before LibListTask
					// reloads with type 0, whose result is drawn by showFrequentLibs.
					clickEnabled = false;
					nearButton.setSelected(false);
					frequentButton.setSelected(true);
					directInputButton.setSelected(false);
					nearButton.setTextColor(Color.parseColor("#a2a2a2"));
					frequentButton.setTextColor(Color.parseColor("#000000"));
					directInputButton.setTextColor(Color.parseColor("#a2a2a2"));
					scrollInfo.smoothScrollTo(0, 0);
					frequentLibsLayout.setVisibility(View.VISIBLE);
					allLibsLayout.setVisibility(View.GONE);
					
					libType = "0";
					new LibListTask().execute();
					
					break;
					
				case R.id.btnDriectInput:
					if( !clickEnabled ) {
						// Unlike the other two tabs this one has no already-selected check, so
						// tapping it again reloads the list; the grid is not rebuilt because
						// showAllLibs returns early once it has children.
						return;
					}
					clickEnabled = false;
					nearButton.setSelected(false);
					frequentButton.setSelected(false);
					directInputButton.setSelected(true);
					nearButton.setTextColor(Color.parseColor("#a2a2a2"));
					frequentButton.setTextColor(Color.parseColor("#a2a2a2"));
					directInputButton.setTextColor(Color.parseColor("#000000"));
					
					scrollInfo.smoothScrollTo(0, 0);
					allLibsLayout.setVisibility(View.VISIBLE);
					frequentLibsLayout.removeAllViews();
					frequentLibsLayout.setVisibility(View.GONE);
					libType = "2";
					new LibListTask().execute();
					break;
				default:
					// Any other clicked view is a library name whose tag holds its library code;
					// blank grid cells have a null tag and are skipped here.
					if( v.getTag() == null || !clickEnabled) {
						return;
					} 
					String libCode = (String) v.getTag();
					
					if( libCode == null || libCode.trim().length() == 0 ) {
						return;
					}
					// In grid mode the grid is hidden once a library is chosen; in top-row mode
					// all three names are reset to black and the tapped one is highlighted.
					if( libType.equals("2") ) {
						allLibsLayout.setVisibility(View.GONE);
					}
					if( !libType.equals("2") ) {
						resetNameColors();
						((TextView) v).setTextColor(Color.parseColor("#f13900"));
					}
					new LibDetailTask().execute(libCode);
					break;
			}

		}
	};
	
	
	/***
	 * 도서관정보 Fragment 생성자
	 */
	public LibraryInfoFragment() {

		// Starts on the all-libraries tab, matching the selected button and the visible grid set
		// up in onCreateView.
		libType = "2";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		View v = layoutInflater.inflate(R.layout.lib_plus_fragment_info, container, false);
		((MainActivity)this.getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
		
		// The activity's top area is hidden while this screen is shown and restored in
		// onDestroyView.
		if( v != null ) {
			((MainActivity)this.getActivity()).hideMyLibLayout(); // mylibrary만 있는 상단버튼 영역을 숨김처리
			inflater 			= (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			libraryDb 			= new LibraryDbHelper(getActivity().getBaseContext());
			
			// UI인스턴스 취득, 리스너세팅
			noDataLayout		= (LinearLayout)    v.findViewById(R.id.layoutNoData);
			progressLayout		= (LinearLayout) 	v.findViewById(R.id.layoutProgress);
			noDataText 			= (TextView)		v.findViewById(R.id.textNoData);
			scrollInfo 			= (ScrollView) 		v.findViewById(R.id.scrollInfo);
			nearButton 			= (Button)			v.findViewById(R.id.btnNearLib);
			frequentButton 		= (Button) 			v.findViewById(R.id.btnFrequentLib);
			directInputButton 	= (Button)			v.findViewById(R.id.btnDriectInput);
			allLibsLayout 		= (LinearLayout) 	v.findViewById(R.id.layoutAllLibs);
			frequentLibsLayout	= (LinearLayout) 	v.findViewById(R.id.layoutLibNames);
			contentLayout 		= (LinearLayout) 	v.findViewById(R.id.layoutContent);
			homepageLayout 		= (LinearLayout) 	v.findViewById(R.id.layoutHomepage);
			addressLayout 		= (LinearLayout) 	v.findViewById(R.id.layoutAddress);
			phoneLayout 		= (LinearLayout) 	v.findViewById(R.id.layoutPhone);
			libNameText 		= (TextView) 		v.findViewById(R.id.textLibName);
			homepageText	 	= (TextView) 		v.findViewById(R.id.textHomepageUrl);
			addressText 		= (TextView) 		v.findViewById(R.id.textAddress);
			phoneText			= (TextView) 		v.findViewById(R.id.textPhone);
			seatWebView 		= (WebView)			v.findViewById(R.id.webviewSeatInfo);
	    	holidayText 		= (TextView) 		v.findViewById(R.id.textHoliday);
	    	detailHolidayText   = (TextView)        v.findViewById(R.id.textDetailHoliday);
	    	useTimeText 		= (TextView)		v.findViewById(R.id.textUseTime);
			transparentImage 	= (ImageView)		v.findViewById(R.id.transparent_image);
			
			// The transparent image takes touches first, so touchListener can stop the scroll view
			// from taking drags meant for the map.
			transparentImage.setOnTouchListener(touchListener);
			
			homepageLayout.setOnClickListener(clickListener);
			addressLayout.setOnClickListener(clickListener);
			phoneLayout.setOnClickListener(clickListener);
			
			// The initial state matches libType 2: the all-libraries button is selected, the grid
			// is visible and the top row is emptied.
			directInputButton.setSelected(true);
			nearButton.setOnClickListener(clickListener);
			frequentButton.setOnClickListener(clickListener);
			directInputButton.setOnClickListener(clickListener);
			
			allLibsLayout.setVisibility(View.VISIBLE);
			frequentLibsLayout.removeAllViews();
			frequentLibsLayout.setVisibility(View.GONE);
			
			mapFragment 		= (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
			// onMapReady runs later; until then bindLibraryInfo stores details in pendingInfo.
			mapFragment.getMapAsync(this);


			locationRequest = LocationRequest.create(); 				// 구글맵 퓨즈드위치 표시를 위한 로직

            locationRequest.setInterval(5000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setFastestInterval(1000L);
   
			// 위치 서비스 API 클라이언트 생성 및 연결
			apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity())
					.addApi(com.google.android.gms.location.LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
			apiClient.connect();
			
			webviewSettingsInit();
			
			// 상단 도서관 리스트 정보 요청
			new LibListTask().execute();
			
		}

		
		return v;
	}
	
	/**
	 * 좌석예매 웹뷰 세팅
	 */
	private void webviewSettingsInit() {
		seatWebView.getSettings().setDefaultTextEncodingName("UTF-8");				// 설정
	}


	/**
	 * 도서관 리스트를 표현.
	 */
	private void showFrequentLibs() {
		
		// Rebuilds the top row from scratch. It is one inflated cell whose name views sit at even
		// child indices (0, 2, 4), filled from up to the first three entries of libraries, with
		// the first name highlighted.
		frequentLibsLayout.removeAllViews();
		
		// 도서관 리스트 작성
		LinearLayout libCell = (LinearLayout) inflater.inflate(R.layout.lib_plus_fragment_info_cell, null);
		LinearLayout libNameCell = (LinearLayout) libCell.getChildAt(0);
		// The break at i == 2 caps the row at three names; with two libraries, for example, only
		// children 0 and 2 are filled and child 4 keeps its layout default.
		for( int i=0; i<libraries.size(); i++ ) {
			TextView libname = (TextView) libNameCell.getChildAt(i*2);
			libname.setText(libraries.get(i).getLibName());
			libname.setTag(libraries.get(i).getLibCode());
			libname.setOnClickListener(clickListener);
			if( i == 0 ) {
				libname.setTextColor(Color.parseColor("#f13900"));
			}
			if( i == 2 ) {
				break;
			}
		}
		frequentLibsLayout.addView(libCell, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.activty_title_tab_height)));
		
		// 첫 번째 도서관 도서관정보 요청
		if( libraries.size() > 0 ) {
			// The first name is already highlighted, so its detail is requested right away to
			// match it.
			new LibDetailTask().execute(libraries.get(0).getLibCode());
		}
	}

	/**
	 * 가까운 도서관을 요청하기 위한 쓰레드
	 */
	private class NearLibTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			
			// 위치서비스 실행시작 및 위치조회
			locationHelper = new LocationHelper(getActivity());
			// Fixes arrive through locationListener, which copies each one into location; the loop
			// below only watches that field.
			locationHelper.startLocationUpdates(getActivity().getBaseContext(), locationListener);
			
			// 대기 타임아웃
			Long tsLong = Calendar.getInstance().getTimeInMillis();
			Long startTime = tsLong;
			Long currentTime = 0L;
			// Checks the shared field about once a second until a fix appears or 5000 ms pass; a
			// fix arriving at 2.3 s, for example, is seen at the check near 3 s. Updates are
			// stopped in either case.
			while( ((currentTime = Calendar.getInstance().getTimeInMillis()) - startTime) < locationTimeoutMs ) {
				try {
					if( location == null ) {
						Thread.sleep(1000);
					} else {
						// 위치 정보 입수시 대기이벤트 해제
						break;
					}
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short; the loop keeps checking until the
					// timeout.
					System.out.println("예외 발생");
				}
			}
			locationHelper.stopLocationUpdates();
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressLayout.setVisibility(View.VISIBLE);
			clickEnabled = false;
			location = null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			progressLayout.setVisibility(View.GONE);
			clickEnabled = true;
			
			// Progress and clicks are restored before this check, so a cancelled or detached task
			// still re-enables the screen.
			if( isCancelled() || !LibraryInfoFragment.this.isAdded() ) {
				return;
			}
			
			if( location != null ) {
				// Sorts nearest first, so the three names showFrequentLibs shows are the
				// three closest libraries.
				LibUtils.sortByDistance(libraries, location);
				showFrequentLibs();
			} else {
				noDataLayout.setVisibility(View.VISIBLE);
				
				noDataText.setText("현재 위치를 찾을 수 없습니다.");
			}
		}
	}
	
	/**
	 * 현재위치 수신 리스너
	 * */
	public LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {
		
		@Override
		public void onLocationResult(Location newLocation) {
			// Stores a copy of the fix, so later changes to the passed object do not affect the
			// stored value.
			location = new Location(newLocation);
		}
	};
	
	

	/**
	 * 도서관 List 상단 표현
	 */
	private void showAllLibs() {
		
		// Built only once per view: later calls, such as returning to the all-libraries tab, keep
		// the existing grid even though libraries has been reloaded.
		if( allLibsLayout.getChildCount() != 0 ) {
			return;
		}
		
		int listSize = libraries.size();
		int columnCount = 3;
		// Rows of three: 7 libraries give ceil(7/3) = 3 rows, and in the last row indices 6, 7 and
		// 8 become one name and two blank cells.
		int maxRowCount = (int) Math.ceil( (listSize / (double)columnCount) );
		
		for( int i=0; i<maxRowCount; i++ ) {
			LinearLayout libCell = (LinearLayout) inflater.inflate(R.layout.lib_plus_fragment_info_cell, null);
			LinearLayout libNameCell = (LinearLayout) libCell.getChildAt(0);
			
			for( int j=0; j<columnCount; j++ ) {
				int index = j + (i*columnCount);
				TextView libName = (TextView) libNameCell.getChildAt(j*2);
				if( listSize > index ){
					libName.setText(libraries.get(index).getLibName());
					libName.setTag(libraries.get(index).getLibCode());
					libName.setOnClickListener(clickListener);
				} else {
					// Blank cells get a null tag and no listener, so tapping them cannot start a
					// detail request.
					libName.setText("");
					libName.setTag(null);
					libName.setOnClickListener(null);
				}
			}
			
			allLibsLayout.addView(libCell, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.activty_title_tab_height)));
		}
	}
	

	/**
	 * 도서관 List 정보 요청
	 */
	private class LibListTask extends AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {
			
			// Nothing is loaded once the fragment is detached; onPostExecute then returns early as
			// well.
			if( isCancelled() || !LibraryInfoFragment.this.isAdded() ) {
				return null;
			}
			
			libraries.clear();
			
			// Only type 0 reads the shortcut list; types 1 and 2 both read list 2, and for type 1
			// NearLibTask later orders that list by distance.
			if( libType != null && libType.equals("0") ) {
				for( LibraryInfo2 item : libraryDb.getLibraryList(0) ) {
					libraries.add(item);
				}
			} else {
				for( LibraryInfo2 item : libraryDb.getLibraryList(2) ) {
					libraries.add(item);
				}				
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			clickEnabled = false;
			progressLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			progressLayout.setVisibility(View.GONE);
			clickEnabled = true;
			
			if( isCancelled() || !LibraryInfoFragment.this.isAdded() ) {
				return;
			}
			
			String errorMessage = null;
			// An empty result hides the detail area and shows a message that depends on the tab;
			// the top row is emptied so names from the previous list cannot be tapped.
			if( libraries.size() == 0 ) {
				contentLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
				
				if( libType.equals("0") ) {
					errorMessage = "자주가는 도서관이 없습니다. 가까운도서관 또는 직접선택을 이용하세요.";
				} else {
					errorMessage = "도서관을 찾을 수 없습니다.";
				}
				
				noDataText.setText(errorMessage);
				frequentLibsLayout.removeAllViews();
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);
				noDataText.setText("");
				
				// 내 주변 도서관 리스트 요청
				if( libType != null && libType.equals("1") ) {
					// Nearby tab: the full list is loaded first, then NearLibTask sorts it by the
					// device location before the top row is drawn.
					new NearLibTask().execute();
				} else if( libType != null && libType.equals("0") ) {
					showFrequentLibs();
				} else {
					showAllLibs();
				}
				
			}
		}
	}
	
	
	/**
	 * 도서관 정보를 요청
	 */
	private class LibDetailTask extends AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {
			
			if( isCancelled() || !LibraryInfoFragment.this.isAdded() ) {
				return null;
			}
			
			if( params.length == 0 ) {
				return null;
			}
			
			String libCode = params[0];
			
			// The request URL is the base address from resources followed by the service name, the
			// library code as given and the device type; ApiClient.request makes the call on this
			// worker thread.
			String url = new StringBuffer().append(getActivity().getResources().getString(R.string.url_suwon_web))
					.append("serviceName=MB_01_01_02_SERVICE")
					.append("&libCode=" + libCode)
					.append("&deviceType=" + getResources().getString(R.string.device_type)).toString();
			
			return ApiClient.request(url);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressLayout.setVisibility(View.VISIBLE);
			clickEnabled = false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			clickEnabled = true;
			progressLayout.setVisibility(View.GONE);
			
			if( isCancelled() || !LibraryInfoFragment.this.isAdded() ) {
				return;
			}
			
			String errorMessage;
			// Only a successful call with result code 'Y' is shown; 'Y' with no data leaves the
			// current display unchanged. Otherwise the server message is shown, or a fallback text
			// when that message is empty, and a null or failed response shows the
			// communication-error text.
			if( result != null && result.isSuccess() ) {			// API 조회 성공
				if( result.getResultCode() != null && result.getResultCode().equals("Y") ) {		// 요청내용 정상 처리
					if( result.getData() != null ) {
						contentLayout.setVisibility(View.VISIBLE);
						noDataLayout.setVisibility(View.GONE);
						
						LibraryInfo2 libInfo = (LibraryInfo2) result.getData();
						bindLibraryInfo(libInfo);
					}
					return;
				}
				errorMessage = (result.getMessage() == null || result.getMessage().length() == 0) ? "오류입니다." : result.getMessage();
			} else {
				errorMessage = getResources().getString(R.string.msg_can_not_communication);
			}
			
			contentLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
			noDataText.setText(errorMessage);
		}
	}
	

	/**
	 * 상세정보 표시
	 * @param libInfo
	 */
	private void bindLibraryInfo( LibraryInfo2 libInfo ) {
		// Each field below is either set from libInfo or cleared when null, so nothing from the
		// previously shown library remains; the homepage and phone rows also keep the raw value as
		// a tag for the click listener.
		if( libInfo == null ) {
			return;
		}

		// 지도			
		if( googleMap != null ) {			// onMapReady Callback이 호출된 경우
			showLibraryMarker(libInfo);
		} else {
			pendingInfo = libInfo;			// 차후 해당 정보로 선처리
		}
		// 도서관명
		if( libInfo.getLibName() != null ) {
			libNameText.setText(libInfo.getLibName());
		} else {
			libNameText.setText("");
		}
		// 홈페이지
		if( libInfo.getHomepage() != null ) {
			homepageText.setText(Html.fromHtml(libInfo.getHomepage()));
			homepageLayout.setTag(libInfo.getHomepage());
		} else {
			homepageText.setText("");
			homepageLayout.setTag(null);
		}
		// 주소
		if( libInfo.getAddress() != null ){
			addressText.setText(Html.fromHtml(libInfo.getAddress()));
		} else {
			addressText.setText("");
		}
		// 전화번호
		if( libInfo.getPhone() != null ) {
			phoneText.setText(Html.fromHtml(libInfo.getPhone()));
			phoneLayout.setTag(libInfo.getPhone());
		} else {
			phoneText.setText("");
			phoneLayout.setTag(null);
		}
		// 좌석정보
		if( libInfo.getSeatInfo() != null ) {
			// At API level 14 and below the HTML is URL-encoded and the '+' that URLEncoder writes
			// for spaces is turned back into spaces before loadData; later levels take the raw
			// HTML with the charset given in the MIME type.
			if (Build.VERSION.SDK_INT <= 14) {
				try {
					String data = URLEncoder.encode(libInfo.getSeatInfo(), "UTF-8");
					data = data.replaceAll("\\+", " ");
					seatWebView.loadData(data, "text/html", "UTF-8");
				} catch (UnsupportedEncodingException e) {
					System.out.println("예외 발생");
				}
			} else {
				seatWebView.loadData(libInfo.getSeatInfo(), "text/html; charset=UTF-8", null);
			}
		} else {
			// Loading empty content clears the seat information left from a previous library.
			seatWebView.loadData("", "text/html", "UTF-8");
		}
		// 휴관일
		if( libInfo.getHoliday() != null ) {
			holidayText.setText(Html.fromHtml(libInfo.getHoliday()));
		} else {
			holidayText.setText("");
		}
		// 세부 휴관일

		if( libInfo.getHolidayDetail() != null ) {
			detailHolidayText.setText(Html.fromHtml(libInfo.getHolidayDetail()));
		} else {
			detailHolidayText.setText("");
		}

		// 이용시간
		if( libInfo.getUseTime() != null ) {
			useTimeText.setText(Html.fromHtml(libInfo.getUseTime()));
		} else {
			useTimeText.setText("");
		}
		
	}


	@Override
	public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
		marker.hideInfoWindow();
	}

	@Override
	public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
		final LatLng markerOrigin = marker.getPosition();

		// 마커 클릭 시 바운스 애니메이션으로 제자리에 떨어지도록 표시
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final long duration = 1500;

		// The start point is the marker's screen position moved 100 pixels up, converted back to a
		// LatLng so the animation runs in map coordinates.
		final com.google.android.gms.maps.Projection proj = googleMap.getProjection();
		final Point startPoint = proj.toScreenLocation(markerOrigin);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final Interpolator interpolator = new BounceInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Each frame passes elapsed time over 1500 ms through the bounce curve and blends
				// the start and marker positions by t: t = 0 places the marker 100 px above, and t
				// = 1 places it at its real spot. Frames are reposted every 16 ms while t < 1.
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				double lng = t * markerOrigin.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * markerOrigin.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));

				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		});
		// Returning false keeps the map's default marker handling, which shows the info window and
		// moves the camera to the marker.
		return false;
	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
	}

	@Override
	public void onMapReady( com.google.android.gms.maps.GoogleMap map ) {
		googleMap = map;
		if( map != null ) {
			map.setInfoWindowAdapter(new MarkerInfoAdapter());
			map.setOnMarkerClickListener(this);
			map.setOnInfoWindowClickListener(this);

			// The own-location layer needs fine or coarse location permission; a pending library
			// is drawn either way.
			if ( androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
				map.setMyLocationEnabled(true);
			}

			if( pendingInfo != null ) {
				showLibraryMarker(pendingInfo);
			}
		}
	}
	
	@Override
	public void onLibraryChanged(String libCode) {
	}

	/**
	 * 위치 및 인포윈도우 표식 함수
	 * @param info
	 */
	private void showLibraryMarker( LibraryInfo2 info ) {
		if(googleMap != null) {
			// Clearing first means at most one library marker is on the map at a time.
			googleMap.clear();
			
			// A marker needs coordinates, an address and a name; coordinates that fail to parse
			// still produce a marker, placed at 0,0.
			if(info.getLatitude() != null && info.getLongitude() != null && info.getAddress() != null && info.getLibName() != null) {
				try{
					googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(new LatLng(Double.parseDouble(info.getLatitude()), Double.parseDouble(info.getLongitude())))
							.title(info.getLibName())
							.snippet(info.getAddress())
							.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.now_position)));
				}catch(NumberFormatException e){
					System.out.println("예외 발생");
					
					googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(new LatLng(0, 0))
							.title(info.getLibName())
							.snippet(info.getAddress())
							.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.now_position)));
				}
			}	
			try{
				// The camera zooms to level 16 on the parsed coordinates; missing or unparseable
				// coordinates are caught and the camera stays where it was.
				googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(info.getLatitude()), Double.parseDouble(info.getLongitude())), 16));
			}catch(NumberFormatException | NullPointerException e){
				System.out.println("예외 발생");
			}
		}
	}
	
	class MarkerInfoAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {
		/**
		 * Inflated once in the constructor and refilled for each marker, so a single view serves
		 * every info window.
		 */
		private final View infoView;
		
		MarkerInfoAdapter() {
			infoView = getActivity().getLayoutInflater().inflate(R.layout.lib_map_lib_info_contents, null);
		}
		
		@Override
		public View getInfoWindow( com.google.android.gms.maps.model.Marker marker ) {
			bindInfoWindow(marker, infoView);
			// Returning a view here makes it the whole window frame, so the map does not consult
			// getInfoContents.
			return infoView;
		}
		
		@Override
		public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
			return null;
		}
		
		private void bindInfoWindow(com.google.android.gms.maps.model.Marker marker, View view) {
			((ImageView)view.findViewById(R.id.badge)).setImageResource(R.drawable.icon_adress);
			
			String title = marker.getTitle();
			TextView titleUi = ((TextView)view.findViewById(R.id.title));
			// The title is drawn in magenta and the snippet, which holds the address, in black; a
			// missing value clears the text left from the previous marker.
			if( title != null ) {
				SpannableString titleText = new SpannableString(title);
				titleText.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, titleText.length(), 0);
				titleUi.setText(titleText);
			} else {
				titleUi.setText("");
			}
			
			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView)view.findViewById(R.id.snippet));
			if( snippet != null ) {
				SpannableString snippetText = new SpannableString(snippet);
				snippetText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, snippetText.length(), 0);
				snippetUi.setText(snippetText);
			} else {
				snippetUi.setText("");
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the location client and any running location updates, then restores the
		// activity's top area hidden in onCreateView and has the activity rearrange its layout.
		if( apiClient != null ) {
			apiClient.disconnect();
		}

		if( locationHelper != null ) {
			locationHelper.stopLocationUpdates();
		}
		((MainActivity)this.getActivity()).showMyLibLayout();
		((MainActivity)this.getActivity()).updateTitleBar();
		((MainActivity)this.getActivity()).arrangeLayouts("init");
		((MainActivity)this.getActivity()).makeContentAccessible();
	}
	/**
	 * '위치 사용에 동의함' 을 체크하도록 프로세스 분기
	 *
	 */
	private void showLocationDialog() {
		// The choice is stored as 'Y' or 'N' under the location-use preference; only approval goes
		// on to showNearLibs, and the dialog cannot be closed without choosing.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		
		alertDialog.setTitle("알림");
		alertDialog.setMessage(getResources().getString(R.string.msg_use_location));
		
		alertDialog.setPositiveButton("승인", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.suwon_location_use), "Y");
				
				showNearLibs();
			}
		});
		alertDialog.setNegativeButton("허용안함", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.suwon_location_use), "N");
			}
		});
		alertDialog.setCancelable(false);
		
		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * 내주변도서관 조회
	 *
	 */
	private void showNearLibs() {

		// Selects the nearby tab, shows the top row instead of the grid and reloads with type 1;
		// LibListTask then hands off to NearLibTask.
		clickEnabled = false;
		nearButton.setSelected(true);
		frequentButton.setSelected(false);
		directInputButton.setSelected(false);
		nearButton.setTextColor(Color.parseColor("#000000"));
		frequentButton.setTextColor(Color.parseColor("#a2a2a2"));
		directInputButton.setTextColor(Color.parseColor("#a2a2a2"));

		scrollInfo.smoothScrollTo(0, 0);
		frequentLibsLayout.setVisibility(View.VISIBLE);
		allLibsLayout.setVisibility(View.GONE);

		libType = "1";
		new LibListTask().execute();
	}

	/**
	 *  상단 도서관 표시 색상 설정
	 *
	 */
	private void resetNameColors() {

		// Only the first cell of the top row is examined; it needs at least five children (names
		// at 0, 2 and 4), otherwise no color is reset.
		if( frequentLibsLayout.getChildCount() > 0 ) {
			LinearLayout libCell = (LinearLayout) frequentLibsLayout.getChildAt(0);
			LinearLayout libNameCell = (LinearLayout) libCell.getChildAt(0);
			if( libNameCell.getChildCount() < 5 ) {
				return;
			}

			for( int i=0; i<3; i++ ) {
				TextView libName = (TextView) libNameCell.getChildAt(i*2);
				if( libName != null ) {
					libName.setTextColor(Color.BLACK);
				}
			}
		}

	}


	@Override
	public void onLocationChanged(Location newLocation) {
	}


	@Override
	public void onConnected(Bundle connectionHint) {
	}


	@Override
	public void onConnectionSuspended(int cause) {
	}

}
