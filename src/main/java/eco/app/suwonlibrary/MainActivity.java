/*
 * Runs the library app's startup checks and routes the user to the first real screen. onCreate
 * first blocks on SignatureCheckThread's server reply and refuses rooted devices, then explains
 * and requests permissions before calling checkVersionAndLogin. That task compares the installed
 * version with a server array, then either auto-logs in through LoginTask or clears stored users,
 * and both paths end in LibraryInfoTask. After the library data is loaded, the chain goes through
 * location consent, VersionCheckTask, an optional NoticeTask and NoticeActivity round trip,
 * checkAppVersion, and finally startNextActivity. The fields libDb, latestVersion and oneUserYn
 * carry state between these asynchronous steps.
 */
package eco.app.suwonlibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.base.BaseActivity;
import app.main.ApiClient;
import app.model.BookInfo2;
import app.model.LibraryInfo2;
import app.library.parse.LibraryResponseParser;
import app.userdb.LibraryDbHelper;

import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.setting.SettingsLoginActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import crypto.CryptoHelper;

import app.security.RootCheck;

import constants.PermissionRequester;
import constants.PermissionListener;

import helper.LibUtils;

import app.exception.ApiException;

import api.ApiResponse;

import androidx.core.content.ContextCompat;

public class MainActivity extends BaseActivity {

