/*
 * Shows details for one library, picked in one of three modes: frequent, near, or a direct pick
 * from a grid of every stored library. LibListLoadTask fills the shared libraries list from the
 * local database on a background thread. Its onPostExecute then builds the tab row or the grid, or
 * first runs LocationLoadTask to sort the list by distance. Tapping a name runs LibDetailLoadTask,
 * which fetches the library from the web service and hands it to showLibraryDetail. That method
 * fills the text views and places the map marker, or keeps it in pendingLibrary until onMapReady.
 * Each task clears interactionEnabled before it starts and sets it again when it finishes, and the
 * click handlers ignore taps while it is false.
 */
package eco.app.suwonlibrary.activity.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

import app.main.ApiClient;
import eco.app.suwonlibrary.R;
import helper.LibUtils;
import helper.LocationHelper;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import app.main.MainActivity;
import app.model.LibraryInfo2;
import navigation.LinkNavigator;
import api.ApiResponse;
import app.userdb.LibraryDbHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class LibPlusInfoActivity extends MainActivity implements
		OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
		LocationListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Used only for the location request: an interval of 5000 ms and a fastest interval of a fifth
	 * of that, 1000 ms. The polling loop in LocationLoadTask uses its own literal 5000.
	 */
	private final int timeoutMillis = 5000;

	/**
	 * Shared list that LibListLoadTask clears and refills on a background thread. It is read on
	 * the UI thread by the sorting and cell builders once a task reaches onPostExecute.
	 */
	private ArrayList<LibraryInfo2> libraries = new ArrayList<LibraryInfo2>();
	private LayoutInflater inflater = null;

	private LocationHelper locationHelper = null;
	private LocationRequest locationRequest;
	private com.google.android.gms.common.api.GoogleApiClient apiClient;
	/**
	 * Volatile so that the value locationListener2 writes is seen by the polling loop running in
	 * LocationLoadTask's background thread.
	 */
	protected volatile Location currentLocation = null;

	private LibraryDbHelper libDao = null;

	private ScrollView scrollView = null;

	private LinearLayout allLibsLayout = null;
	private LinearLayout libNamesLayout = null;
	private LinearLayout contentLayout = null;
	private Button nearLibButton = null;
	private Button frequentLibButton = null;
	private Button directInputButton = null;

	private LinearLayout progressLayout = null;
	private TextView noDataText = null;
	private LinearLayout noDataLayout = null;

	private LinearLayout homepageLayout = null;
	private LinearLayout addressLayout = null;
	private LinearLayout phoneLayout = null;
	private TextView libNameText = null;
	private TextView homepageText = null;
	private TextView addressText = null;
	private TextView phoneText = null;
	private WebView seatInfoWebView = null;
	private TextView holidayText = null;
	private TextView useTimeText = null;
	private TextView detailHolidayText = null;

	private ImageView logoImage = null;

	/**
	 * False while any of the three tasks runs. Each click branch returns early while it is false,
	 * so a second load cannot start on top of a running one.
	 */
	private boolean interactionEnabled = true;

	private SupportMapFragment mapFragment = null;
	/**
	 * "1" loads the same stored list as "2". It differs only in being sorted by distance and shown
	 * as a tab row instead of the grid.
	 */
	private String searchType = "2"; // 0:자주가는 도서관, 1:가까운 도서관, 2:직접선택

	private GoogleMap googleMap = null;
	/**
	 * Holds the last library passed to showLibraryDetail while the map was still null, so
	 * onMapReady can draw its marker later.
	 */
	private LibraryInfo2 pendingLibrary = null;

	/**
	 * Starts location updates, waits for a fix, stops the updates, and then sorts libraries
	 * nearest-first and builds the tab row from the sorted order.
	 */
	private class LocationLoadTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {

			// A new helper is made on each run and kept in the field so onDestroy can stop its
			// updates if the activity closes mid-wait.
			locationHelper = new LocationHelper(LibPlusInfoActivity.this);
			locationHelper.startLocationUpdates(LibPlusInfoActivity.this,
					locationListener2);

			Long startTime = Calendar.getInstance().getTimeInMillis();

			// Polls once a second for at most 5000 ms, so the wait ends within about five
			// wake-ups, or sooner once the callback has set currentLocation, which each run clears
			// first, so a later run waits for a fresh fix.
			while ((Calendar.getInstance().getTimeInMillis() - startTime) < 5000) {
				try {
					if (currentLocation == null) {
						Thread.sleep(1000);
					} else {
						break;
					}

				} catch (InterruptedException e) {
					// An interrupt does not end the wait; the loop keeps going until the five
					// seconds pass or a fix arrives.
					System.out.println("예외 발생");
				}
			}

			// Updates are stopped after the wait whether or not a fix came in.
			locationHelper.stopLocationUpdates();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Progress is hidden and taps are re-enabled before the cancel check, so a cancelled
			// run still unlocks the screen.
			progressLayout.setVisibility(View.GONE);
			interactionEnabled = true;

			if (isCancelled()) {
				return;
			}

			// With a fix, the tabs show the three nearest libraries and their details load.
			// Without one, only the no-data message changes.
			if (currentLocation != null) {
				LibUtils.sortByDistance(libraries, currentLocation);
				buildFrequentTabs();
			} else {
				noDataLayout.setVisibility(View.VISIBLE);
				noDataText.setText("현재 위치를 찾을 수 없습니다.");
			}
		}

		@Override
		protected void onPreExecute() {
			progressLayout.setVisibility(View.VISIBLE);
			interactionEnabled = false;
			currentLocation = null;
		}

	}

	/**
	 * Loads the stored list for the current searchType into libraries. On the UI thread it then
	 * either shows an empty-state message or picks how to draw the list. It always returns null,
	 * and its result is never read.
	 */
	private class LibListLoadTask extends
			AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {

			if (isCancelled()) {
				return null;
			}

			// Cleared first, so a mode switch never mixes entries from the previous mode's list.
			libraries.clear();

			ArrayList<LibraryInfo2> anotherLibs = null;

			// Only "0" reads list 0. Both "1" and "2", and a null searchType, read list 2.
			if (searchType != null && searchType.equals("0")) {
				anotherLibs = libDao.getLibraryList(0);
			} else {
				anotherLibs = libDao.getLibraryList(2);
			}

			for (int i = 0; i < anotherLibs.size(); i++) {
				libraries.add(anotherLibs.get(i));
			}

			return null;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			progressLayout.setVisibility(View.GONE);
			interactionEnabled = true;

			if (isCancelled()) {
				return;
			}

			// An empty list hides the detail area, shows a mode-specific message and removes any
			// old tabs.
			if (libraries.size() == 0) {
				contentLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);

				if (searchType.equals("0")) {
					noDataText
							.setText("자주가는 도서관이 없습니다. 가까운도서관 또는 직접선택을 이용하세요.");
				} else {
					noDataText.setText("도서관을 찾을 수 없습니다.");
				}

				// Set in raw pixels, so the size does not change with screen density.
				noDataText.setTextSize(
						TypedValue.COMPLEX_UNIT_PX, 48);

				libNamesLayout.removeAllViews();
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);
				noDataText.setText("");

				if (searchType != null && searchType.equals("1")) {
					new LocationLoadTask().execute();
				} else if (searchType != null && searchType.equals("0")) {
					buildFrequentTabs();
				} else {
					buildAllLibraryRows();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			interactionEnabled = false;
			progressLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Takes one library code, requests that library's details from the web service through
	 * ApiClient, and shows them when the reply succeeds.
	 */
	private class LibDetailLoadTask extends
			AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {

			if (isCancelled()) {
				return null;
			}

			// With no code the result is null, and onPostExecute shows the communication-error
			// message.
			if (params.length == 0) {
				return null;
			}

			String libCode = params[0];

			StringBuffer sBuffer = new StringBuffer();

			// Nothing is added between the base string and serviceName, so the resource string
			// supplies whatever separator comes before it. For code ABC the tail reads
			// serviceName=MB_01_01_02_SERVICE&libCode=ABC&deviceType= followed by the device type
			// resource.
			sBuffer.append(getResources().getString(R.string.url_suwon_web));
			sBuffer.append("serviceName=MB_01_01_02_SERVICE");
			sBuffer.append("&libCode=" + libCode);
			sBuffer.append("&deviceType="
					+ getResources().getString(R.string.device_type));

			return ApiClient.request(sBuffer.toString());
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			interactionEnabled = true;
			progressLayout.setVisibility(View.GONE);

			if (isCancelled()) {
				return;
			}

			// A null or failed reply shows the communication-error text. Code "Y" with data shows
			// the library, while "Y" without data changes nothing. Any other code shows the server
			// message, or the default error text when the message is empty.
			if (result != null && result.isSuccess()) {
				if (result.getResultCode() != null
						&& result.getResultCode().equals("Y")) {
					if (result.getData() != null) {
						contentLayout.setVisibility(View.VISIBLE);
						noDataLayout.setVisibility(View.GONE);

						LibraryInfo2 library = (LibraryInfo2) result.getData();

						showLibraryDetail(library);
					}
				} else {
					String errMsg = "오류입니다.";

					if (result.getMessage() != null
							&& result.getMessage().length() != 0) {
						errMsg = result.getMessage();
					}

					contentLayout.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.VISIBLE);
					noDataText.setText(errMsg);
				}
			} else {
				contentLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
				noDataText.setText(getResources().getString(
						R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
			interactionEnabled = false;
		}

	}

	/**
	 * While a finger is down or moving on the overlay view, the scroll view is told not to
	 * intercept. The gesture then stays with the view under the finger instead of scrolling the
	 * page, and lifting the finger releases it. Returning false on down and move leaves those
	 * events unconsumed by this listener.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				scrollView.requestDisallowInterceptTouchEvent(true);
				return false;

			case MotionEvent.ACTION_UP:
				scrollView.requestDisallowInterceptTouchEvent(false);
				return true;

			default:
				return true;
			}
		}
	};

	/**
	 * One listener serves the three mode buttons, the homepage, address and phone rows, and every
	 * library name cell, which fall to the default branch.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.btnNearLib:

				if (!interactionEnabled) {
					return;
				}

				// Acts only when near mode is not already selected. A blank or "N" location
				// preference asks the user first; otherwise near mode starts at once.
				if (nearLibButton.isSelected() == false) {
					String useLocation = LibUtils.getPrefString(LibPlusInfoActivity.this,
							getResources().getString(R.string.suwon_location_use));

					if (useLocation.trim().length() == 0
							|| useLocation.trim().equalsIgnoreCase("N")) {
						showLocationPermissionDialog();
					} else {
						selectNearMode();
					}
				}

				break;

			case R.id.btnFrequentLib:

				if (!interactionEnabled) {
					return;
				}

				// Frequent mode reloads only when it is not already selected, while the
				// direct-pick branch below reloads on every tap.
				if (frequentLibButton.isSelected() == false) {
					interactionEnabled = false;

					nearLibButton.setSelected(false);
					frequentLibButton.setSelected(true);
					directInputButton.setSelected(false);

					nearLibButton.setTextColor(Color.parseColor("#a2a2a2"));
					frequentLibButton.setTextColor(Color.parseColor("#000000"));
					directInputButton.setTextColor(Color.parseColor("#a2a2a2"));

					scrollView.smoothScrollTo(0, 0);

					libNamesLayout.setVisibility(View.VISIBLE);
					allLibsLayout.setVisibility(View.GONE);

					searchType = "0";
					new LibListLoadTask().execute();
				}

				break;

			case R.id.btnDriectInput:

				if (!interactionEnabled) {
					return;
				}

				interactionEnabled = false;

				nearLibButton.setSelected(false);
				frequentLibButton.setSelected(false);
				directInputButton.setSelected(true);

				nearLibButton.setTextColor(Color.parseColor("#a2a2a2"));
				frequentLibButton.setTextColor(Color.parseColor("#a2a2a2"));
				directInputButton.setTextColor(Color.parseColor("#000000"));

				scrollView.smoothScrollTo(0, 0);

				allLibsLayout.setVisibility(View.VISIBLE);
				// Re-entering direct mode reuses the existing grid, because buildAllLibraryRows
				// returns early while allLibsLayout has children.
				libNamesLayout.removeAllViews();
				libNamesLayout.setVisibility(View.GONE);

				searchType = "2";
				new LibListLoadTask().execute();

				break;

			case R.id.layoutHomepage:

				if (!interactionEnabled) {
					return;
				}

				// The tag is the homepage string set by showLibraryDetail, and it is null when the
				// library has none.
				if (view.getTag() == null) {
					return;
				}

				String url = (String) view.getTag();

				if (url != null && url.trim().length() != 0) {
					LinkNavigator navigation = new LinkNavigator(
							LibPlusInfoActivity.this);
					navigation.openHomePage(url);
				}

				break;

			// The address row only checks the interaction flag and does nothing else.
			case R.id.layoutAddress:

				if (!interactionEnabled) {
					return;
				}

				break;

			case R.id.layoutPhone:

				if (!interactionEnabled) {
					return;
				}

				if (view.getTag() == null) {
					return;
				}

				String phone = (String) view.getTag();

				if (phone != null && phone.trim().length() != 0) {
					LinkNavigator navigation = new LinkNavigator(
							LibPlusInfoActivity.this);
					navigation.callNumber(phone);
				}

				break;

			// Library name cells hold their library code in the tag. Blank grid cells have a null
			// tag and no listener, so they never reach here.
			default:

				if (view.getTag() == null) {
					return;
				}

				if (!interactionEnabled) {
					return;
				}

				String libCode = (String) view.getTag();

				if (libCode != null && libCode.trim().length() != 0) {

					// In direct mode the grid is hidden once a library is picked, and tapping the
					// direct-pick button shows it again. In the other modes the tab row stays, and
					// the tapped name turns orange after the names are reset to black.
					if (searchType.equals("2")) {
						allLibsLayout.setVisibility(View.GONE);
					}

					if (!searchType.equals("2")) {
						resetTabTextColors();
						((TextView) view).setTextColor(Color
								.parseColor("#f13900"));
					}

					new LibDetailLoadTask().execute(libCode);
				}

				break;
			}
		}
	};

	/**
	 * Fills each detail view from the library, using an empty string for any null field so old
	 * values never linger. The homepage and phone are also stored as row tags for the click
	 * handler. The map marker is drawn now, or deferred through pendingLibrary when the map is not
	 * ready yet.
	 */
	@SuppressWarnings("deprecation")
	private void showLibraryDetail(LibraryInfo2 library) {
		if (library == null) {
			return;
		}

		// GOOGLE MAP 위치정보 업데이트
		if (this.googleMap != null) {
			updateMapMarker(library);
		} else {
			this.pendingLibrary = library;
		}

		// 도서관이름
		if (library.getLibName() != null) {
			libNameText.setText(library.getLibName());
		} else {
			libNameText.setText("");
		}

		// 홈페이지
		if (library.getHomepage() != null) {
			// Fields are passed through Html.fromHtml, so markup in the server text is rendered
			// rather than shown as tags.
			homepageText.setText(Html.fromHtml(library.getHomepage()));
			homepageLayout.setTag(library.getHomepage());
		} else {
			homepageText.setText("");
			homepageLayout.setTag(null);
		}

		// 도서관주소
		if (library.getAddress() != null) {
			addressText.setText(Html.fromHtml(library.getAddress()));
		} else {
			addressText.setText("");
		}

		// 도서관 전화번호
		if (library.getPhone() != null) {
			phoneText.setText(Html.fromHtml(library.getPhone()));
			phoneLayout.setTag(library.getPhone());
		} else {
			phoneText.setText("");
			phoneLayout.setTag(null);
		}

		// 자리정보
		if (library.getSeatInfo() != null) {
			String encodedHtml = null;

			// URLEncoder writes spaces as '+', which loadData's percent-decoding would leave as
			// '+', so each '+' is turned back into a space before loading.
			if (Build.VERSION.SDK_INT <= 14) { // Android SDK
												// 4.0 이하는
												// URLEncoder
												// 적용
				try {
					encodedHtml = URLEncoder.encode(library.getSeatInfo(),
							"UTF-8").replaceAll("\\+", " ");
					seatInfoWebView.loadData(encodedHtml, "text/html",
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					System.out.println("예외 발생");
				}
			} else { // 그 이후 버전은
						// charset=UTF-8 적용
				seatInfoWebView.loadData(library.getSeatInfo(),
						"text/html; charset=UTF-8", null);
			}
		} else {
			// A library without seat data loads an empty page, so the previous library's seat
			// table is cleared.
			seatInfoWebView.loadData("", "text/html", "UTF-8");
		}

		// 휴관일 정보
		if (library.getHoliday() != null) {
			holidayText.setText(Html.fromHtml(library.getHoliday()));
		} else {
			holidayText.setText("");
		}

		// 휴관일 상세정보
		if (library.getHolidayDetail() != null) {
			detailHolidayText.setText(Html.fromHtml(library.getHolidayDetail()));
		} else {
			detailHolidayText.setText("");
		}

		// 이용시간
		if (library.getUseTime() != null) {
			useTimeText.setText(Html.fromHtml(library.getUseTime()));
		} else {
			useTimeText.setText("");
		}
	}

	/**
	 * Expects the tab row built by buildFrequentTabs: one wrapper whose first child holds the
	 * names at indices 0, 2 and 4. With fewer than five children it changes nothing; otherwise
	 * those three names are set to black.
	 */
	private void resetTabTextColors() {
		if (libNamesLayout.getChildCount() > 0) {
			LinearLayout tmpLayout = (LinearLayout) libNamesLayout.getChildAt(0);
			LinearLayout lineLayout = (LinearLayout) tmpLayout.getChildAt(0);

			if (lineLayout.getChildCount() < 5) {
				return;
			}

			TextView tabText = null;

			for (int idx = 0; idx < 3; idx++) {
				tabText = (TextView) lineLayout.getChildAt(idx * 2);

				if (tabText != null) {
					tabText.setTextColor(Color.BLACK);
				}
			}
		}
	}

	/**
	 * Replaces the tab row with one inflated cell and puts the first three libraries' names into
	 * its cells 0, 2 and 4. It highlights the first name and then loads that library's details.
	 * With 5 libraries, names 0 to 2 are set; with 1, only cell 0 is set and the others keep the
	 * layout's defaults.
	 */
	@SuppressWarnings("deprecation")
	private void buildFrequentTabs() {
		libNamesLayout.removeAllViews();

		LinearLayout libNamesParentLayout = (LinearLayout) inflater.inflate(
				R.layout.lib_plus_fragment_info_cell, null);

		// This local variable shadows the field of the same name, so the field is reached as
		// this.libNamesLayout below.
		LinearLayout libNamesLayout = (LinearLayout) libNamesParentLayout
				.getChildAt(0);

		TextView libName = null;

		for (int idx = 0; idx < libraries.size(); idx++) {
			libName = (TextView) libNamesLayout
					.getChildAt(idx * 2);
			libName.setText(libraries.get(idx).getLibName());

			libName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					48);
			libName.setTag(libraries.get(idx).getLibCode());
			libName.setOnClickListener(clickListener);

			if (idx == 0) {
				libName.setTextColor(Color.parseColor("#f13900"));
			}

			// Breaking after index 2 caps the tabs at three names, matching the three cells in one
			// inflated row.
			if (idx == 2) {
				break;
			}
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) this
						.getResources().getDimension(R.dimen.activty_title_tab_height));

		this.libNamesLayout.addView(libNamesParentLayout, params);

		// Starts the detail load for the first library, which in near mode is the nearest. That
		// task's onPreExecute locks input again.
		if (this.libraries.size() > 0) {
			new LibDetailLoadTask().execute(libraries.get(0).getLibCode());
		}
	}

	/**
	 * Builds the direct-pick grid of rows with three cells each, only once while allLibsLayout is
	 * empty. With 7 libraries it makes ceil(7/3.0) = 3 rows. The last row puts library 6 in cell 0
	 * and blanks cells 1 and 2, with no tag and no listener.
	 */
	private void buildAllLibraryRows() {

		if (allLibsLayout.getChildCount() != 0) {
			return;
		}

		// Dividing by 3.0 keeps the fraction, so a partial last row is rounded up instead of being
		// dropped.
		int rowCount = (int) Math.ceil((libraries.size() / 3.0));

		for (int idx = 0; idx < rowCount; idx++) {
			LinearLayout libNamesParentLayout = (LinearLayout) inflater.inflate(
					R.layout.lib_plus_fragment_info_cell, null);

			LinearLayout libNamesLayout = (LinearLayout) libNamesParentLayout
					.getChildAt(0);

			TextView libName = null;

			for (int idx2 = 0; idx2 < 3; idx2++) {
				libName = (TextView) libNamesLayout
						.getChildAt(idx2 * 2);

				if ((idx * 3) + idx2 < libraries.size()) {
					libName.setText(libraries.get((idx * 3) + idx2).getLibName());
					libName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
					libName.setTag(libraries.get((idx * 3) + idx2)
							.getLibCode());
					libName.setOnClickListener(clickListener);
				} else {
					libName.setText("");
					libName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
					libName.setTag(null);
					libName.setOnClickListener(null);
				}
			}

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) this
							.getResources().getDimension(
									R.dimen.activty_title_tab_height));

			allLibsLayout.addView(libNamesParentLayout, params);
		}
	}

	/**
	 * Clears every marker and adds one only when latitude, longitude, address and name are all
	 * present; unparsable coordinates put the marker at 0,0. The camera then moves to the parsed
	 * position at zoom 16. Missing or bad coordinates throw inside the second try, and the camera
	 * stays where it was.
	 */
	@SuppressWarnings("deprecation")
	private void updateMapMarker(LibraryInfo2 library) {
		if (this.googleMap == null) {
			return;
		}

		this.googleMap.clear();

		if (library.getLatitude() != null && library.getLongitude() != null && library.getAddress() != null
				&& library.getLibName() != null) {
			try {
				this.googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
						.position(
								new LatLng(Double.parseDouble(library
										.getLatitude()), Double.parseDouble(library
										.getLongitude()))).title(library.getLibName())
						.snippet(library.getAddress()).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.now_position)));
			} catch (NumberFormatException e) {
				System.out.println("예외 발생");
				this.googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
						.position(new LatLng(0.0, 0.0)).title(library.getLibName())
						.snippet(library.getAddress()).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.now_position)));
			}
		}

		try {
			this.googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory
					.newLatLngZoom(new LatLng(Double.parseDouble(library.getLatitude()),
							Double.parseDouble(library.getLongitude())), 16));
		} catch (NumberFormatException | NullPointerException e) {
			System.out.println("예외 발생");
		}
	}

	/**
	 * Returns the whole window from getInfoWindow. Under the Maps API, getInfoContents is
	 * consulted only when getInfoWindow returns null, which it never does here.
	 */
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
		private final View infoContentsView;

		/**
		 * One content view is inflated here and refilled on every call to fillInfoContents, so it always shows
		 * the last marker passed in.
		 */
		MarkerInfoAdapter() {
			infoContentsView = getLayoutInflater().inflate(
					R.layout.lib_map_lib_info_contents, null);
		}

		@Override
		public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {

			fillInfoContents(marker, infoContentsView);

			return infoContentsView;
		}

		private void fillInfoContents(com.google.android.gms.maps.model.Marker marker, View view) {
			String title = null;
			String snippet = null;
			TextView titleTextView = null;
			TextView snippetTextView = null;

			// Set the badge

			ImageView badge = (ImageView) view.findViewById(R.id.badge);
			badge.setImageResource(R.drawable.icon_adress);

			// Set the title and snippet strings
			title = marker.getTitle();
			titleTextView = ((TextView) view.findViewById(R.id.title));

			if (title != null) {
				SpannableString titleText = new SpannableString(title);

				// The title is coloured magenta and the snippet black over their full length.
				titleText.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, titleText
						.length(), 0);

				titleTextView.setText(titleText);
			} else {
				titleTextView.setText("");
			}

			snippet = marker.getSnippet();
			snippetTextView = ((TextView) view.findViewById(R.id.snippet));

			if (snippet != null) {
				SpannableString snippetText = new SpannableString(snippet);

				snippetText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, snippetText
						.length(), 0);

				snippetTextView.setText(snippetText);
			} else {
				snippetTextView.setText("");
			}
		}

		@Override
		public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
			return null;
		}
	}

	/**
	 * Copies the delivered Location into currentLocation, which ends LocationLoadTask's wait at
	 * its next check.
	 */
	public LocationHelper.LocationCallback locationListener2 = new LocationHelper.LocationCallback() {

		@Override
		public void onLocationResult(Location location) {
			currentLocation = new Location(location);
		}
	};

	/**
	 * Forces the font scale to 1 and sets scaledDensity equal to density, so sp text sizes ignore
	 * the system font-size setting. With density 3.0, scaledDensity becomes 3.0. It runs from
	 * attachBaseContext, before any view is created.
	 */
	private Context resetFontScale(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		configuration.fontScale = (float) 1;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		context.getResources().updateConfiguration(configuration, metrics);

		return context;
	}

	/**
	 * The dialog cannot be dismissed by back or by tapping outside, so one of its two buttons must
	 * be pressed. Approving stores "Y" and enters near mode. Refusing stores "N" and keeps the
	 * current mode, so the next tap on the near button asks again.
	 */
	private void showLocationPermissionDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);

		alertDialogBuilder.setTitle("알림");
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.msg_use_location));
		alertDialogBuilder.setPositiveButton("승인",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();

						LibUtils.putStringPref(LibPlusInfoActivity.this,
								getResources().getString(
										R.string.suwon_location_use),
								"Y");

						selectNearMode();
					}
				});

		alertDialogBuilder.setNegativeButton("허용안함",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();

						LibUtils.putStringPref(LibPlusInfoActivity.this,
								getResources().getString(
										R.string.suwon_location_use),
								"N");
					}
				});

		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * Switches the buttons and layouts to near mode and loads the list. The location wait and
	 * sorting follow from LibListLoadTask's onPostExecute.
	 */
	private void selectNearMode() {
		interactionEnabled = false;

		nearLibButton.setSelected(true);
		frequentLibButton.setSelected(false);
		directInputButton.setSelected(false);

		nearLibButton.setTextColor(Color.parseColor("#000000"));
		frequentLibButton.setTextColor(Color.parseColor("#a2a2a2"));
		directInputButton.setTextColor(Color.parseColor("#a2a2a2"));

		scrollView.smoothScrollTo(0, 0);

		libNamesLayout.setVisibility(View.VISIBLE);
		allLibsLayout.setVisibility(View.GONE);

		searchType = "1";
		new LibListLoadTask().execute();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(resetFontScale(newBase));
	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The map can arrive before or after a library's details, and pendingLibrary covers the
		// case where the details came first.
		this.googleMap = map;

		if (this.googleMap != null) {
			this.googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());
			this.googleMap.setOnMarkerClickListener(this);
			this.googleMap.setOnInfoWindowClickListener(this);

			// The own-location layer needs fine or coarse location permission; a pending library
			// is drawn either way.
			if (androidx.core.content.ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| androidx.core.content.ContextCompat
							.checkSelfPermission(
									this,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				this.googleMap.setMyLocationEnabled(true);
			}

			if (this.pendingLibrary != null) {
				updateMapMarker(this.pendingLibrary);
			}
		}

	}

	@Override
	public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
		marker.hideInfoWindow();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	/**
	 * Bounces the marker down from 100 screen pixels above it, with the start point turned back
	 * into a LatLng through the projection. Each frame mixes start and end by a BounceInterpolator
	 * value over 1500 ms, reposting every 16 ms until t reaches 1. At 750 ms the interpolator
	 * input is 0.5.
	 */
	@Override
	public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {

		final LatLng position = marker.getPosition();
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final com.google.android.gms.maps.Projection projection = this.googleMap.getProjection();
		final Point startPoint = projection.toScreenLocation(position);
		startPoint.offset(0, -100);
		final LatLng startLatLng = projection.fromScreenLocation(startPoint);
		final Interpolator interpolator = new BounceInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed / 1500);
				double lng = t * position.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * position.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));

				if (t < 1.0) {
					handler.postDelayed(this, 16); // 16ms = 60fps
				}
			}
		});

		// Returning false keeps the Maps default of centring the camera and opening the info
		// window.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so its views already exist when the inherited
		// onCreate runs.
		setContentView(R.layout.activity_lib_plus_info);

		super.onCreate(savedInstanceState);

		// MY도서관 버튼 숨김
		findViewById(R.id.btnMyLibrary).setVisibility(View.INVISIBLE);

		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		libDao = new LibraryDbHelper(LibPlusInfoActivity.this);

		noDataLayout = (LinearLayout) findViewById(R.id.layoutNoData);
		progressLayout = (LinearLayout) findViewById(R.id.layoutProgress);

		noDataText = (TextView) findViewById(R.id.textNoData);

		scrollView = (ScrollView) findViewById(R.id.scrollInfo);

		nearLibButton = (Button) findViewById(R.id.btnNearLib);
		frequentLibButton = (Button) findViewById(R.id.btnFrequentLib);
		directInputButton = (Button) findViewById(R.id.btnDriectInput);

		allLibsLayout = (LinearLayout) findViewById(R.id.layoutAllLibs);
		libNamesLayout = (LinearLayout) findViewById(R.id.layoutLibNames);
		contentLayout = (LinearLayout) findViewById(R.id.layoutContent);

		homepageLayout = (LinearLayout) findViewById(R.id.layoutHomepage);
		addressLayout = (LinearLayout) findViewById(R.id.layoutAddress);
		phoneLayout = (LinearLayout) findViewById(R.id.layoutPhone);

		libNameText = (TextView) findViewById(R.id.textLibName);
		homepageText = (TextView) findViewById(R.id.textHomepageUrl);
		addressText = (TextView) findViewById(R.id.textAddress);
		phoneText = (TextView) findViewById(R.id.textPhone);
		seatInfoWebView = (WebView) findViewById(R.id.webviewSeatInfo);
		holidayText = (TextView) findViewById(R.id.textHoliday);
		detailHolidayText = (TextView) findViewById(R.id.textDetailHoliday);
		useTimeText = (TextView) findViewById(R.id.textUseTime);
		// The overlay gets touchListener so drags on it are not taken over by the scroll view.
		findViewById(R.id.transparent_image).setOnTouchListener(touchListener);

		homepageLayout.setOnClickListener(clickListener);
		addressLayout.setOnClickListener(clickListener);
		phoneLayout.setOnClickListener(clickListener);

		// Direct pick starts selected, matching the initial searchType "2", so the first list load
		// at the end builds the grid.
		this.directInputButton.setSelected(true);

		nearLibButton.setOnClickListener(clickListener);
		frequentLibButton.setOnClickListener(clickListener);
		directInputButton.setOnClickListener(clickListener);

		allLibsLayout.setVisibility(View.VISIBLE);

		this.libNamesLayout.removeAllViews();
		this.libNamesLayout.setVisibility(View.GONE);

		// The map fragment is added in code, and getMapAsync later calls onMapReady, possibly
		// after details have already loaded.
		this.mapFragment = SupportMapFragment.newInstance();
		getSupportFragmentManager().beginTransaction().add(R.id.map, this.mapFragment).commit();
		this.mapFragment.getMapAsync(this);
		// Create the LocationRequest object
		this.locationRequest = LocationRequest.create();

		// Use high accuracy
		this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the update interval to 5 seconds
		this.locationRequest.setInterval(this.timeoutMillis);
		// Set the fastest update interval to 1 second
		this.locationRequest.setFastestInterval(this.timeoutMillis / 5);

		// Its connection callbacks and onLocationChanged are empty. The fix used for near mode
		// comes through LocationHelper instead.
		this.apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		this.apiClient.connect();

		// Sets the WebView's default text encoding to UTF-8 for seat pages loaded without an
		// explicit charset.
		this.seatInfoWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		new LibListLoadTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.apiClient != null) {
			this.apiClient.disconnect();
		}

		// The helper exists only if LocationLoadTask has run at least once.
		if (this.locationHelper != null) {
			this.locationHelper.stopLocationUpdates();
		}

		this.showMyLibLayout();
		this.updateTitleBar();
		this.arrangeLayouts("init");
		this.makeContentAccessible();
	}

	@Override
	public void onConnected(Bundle connectionHint) {

	}
}
