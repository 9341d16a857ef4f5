/*
 * Gathers static helpers for an Android library app. Settings are read and written through one
 * private SharedPreferences file, and the library-code and login getters build on those reads or
 * on values kept by LibraryDbHelper. PDFs are downloaded with DownloadManager: enqueueDownload
 * returns the download id that openDownloadedFile later needs to find and open the finished file.
 * Other helpers encode and decode URL text, look up resources by name, sort libraries by distance
 * to a location, fetch three counts from a web service, and show alert dialogs that tolerate a
 * window that is already gone.
 */
package helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.login.LoginPopupFragment;
import app.exception.ApiException;
import app.main.ApiClient;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;
import api.ApiResponse;

import eco.app.suwonlibrary.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds no state of its own; every method is static and takes the Context, Activity or manager it
 * works on as a parameter.
 */
public class LibUtils {

    /**
     * 접근성 기능이 활성화 되었는지 확인한다.
     */
    public static boolean isAccessibilityEnabled(Context c) {
        AccessibilityManager accessibilityManager
            = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Reports the system accessibility state as a whole, without checking which service is
        // active.
        return accessibilityManager.isEnabled();
    }

    /**
     * 실패 횟수 초기화
     */
    public static void resetFailCount(Context context) {
        int count = 0;
        // Stores zero under the fail_count key through putIntPref, so the write is committed
        // before this returns.
        LibUtils.putIntPref(context, "fail_count", count);
    }

    /**
     * mkdirs returns false and changes nothing when the folder already exists, so calling this
     * before every download only costs a check.
     */
    private static void ensureDownloadFolder(Context context) {
        File folder
            = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cityLibrary");
        folder.mkdirs();
    }

    public static long enqueueDownload(DownloadManager downloadManager, String url, Context context) {
        // 파일경로에서 파일명 추출하기
        Uri uri = Uri.parse(url);
        // The saved name comes from the file_name query parameter, not the URL path: for
        // ...?file_name=event.pdf the file lands at Downloads/cityLibrary/event.pdf.
        String fileName = uri.getQueryParameter("file_name");
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle("월간행사안내");
        request.setDescription("다운로드 중...");

        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, "cityLibrary/" + fileName);
        // The MIME type is fixed to PDF whatever the server sends; on API 23 openDownloadedFile
        // reads this stored type back from DownloadManager.
        request.setMimeType("application/pdf");

        // The cityLibrary folder is created before enqueueing so the destination set above has an
        // existing parent directory.
        LibUtils.ensureDownloadFolder(context);