	/**
	 * Created in onCreate only after the signature and root checks pass. Every task and dialog
	 * callback that clears users or reads libraries depends on it, and none of them starts before
	 * that point.
	 */
	private LibraryDbHelper libDb = null;
	/**
	 * Filled by LibraryInfoTask from the response's second data and read later by checkAppVersion.
	 * When it stays null, the update comparison is skipped and startup goes straight to the next
	 * screen.
	 */
	private String latestVersion = null;
	/**
	 * Taken from the login response in LoginTask. A value of "Y" makes startNextActivity open
	 * SettingsLoginActivity instead of LibMainActivity.
	 */
	private String oneUserYn = null;


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Request code 9 is the one NoticeTask uses to start NoticeActivity. Its result ends the
	 * notice step and resumes startup with the version check. Any other request code goes to the
	 * base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9) {
			Bundle extras = data.getExtras();
			// The "check" extra becomes the hideNotice preference. VersionCheckTask reads that
			// preference on later launches to decide whether to show the same notice again. If the
			// extra is absent, the stored value is left unchanged.
			if (extras.containsKey("check")) {
				if (extras.getBoolean("check") == true)
					LibUtils.putStringPref(getApplicationContext(), "hideNotice", "Y");
				else
					LibUtils.putStringPref(getApplicationContext(), "hideNotice", "N");
			}

			checkAppVersion();

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * The order matters: the server signature message, then the root check, then the database,
	 * then permissions. Any blocking result returns early, so no later step runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The join inside checkServerMessage holds the UI thread until the server answers. A true
		// result means a stop dialog is already showing and will finish the activity.
		if (checkServerMessage()) return;

		if (RootCheck.isRootedDevice() == true) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("알림");
			adb.setMessage("루팅 기기는 이용할수 없습니다.");
			adb.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			adb.setCancelable(false);
			adb.create().show();

			return;
		}

		// Constructed only here, after both blocking checks, so a stopped launch never opens the
		// database helper.
		libDb = new LibraryDbHelper(getBaseContext());

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any shown notification with id 18160 when the app is opened.
		notificationManager.cancel(18160);

		// Only READ_PHONE_STATE decides whether the explanation dialog and the permission request
		// appear. If it is already granted, the optional permissions are not requested from this
		// screen.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

			StringBuilder sb = new StringBuilder();
			sb.append("수원시 도서관 앱에서는 다음과 같은 권한을 사용합니다.");
			sb.append("\n\n");
			sb.append("UUID(필수)\n이용자에게 푸시서비스를 제공하기 위해 사용됩니다.");
			sb.append("\n\n");
			sb.append("전화 걸기 및 관리(필수)\n기기의 고유ID를 사용하기 위한 권한입니다.");
			sb.append("\n\n");
			sb.append("위치 정보(선택)\n도서관 정보의 지도에서 내 위치를 표시하기 위해 사용됩니다.");
			sb.append("\n\n");
			sb.append("사진 및 동영상(선택)\n첨부파일을 다운로드하기 위해 사용됩니다.");
			sb.append("\n\n\n\n");
			sb.append("[선택 접근 권한]을 허용하지 않더라도 서비스의 이용은 가능하나, 해당 접근 권한이 필요한 기능은 허용 전까지 사용하실 수 없습니다.");

			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setTitle("권한 사용 알림");
			builder.setMessage(sb.toString());
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Requests four permissions at once. The phone-state permission is the
							// only one whose denial stops startup.
							PermissionRequester.with(MainActivity.this).setListener(new PermissionListener() {

								@Override
								public void onGranted() {

									checkVersionAndLogin();
								}

								@Override
								public void onDenied(List<String> deniedPermissions) {
									// Scans the denied list case-insensitively for
									// READ_PHONE_STATE. A denied location or nearby-Wi-Fi
									// permission still lets startup continue.
									boolean phoneStateDenied = false;
									for (int i = 0; i < deniedPermissions.size(); i++) {
										if (deniedPermissions.get(i).equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
											phoneStateDenied = true;
											break;
										}
									}

									if (phoneStateDenied) {
										// The required permission was refused, so this shows an
										// alert through LibUtils.showAlertAndFinish instead of
										// continuing the chain.
										LibUtils.showAlertAndFinish(MainActivity.this, "알림", "전화걸기 및 계정 권한은 필수 권한입니다. 해당 권한을 허용 해 주셔야 앱 이용이 가능합니다.", "확인");
									} else {
										checkVersionAndLogin();
									}
								}
							}).setPermissions(
									Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.READ_PHONE_STATE,
									Manifest.permission.NEARBY_WIFI_DEVICES
							).start();
						}
					}
			).setCancelable(false);

			builder.create().show();
		}
		else {
			checkVersionAndLogin();
		}
	}


	/**
	 * Compares the installed version against an int array fetched in the background and offers the
	 * market page when the server array is higher. Every outcome continues startup: LoginTask when
	 * the auto-login preference is "Y", otherwise clearUsers followed by LibraryInfoTask.
	 */
	private void checkVersionAndLogin() {

		// Shown in onPreExecute and dismissed in onPostExecute. Cancelling it by back press
		// cancels the task, and the cancel listener then continues the chain itself.
		ProgressDialog progressDialog = new ProgressDialog(this);

		// Read once before the task runs. The dialog's decline button and the progress cancel
		// listener use this captured value, while the no-update branch reads the preference again.
		String autoLoginYn = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.auto_login));

		AsyncTask<String, Integer, int[]> asyncTask = new AsyncTask<String, Integer, int[]>() {

			@Override
			protected int[] doInBackground(String... params) {

				int[] ret = null;
				try {
					// Both exception types are swallowed and leave ret null. A null result makes
					// updateAvailable false, so a failed fetch never blocks startup.
					ret = LibUtils.fetchServiceCounts();
				}
				catch (IOException e) {

				}
				catch (ApiException e) {

				}
				return ret;
			}

			@Override
			protected void onPostExecute(int[] result) {
				super.onPostExecute(result);

				if (progressDialog != null && progressDialog.isShowing() && isCancelled() == false) {
					progressDialog.dismiss();
				}

				String curVersion = null;
				int[] ver = null;

				try {
					PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
					curVersion = packageInfo.versionName;

					// Splits versionName on dots into integers, for example "2.1.5" gives {2, 1,
					// 5}.
					String arr[] = curVersion.split("\\.");

					ver = new int[arr.length];

					for (int i = 0; i < arr.length; i++) {
						ver[i] = Integer.valueOf(arr[i]);
					}
				}
				catch (NameNotFoundException e) {

					// If the package info cannot be read, the installed version counts as 0.0.0,
					// so any positive server part triggers the update prompt.
					ver = new int[3];
					ver[0] = 0;
					ver[1] = 0;
					ver[2] = 0;
				}

				// A major/minor/patch comparison. With installed {2, 1, 5} and result {2, 2, 0},
				// the majors tie and minor 1 < 2, so the prompt is shown. It reads indexes 0 to 2
				// of both arrays.
				boolean updateAvailable = (result != null) && ((ver[0] < result[0]) || (ver[0] == result[0] && ver[1] < result[1]) || (ver[0] == result[0] && ver[1] == result[1] && ver[2] < result[2])) ? true : false;

				if (updateAvailable) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);

					builder.setTitle("업데이트 알림");
					builder.setMessage("최신버젼의 앱이 존재합니다.\n마켓으로 이동하시겠습니까?");

					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Opens the app's own store listing and finishes this
									// activity, so startup does not continue after choosing to
									// update.
									String url = "market://details?id=" + getApplicationContext().getPackageName();

									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));

									startActivity(intent);

									dialog.dismiss();

									finish();
								}
							}
					);

					builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Declining the update continues exactly as if no update were
									// available.
									if (autoLoginYn != null && autoLoginYn.equals("Y"))
										new LoginTask().execute();
									else {
										libDb.clearUsers();

										new LibraryInfoTask().execute();
									}
									dialog.dismiss();
								}
							}
					);

					builder.setCancelable(false);
					builder.create().show();
				}
				else {
					// The same branching as the decline button, using a fresh read of the
					// auto-login preference.
					String lgiYn = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.auto_login));
					if (lgiYn != null && lgiYn.equals("Y"))
						new LoginTask().execute();
					else {
						libDb.clearUsers();

						new LibraryInfoTask().execute();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("버젼 체크 중입니다.");
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// cancel(true) stops onPostExecute from running. The listener therefore
						// starts the next step itself, skipping the version comparison.
						cancel(true);

						if (autoLoginYn != null && autoLoginYn.equals("Y"))
							new LoginTask().execute();
						else {
							libDb.clearUsers();

							new LibraryInfoTask().execute();
						}
					}
				});
				progressDialog.show();
			}
		};

		asyncTask.execute();
	}


	/**
	 * Resets the configuration's font scale to 1.0 and makes scaledDensity equal to density, so sp
	 * sizes render like dp whatever the system font size setting is. It changes and returns the
	 * given context's resources rather than creating a new context.
	 */
	private Context applyFontScale(Context context) {
		Configuration configuration = context.getResources().getConfiguration();

		configuration.fontScale = (float) 1.0;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		metrics.scaledDensity = configuration.fontScale * metrics.density;

		context.getResources().updateConfiguration(configuration, metrics);

		return context;
	}


	/**
	 * The fixed font scale is applied before super.attachBaseContext, so the activity's resources
	 * already use it when the layout is inflated.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		Context context = applyFontScale(newBase);

		super.attachBaseContext(context);
	}


	/**
	 * Runs after the notice screen returns. It compares the installed versionName with
	 * latestVersion from LibraryInfoTask and shows showUpdateDialog when the server version is
	 * higher; otherwise it calls startNextActivity.
	 */
	private void checkAppVersion() {
		String curVersion = null;

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVersion = packageInfo.versionName;
		}
		catch (NameNotFoundException e) {
			System.out.println("예외 발생");
			curVersion = "";
		}

		// With no server version recorded, the update check is skipped.
		if (curVersion != null && latestVersion != null) {
			int[] current = parseVersion(curVersion);
			int[] latest = parseVersion(latestVersion);

			boolean newer = false;
			// The first part that differs decides the result. For 1.4.2 against 1.5.0, index 0
			// ties and at index 1 4 < 5, so newer is true. For 2.0.0 against 1.9.9, index 0
			// differs with the installed part higher, so the loop stops and newer stays false.
			for (int i = 0; i < 3; i++) {
				if (current[i] < latest[i]) {
					newer = true;
					break;
				}
				else if (current[i] != latest[i]) {
					break;
				}
			}

			if (newer)
				showUpdateDialog();
			else
				startNextActivity();
		}
		else {
			startNextActivity();
		}
	}


	/**
	 * Splits at the first two dots into major, minor and the remainder, and treats blank parts as
	 * 0. For example "1..3" gives {1, 0, 3}. The input is expected to hold at least two dots, and
	 * everything after the second dot must parse as one integer.
	 */
	private int[] parseVersion(String version) {
		int[] arr = new int[3];
		int idx = version.indexOf(".");
		int idx2 = version.indexOf(".", idx + 1);

		String first = version.substring(0, idx);
		String second = version.substring(idx + 1, idx2);
		String third = version.substring(idx2 + 1);

		if (first == null || first.trim().length() == 0)
			arr[0] = 0;
		else
			arr[0] = Integer.parseInt(first);
		if (second == null || second.trim().length() == 0)
			arr[1] = 0;
		else
			arr[1] = Integer.parseInt(second);
		if (third == null || third.trim().length() == 0)
			arr[2] = 0;
		else
			arr[2] = Integer.parseInt(third);

		return arr;
	}


	/**
	 * Opens SettingsLoginActivity with menuNum 4 when the login reported oneUserYn "Y", otherwise
	 * LibMainActivity with menuNum 0. It then finishes this activity so Back does not return to
	 * the startup screen.
	 */
	private void startNextActivity() {
		Intent intent = null;
		int menuNum = 0;

		if (TextUtils.isEmpty(oneUserYn) == false && oneUserYn.equals("Y")) {
			intent = new Intent(this, SettingsLoginActivity.class);
			menuNum = 4;
		}
		else {
			intent = new Intent(this, LibMainActivity.class);
			menuNum = 0;
		}

		intent.putExtra("menuNum", menuNum);

		startActivity(intent);

		finish();
	}


	private void showUpdateDialog() {
		// Final because the click listener captures it. It points at this package's store listing.
		final String url = "market://details?id=" + getPackageName();

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

		builder.setTitle("알림");
		builder.setMessage("최신 업데이트 버전이 존재합니다. 업데이트 받으시겠습니까?");

		builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));

						startActivity(intent);

						finish();
					}
				}
		);

		// Declining the update goes on to the next screen.
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startNextActivity();
					}
				}
		);

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}


	/**
	 * Shown when the database holds no libraries after LibraryInfoTask. Confirming still continues
	 * to the location-consent step, so an empty library list never stops startup.
	 */
	private void showNoLibraryDialog() {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

		builder.setTitle("알림");
		builder.setMessage(getResources().getString(R.string.msg_no_lib));

		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						checkLocationConsent();
					}
				}
		);

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}


	/**
	 * Asks for location consent only while the preference is empty. Once either answer is stored,
	 * later launches go straight to VersionCheckTask.
	 */
	private void checkLocationConsent() {
		String locationUse = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.suwon_location_use));

		if (locationUse == null || locationUse.trim().length() == 0) {
			showLocationDialog();
		}
		else {
			new VersionCheckTask().execute();
		}
	}


	/**
	 * Both buttons store their answer, "Y" or "N", and continue with VersionCheckTask. If the
	 * window token is no longer valid, the exception is swallowed and neither the dialog nor the
	 * next task starts.
	 */
	private void showLocationDialog() {
		try {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

			builder.setTitle("알림");
			builder.setMessage(getResources().getString(R.string.msg_use_location));

			builder.setPositiveButton("승인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.suwon_location_use), "Y");
							new VersionCheckTask().execute();
						}
					}
			);

			builder.setNegativeButton("허용안함", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.suwon_location_use), "N");
							new VersionCheckTask().execute();
						}
					}
			);

			builder.setCancelable(false);
			builder.create();
			builder.show();
		}
		catch (WindowManager.BadTokenException e) {
			System.out.println("예외 발생");
		}
	}


	/**
	 * Starts SignatureCheckThread and joins it on the calling thread, so onCreate waits for the
	 * network reply. Only a message containing the marker text "재배포한" stops the app. Error texts,
	 * including the default used when the join is interrupted, let startup continue.
	 */
	private boolean checkServerMessage() {
		boolean rc = false;
		SignatureCheckThread th = new SignatureCheckThread();
		th.start();

		String message = "오류입니다.";
		try {
			th.join();
			message = th.getMessage();
		}
		catch (InterruptedException e) {
		}

		if (message.contains("재배포한") == true) {

			// 앱 중지
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage(message);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			rc = true;
		}

		return rc;
	}


	/**
	 * Initialises the menu table if empty and requests the notice service. On success it opens
	 * NoticeActivity with request code 9, and startup resumes in onActivityResult.
	 */
	private class NoticeTask extends AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {

			libDb.initMenuIfEmpty();

			StringBuffer buffer = new StringBuffer();

			buffer.append(getResources().getString(R.string.url_suwon_web));
			buffer.append("serviceName=MB_09_02_01_SERVICE");

			return ApiClient.request(buffer.toString());
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			// On a failed request startup goes on to the next screen. The response data is
			// passed on as the URL NoticeActivity loads.
			if (response == null || response.isSuccess() == false) {
				startNextActivity();
				return;
			}

			Intent intent = new Intent(MainActivity.this, NoticeActivity.class);
			intent.putExtra("url", (String) response.getData());
			startActivityForResult(intent, 9);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}


	/**
	 * Fetches notice metadata from a fixed URL. The response carries the notice version as data, a
	 * Y/N flag as second data, the start time as third data, and the end date. These decide
	 * whether NoticeTask runs before startNextActivity.
	 */
	private class VersionCheckTask extends AsyncTask<String, Integer, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(String... params) {
			return LibraryResponseParser.parseNotice("https://mobile.suwonlib.go.kr:8443/SuwonWebService/notice/html/suwon_versionInfo.jsp");
		}

		@Override
		protected void onPostExecute(ApiResponse response) {

			if (response == null || response.isSuccess() == false) {
				startNextActivity();
				return;
			}

			String serverVersion = (String) response.getData();
			String isNotice = (String) response.getSecondData();
			String startTime = (String) response.getThirdData();
			String endTime = response.getEndDate();

			try {
				// If either bound is missing, no notice is shown.
				if (startTime != null && endTime != null) {
					// Both bounds must match this pattern. A ParseException falls to the catch
					// block and goes to the next screen.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date start = format.parse(startTime);
					Date end = format.parse(endTime);

					Date now = new Date(System.currentTimeMillis());

					// A missing flag counts as "N", which makes both notice conditions below
					// false.
					if (isNotice == null)
						isNotice = "N";
					String clientVersion = LibUtils.getPrefString(getApplicationContext(), "noticeVersion");

					// A notice counts as new when the flag is "Y", no version is stored or the
					// server version is numerically higher, and now lies strictly inside the
					// start–end window. For example, stored "3" and server "4" inside the window
					// shows the notice.
					if (isNotice.equalsIgnoreCase("Y")
						&& (clientVersion == null
						|| clientVersion.trim().equals("")
						|| (serverVersion != null
						&& Integer.valueOf(serverVersion).intValue() > Integer.valueOf(clientVersion).intValue()))
						&& now.getTime() > start.getTime()
						&& now.getTime() < end.getTime()) {

						// Storing the server version stops the same notice from counting as new
						// next time. Resetting hideNotice to "N" cancels any earlier choice to
						// hide, since that choice applied to the previous notice.
						LibUtils.putStringPref(getApplicationContext(), "noticeVersion", serverVersion);
						LibUtils.putStringPref(getApplicationContext(), "hideNotice", "N");

						new NoticeTask().execute();
						return;
					}

					// For an already-seen notice, it is shown again while the window is open
					// unless the user chose to hide it. An empty preference counts as not hidden,
					// but a missing (null) preference does not show it.
					String hideNotice = LibUtils.getPrefString(getApplicationContext(), "hideNotice");

					if (isNotice.equalsIgnoreCase("Y")
						&& (hideNotice != null && (hideNotice.equalsIgnoreCase("N") || hideNotice.equalsIgnoreCase("")))
						&& now.getTime() > start.getTime()
						&& now.getTime() < end.getTime()) {

						new NoticeTask().execute();
						return;
					}
				}

				startNextActivity();
			}
			catch (ParseException e) {
				startNextActivity();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}


	/**
	 * Loads the library list from the server into the database, sets the favourite library when
	 * needed and records latestVersion. The next step is chosen from the database contents, not
	 * from the returned flag.
	 */
	private class LibraryInfoTask extends AsyncTask<String, Integer, Boolean> {

		private ProgressDialog progressDialog = null;

		@Override
		protected Boolean doInBackground(String... params) {
			// Set to true whenever the response has data, even an empty list. onPostExecute
			// ignores it and reads the database instead.
			boolean hasLibraryData = false;

			libDb.initMenuIfEmpty();

			// 도서관 정보 생성
			StringBuffer buffer = new StringBuffer();

			buffer.append(getResources().getString(R.string.url_suwon_web));
			buffer.append("&serviceName=MB_01_01_01_SERVICE");
			buffer.append("&deviceType=" + getResources().getString(R.string.device_type));
			buffer.append("&deviceNumber=" + LibUtils.getDeviceId(getBaseContext()));

			ApiResponse response = ApiClient.request(buffer.toString());

			if (response != null && response.getData() != null) {
				ArrayList<LibraryInfo2> libraryInfos = (ArrayList<LibraryInfo2>) response.getData();
				if (libraryInfos != null && libraryInfos.size() != 0) {
					libDb.saveLibraries(libraryInfos);

					String favoriteCode = LibUtils.getLibCode(getBaseContext());
					String libManageCode = LibUtils.getLibManageCode(getBaseContext());

					// Refreshes the manage-code preference from the database for the stored
					// favourite code on every successful load.
					String manageCodeDB = libDb.getLibManageCode(favoriteCode);

					LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.lib_manage_code), manageCodeDB);

					// When no favourite is stored, or the stored one is not among the saved
					// libraries, the first library in the response becomes the favourite. Its
					// manage code overwrites the value written just above.
					if (libraryInfos.get(0).getLibCode() != null && libraryInfos.get(0).getLibName() != null &&
							(favoriteCode == null || favoriteCode.trim().length() == 0 || libDb.hasLibrary(favoriteCode) == false)) {
						LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.lib_code), libraryInfos.get(0).getLibCode());
						LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.lib_manage_code), libraryInfos.get(0).getLibManageCode());
					}
				}

				hasLibraryData = true;
			}

			if (response != null && response.getSecondData() != null) {
				// Written on the background thread and read later by checkAppVersion on the UI
				// thread, after the notice step.
				latestVersion = (String) response.getSecondData();
			}

			return hasLibraryData;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Dismissal is wrapped because the activity window may be gone by the time the task
			// finishes.
			if (progressDialog != null && progressDialog.isShowing() && isCancelled() == false) {
				try {
					progressDialog.dismiss();
				}
				catch (WindowManager.BadTokenException e) {
					System.out.println("예외 발생");
				}
				catch (IllegalArgumentException e) {
					System.out.println("예외 발생");
				}
			}

			// Reads back from the database, so libraries saved on an earlier launch still count
			// when this response was empty or failed.
			ArrayList<LibraryInfo2> libraryInfoList = libDb.getLibraryList(2);
			if (libraryInfoList == null || libraryInfoList.size() == 0) {
				showNoLibraryDialog();
			}
			else {
				checkLocationConsent();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("도서관 정보 생성 중입니다.");
			// Not cancelable, unlike the login dialog, so the library step always runs to
			// onPostExecute.
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			}
			catch (WindowManager.BadTokenException e) {
				System.out.println("예외 발생");
			}
			catch (IllegalArgumentException e) {
				System.out.println("예외 발생");
			}
		}
	}


	/**
	 * Performs the auto-login. It reads the stored user id and stored password value, tries to
	 * decrypt the password with CryptoHelper, and sends both to the login service. Every outcome
	 * leads to LibraryInfoTask, directly or after a dialog, and a successful login also stores the
	 * returned user details.
	 */
	private class LoginTask extends AsyncTask<String, Integer, ApiResponse> {

		private ProgressDialog progressDialog = null;
		private String libUserId = null;
		private String libUserPw = null;
		private String oneLoginYn = null;
		private String favoriteLibCode = null;

		@Override
		protected ApiResponse doInBackground(String... params) {

			libUserPw = LibUtils.getSessionInfo(getBaseContext());
			favoriteLibCode = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.lib_code));

			oneLoginYn = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.one_login_yn));

			// With one-login "Y", the user id comes from the e-book user in the database.
			// Otherwise it comes from LibUtils.getUserId.
			if (oneLoginYn.equals("Y")) {
				LibraryDbHelper libraryDb = new LibraryDbHelper(getApplicationContext());
				libUserId = libraryDb.getEbookUserId();
			}
			else {
				libUserId = LibUtils.getUserId(getBaseContext(), false);
			}

			// Both id and password must be non-blank. Otherwise null is returned, and
			// onPostExecute goes on without a login.
			if (libUserId != null && libUserId.trim().length() != 0 && libUserPw != null && libUserPw.trim().length() != 0) {

				// 자동로그인 사용자 로그인 작업

				String libUserId_enc = LibUtils.encodeUrl(libUserId);
				boolean encryptYn = true;
				String libUserPw_enc = null;
				// Each listed failure falls back to sending the stored value unchanged. encryptYn
				// records whether decryption succeeded, and the request passes it to the server as
				// "Y" or "N".
				try {
					CryptoHelper crypto = new CryptoHelper(MainActivity.this);
					crypto.init();
					libUserPw_enc = crypto.decrypt(libUserPw);
				}
				catch (InvalidKeyException e) {
					libUserPw_enc = libUserPw;
					encryptYn = false;
				}
				catch (NoSuchAlgorithmException e) {
					libUserPw_enc = libUserPw;
					encryptYn = false;
				}
				catch (NoSuchPaddingException e) {
					libUserPw_enc = libUserPw;
					encryptYn = false;
				}
				catch (InvalidAlgorithmParameterException e) {
					libUserPw_enc = libUserPw;
					encryptYn = false;
				}
				catch (IllegalBlockSizeException e) {
					libUserPw_enc = libUserPw;
					encryptYn = false;
				}
				catch (BadPaddingException e) {
					libUserPw_enc = libUserPw;
					encryptYn = false;
				}
				catch (IOException e) {
					libUserPw_enc = libUserPw;
					encryptYn = false;
				}

				// URL-encoded after the decrypt attempt so either form can be placed in the query
				// string.
				libUserPw_enc = LibUtils.encodeUrl(libUserPw_enc);

				StringBuffer buffer = new StringBuffer();

				buffer.append(getResources().getString(R.string.url_suwon_web));
				buffer.append("serviceName=MB_03_01_01_SERVICE");
				buffer.append("&libUserId=" + libUserId_enc);
				buffer.append("&libUserPw=" + libUserPw_enc);
				buffer.append("&encryptYn=" + (encryptYn == true ? "Y" : "N"));
				buffer.append("&autoLoginYn=Y");
				buffer.append("&oneUserYn=" + oneLoginYn);
				buffer.append("&favoriteLibCode=" + favoriteLibCode);
				buffer.append("&deviceType=" + getResources().getString(R.string.device_type));

				return LibraryResponseParser.parseLoginInfo(buffer.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(ApiResponse response) {

			if (progressDialog != null && progressDialog.isShowing() && isCancelled() == false) {
				try {
					progressDialog.dismiss();
				}
				catch (WindowManager.BadTokenException e) {
					System.out.println("예외 발생");
				}
				catch (IllegalArgumentException e) {
					System.out.println("예외 발생");
				}
			}

			// The current-library preference is emptied before any login outcome is handled.
			LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.current_lib_code), "");

			// A result code of "N" means the stored credentials were rejected. After confirmation,
			// stored users are cleared, the auto-login preference is written as "Y", and startup
			// continues with LibraryInfoTask.
			if (response != null && response.getResultCode() != null && response.getResultCode().equalsIgnoreCase("N")) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
				builder.setTitle("알림");
				builder.setMessage("자동로그인 인증에 실패했습니다. 회원정보가 변경되었는지 다시 확인 해 주세요.");
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						libDb.clearUsers();
						LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.auto_login), "Y");
						new LibraryInfoTask().execute();
					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
			}
			else if (response == null || response.getData() == null || response.getResultCode() == null || !(response.getResultCode().equalsIgnoreCase("Y") || response.getResultCode().equalsIgnoreCase("A"))) {
				new LibraryInfoTask().execute();
			}
			else {
				// Copies the BookInfo2 getters into the family_user preferences exactly in the
				// pairing written. getPhone fills both the family reckey and the rec_key
				// preferences.
				BookInfo2 bookInfo = (BookInfo2) response.getData();
				LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_id), bookInfo.getCount());
				LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_pw), bookInfo.getStatus());
				LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_name), bookInfo.getMessage());
				LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_no), bookInfo.getUserId());
				LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_reckey), bookInfo.getPhone());

				// Recorded for startNextActivity. When it is "Y", the server text from getName is
				// shown first, and confirming clears users before loading libraries.
				oneUserYn = bookInfo.getAddress();
				LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.rec_key), bookInfo.getPhone());
				if (bookInfo.getAddress().equals("Y")) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
					builder.setTitle("알림");
					builder.setMessage(bookInfo.getName());
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							libDb.clearUsers();
							new LibraryInfoTask().execute();
						}
					});
					builder.setCancelable(false).create().show();
				}
				else
					new LibraryInfoTask().execute();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					// onPostExecute does not run after cancel(), so startup goes on to the library
					// info here, as it does without a login answer.
					cancel(true);
					new LibraryInfoTask().execute();
				}
			});
			try {
				progressDialog.show();
			}
			catch (WindowManager.BadTokenException e) {
				System.out.println("예외 발생");
			}
			catch (IllegalArgumentException e) {
				System.out.println("예외 발생");
			}
		}
	}


	// 앱 서명 해시를 서버로 보내 안내 메시지를 받아옴
	public class SignatureCheckThread extends Thread {

		/**
		 * Written on this thread and read by checkServerMessage only after join returns, which
		 * makes the value visible to the caller.
		 */
		String message;

		public String getMessage() {
			return message;
		}

		@Override
		public void run() {
			String hash = null;

			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				// Each signature is hashed with SHA and Base64-encoded without line breaks. Only
				// the last signature's hash is kept and sent.
				for (Signature signature : info.signatures) {
					MessageDigest md;
					md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					hash = android.util.Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				}
			}
			catch (NoSuchAlgorithmException e) {
				// On either failure the hash stays null and the request is still sent.
				System.out.println("예외 발생");
			}
			catch (NameNotFoundException e) {
				System.out.println("예외 발생");
			}

			StringBuffer urlBuf = new StringBuffer();

			urlBuf.append("https://mobile.suwonlib.go.kr:8443/SuwonWebService/request/requestService.jsp");
			urlBuf.append("?serviceName=MB_03_07_01_SERVICE");
			// The device type is the literal "003" here, unlike the other requests, which read it
			// from resources.
			urlBuf.append("&deviceType=" + "003");
			urlBuf.append("&hashKey=" + LibUtils.encodeUrl(hash));

			ApiResponse ret = ApiClient.request(urlBuf.toString());

			// A failed request sets an error text without the stop marker, so checkServerMessage
			// lets startup continue.
			if (ret == null || ret.isSuccess() == false) {
				message = "오류입니다.\n 서버와 통신할 수 없습니다.";
			}
			else {
				// With a result code present, the server's message is passed on as received, and
				// only its text decides whether the app stops.
				if (ret.getResultCode() != null) {
					message = ret.getMessage();
				}
				else {
					message = "오류입니다. 관리자에게 문의 바랍니다.";
				}
			}
		}
	}
}