        Toast.makeText(context, "다운로드 시작.", Toast.LENGTH_SHORT).show();
        // Returns the id DownloadManager assigns to this request; keep it to query status or to
        // open the file with openDownloadedFile.
        return downloadManager.enqueue(request);
    }

    public static String decodeUrl(String urlString) {
        // Null or empty input yields an empty string rather than null.
        if (urlString == null || urlString.length() == 0) {
            return "";
        }

        String result = null;
        try {
            String trimed = urlString.trim();
            // Input is trimmed, then form-decoded, so + becomes a space: " a+b%26c " turns into "a
            // b&c".
            result = java.net.URLDecoder.decode(trimed, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            System.out.println("예외 발생");
        }

        // Stays null if the decoder throws, so callers can receive null here even though empty
        // input gives an empty string.
        return result;
    }

    public static byte[] decodeBase64(byte[] src) {
        return Base64.decodeBase64(src);
    }

    public static String encodeUrl(String urlStr) {

        // Null maps to an empty string, the same result as a failed encoding.
        if (urlStr == null) {
            return "";
        }
        try {

            // Form encoding turns spaces into + and reserved characters into %XX: "a b&c" becomes
            // "a+b%26c", which decodeUrl reverses.
            String encodedUrl = java.net.URLEncoder.encode(urlStr, "utf-8");

            return encodedUrl;
        } catch (UnsupportedEncodingException e) {
            System.out.println("예외 발생");
            return "";
        }
    }

    public static int getResourceId(Context context, String resourceName) {
        Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        // Looks up a view id by resource name in this app's package; getIdentifier gives 0 when no
        // such id exists, and that 0 is returned unchanged.
        int resourceId = resources.getIdentifier(resourceName, "id", packageName);

        return resourceId;
    }

    public static Drawable getDrawable(Context context, String drawableName) {
        Resources res = context.getResources();
        final String packageId = context.getPackageName();
        int rId = res.getIdentifier(drawableName, "drawable", packageId);
        Drawable draw = null;
        // An id of 0 means no drawable has that name, so null is returned instead of calling
        // getDrawable.
        if (rId != 0) {
            draw = res.getDrawable(rId);
        }
        return draw;
    }

    public static String getLibCode(Context context) {
        // The preference key is itself read from a string resource, then looked up in the shared
        // preferences file; a missing entry gives an empty string.
        String key = context.getResources().getString(R.string.lib_code);

        return LibUtils.getPrefString(context, key);
    }

    /** The library chosen on the screen (current_lib_code), else the user's library. */
    public static String getMyLibCode(Context context) {
        String code = LibUtils.getPrefString(context, context.getResources().getString(R.string.current_lib_code));

        // getPrefString defaults to an empty string, so empty here means no library was chosen on
        // screen and the code from getLibCode is used instead.
        return code.equals("") ? LibUtils.getLibCode(context) : code;
    }

    public static String getLibManageCode(Context context) {
        String key = context.getResources().getString(R.string.lib_manage_code);

        return LibUtils.getPrefString(context, key);
    }

    /**
     * 도서관  좌표와 현재위치 좌표 사이의 거리를 비교하여 리스트 재배열 
     * @param libraryList 도서관 리스트
     */
    public static ArrayList<LibraryInfo2> sortByDistance(ArrayList<LibraryInfo2> libraryList,
                                                         Location currentLocation) {

        // 거리 계산 클래스
        DistanceCalculator calculator = new DistanceCalculator();

        // Distances are written into each LibraryInfo2 before sorting, so the items are changed as
        // well as reordered.
        for (int i = 0; i < libraryList.size(); i++) {
            LibraryInfo2 libInfo = libraryList.get(i);

            // Entries missing either coordinate are skipped and keep whatever distance they
            // already held, so they sort by that value. Coordinates are strings parsed here; a
            // non-numeric one throws NumberFormatException.
            if ((libInfo.getLatitude() != null) && (libInfo.getLongitude() != null)) {
                // 각 도서관 리스트의 거리값 계산
                libInfo.setDistance(calculator.calculateDistance(currentLocation.getLatitude(),
                    currentLocation.getLongitude(), Double.parseDouble(libInfo.getLatitude()),
                    Double.parseDouble(libInfo.getLongitude()), "K"));
            }

        }

        // 거리 오름차순 정렬
        Collections.sort(libraryList, new Comparator<LibraryInfo2>() {

            // Orders by distance ascending and returns 0 for equal distances; Collections.sort is
            // stable, so libraries at equal distance keep their original relative order.
            @Override
            public int compare(LibraryInfo2 ob1, LibraryInfo2 ob2) {
                int comp = 0;
                if (ob1.getDistance() > ob2.getDistance()) {
                    comp = 1;
                } else if (ob1.getDistance() < ob2.getDistance()) {
                    comp = -1;
                }
                return comp;
            }
        });

        // Returns the same list object that was passed in, now sorted in place.
        return libraryList;

    }

    /**
     *  API리스트 받아와서 카운트 값을 INT로 리턴
     */
    public static int[] fetchServiceCounts() throws IOException, ApiException {
        String serviceCountListUrl
            = "https://mobile.library.example:8443/LibraryWebService/request/requestService.jsp?serviceName=MB_10_01_05_SERVICE";
        // IOException and ApiException from the request propagate to the caller; only a non-Y
        // result is turned into zeros.
        ApiResponse apiResponse = ApiClient.request(serviceCountListUrl);
        // All three counts stay 0 unless the response exists and its result code is Y, compared
        // case-insensitively.
        int counts[] = {0, 0, 0};

        if ((apiResponse != null) && (apiResponse.getResultCode() != null)
            && (apiResponse.getResultCode().equalsIgnoreCase("Y"))) {

            // Each data field is cast to String and parsed; a non-numeric value throws
            // NumberFormatException and a non-String value ClassCastException, neither caught
            // here.
            counts[0] = Integer.valueOf((String) apiResponse.getData());
            counts[1] = Integer.valueOf((String) apiResponse.getSecondData());
            counts[2] = Integer.valueOf((String) apiResponse.getThirdData());
        }

        return counts;

    }

    public static String getLoginValueOr(Context context, String placeHolder) {
        String key = context.getResources().getString(R.string.one_login_yn);
        String isOnelogin = LibUtils.getPrefString(context, key);
        String value = placeHolder;

        // Only the exact, case-sensitive flag "Y" reads the e-book user id from the database; any
        // other value, including an unset flag, returns the placeholder.
        if (isOnelogin.equals("Y")) {
            LibraryDbHelper helper = new LibraryDbHelper(context);
            value = helper.getEbookUserId();
        }
        return value;
    }

    public static String getOneLoginFlag(Context context) {
        String key = context.getResources().getString(R.string.one_login_yn);
        String isOnelogin = LibUtils.getPrefString(context, key);
        return isOnelogin;
    }

    public static String getDeviceId(Context context) {
        String deviceId = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // ANDROID_ID is read only on API 29 and above; on older versions the result stays an empty
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    public static String getPrefString(Context context, String key) {
        // The same preferences file name is used in putIntPref and putStringPref; all three must
        // match for reads to see written values.
        String preferenceName = "eco.app.suwon";
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // A missing key yields an empty string, which getMyLibCode and getLoginValueOr treat as
        // unset.
        String value = pref.getString(key, "");

        return value;
    }

    public static String getUserId(Context context, boolean encode) {
        LibraryDbHelper helper = new LibraryDbHelper(context);

        String id = helper.getLibId();

        // A null id skips encoding and becomes an empty string below; if UTF-8 encoding fails the
        // raw id is kept.
        if (encode && (id != null)) {
            try {
                id = java.net.URLEncoder.encode(id, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                System.out.println("예외 발생");
            }
        }

        id = id == null ? "" : id;
        return id;
    }

    public static String getSessionValue(Activity activity) {
        String sessionValue = "";

        // Only a thrown NullPointerException is mapped to an empty string; a null returned by
        // getLibUserNo is passed through.
        try {
            LibraryDbHelper dbHelper = new LibraryDbHelper(activity);
            sessionValue = dbHelper.getLibUserNo();
        } catch (NullPointerException e) {
            sessionValue = "";
        }

        return sessionValue;
    }

    public static String getSessionInfo(Context context) {
        LibraryDbHelper helper = new LibraryDbHelper(context);
        String session = helper.getLibPw();

        return session;
    }

    /**
     * Builds the viewer URI differently per API range: path is used only below API 23, downloadId
     * only from API 23 up.
     */
    public static void openDownloadedFile(long downloadId, Uri path, Activity activity) {
        try {

            int currentapiVersion = Build.VERSION.SDK_INT;

            if (currentapiVersion < Build.VERSION_CODES.M) {
                Intent openFile = new Intent(Intent.ACTION_VIEW);
                openFile.setDataAndType(path, "application/pdf");
                activity.startActivity(openFile);
            } else if (currentapiVersion < Build.VERSION_CODES.N) {
                // On API 23 only, DownloadManager supplies both the content URI and the MIME type
                // recorded for the download.
                DownloadManager downloadManager
                    = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Intent openFile = new Intent(Intent.ACTION_VIEW);
                openFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openFile.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId),
                    downloadManager.getMimeTypeForDownloadedFile(downloadId));
                activity.startActivity(openFile);
            } else {

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                DownloadManager downloadManager
                    = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = downloadManager.query(query);
                // An unknown id gives an empty cursor, which is closed before returning.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                // Status and local URI are both read before the cursor is closed, since its data
                // is unavailable afterwards.
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String fileURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                cursor.close();
                // 실패했거나 진행 중인 다운로드는 열 파일이 없다
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    return;
                }
                // file:// 제거하기
                fileURI = fileURI.replace("file://", "");

                File file = new File(fileURI);
                // The authority is the package name plus .provider; it must match a declared
                // FileProvider whose paths cover the download folder, or getUriForFile throws
                // IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider", file);

                Intent openFile = new Intent(Intent.ACTION_VIEW);
                openFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openFile.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                openFile.setDataAndType(contentUri, "application/pdf");
                // The read grant lets the receiving viewer open the content URI, which it could
                // not access otherwise.
                openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(openFile);
            }
        } catch (android.content.ActivityNotFoundException ex) {
            // Reached when no installed app can show the file; the failure is only printed and the
            // user sees nothing.
            System.out.println("오류발생");
        }

    } // end Method: openDownloadedFile

    public static void putIntPref(Context context, String key, int value) {
        String preferenceName = "eco.app.suwon";
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        // commit writes synchronously and its boolean result is ignored; getPrefString sees the
        // value as soon as this returns.
        editor.commit();
    }

    public static void putStringPref(Context context, String key, String value) {
        String preferenceName = "eco.app.suwon";
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void showLoginPopup(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        LoginPopupFragment popup = new LoginPopupFragment();

        popup.show(manager, "LibLoginPopupDialog");
    }

    public static void showAlert(Activity activity, String title, String message,
                                 String positiveButtonTitle) {

        
        // BadTokenException, thrown when the activity window is gone, and IllegalArgumentException
        // are only printed, so a dialog requested from a finishing activity does not appear.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // 다이얼로그 닫기
                    dialog.dismiss();
                }
            });

            alert.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
        } catch (IllegalArgumentException e) {
            System.out.println("예외 발생");
        }
    }

    public static void showAlertAndFinish(final Activity activity, String title, String message,
                                          String positiveButtonTitle) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(title);
            alert.setMessage(message);
            // Not cancelable, so back or an outside tap cannot close it; the only way out is the
            // button, which also finishes the activity.
            alert.setCancelable(false);
            alert.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // 다이얼로그 닫기
                    dialog.dismiss();
                    // Finishing comes after dismissing, so the dialog is closed before its
                    // activity goes away.
                    activity.finish();
                }
            });

            alert.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
        } catch (IllegalArgumentException e) {
            System.out.println("예외 발생");
        }
    }

}
// end class: LibUtils
