/*
 * Runs a login screen for the library service. It collects an id, password, auto-login flag,
 * account type and favourite library, then runs two background tasks one after the other.
 * LibraryListTask loads the library list into suwonLibraryList, and its onPostExecute always
 * starts LoginTask. LoginTask encrypts the password, calls the login service, saves the user data
 * and then updates the screen. The fields oneLoginYn, currentLibCode, libManageCode, isLogin and
 * isLoginEnable carry the user's choices and the busy state between the click listener, the popup
 * and both tasks. loadFavoriteLibrary needs libraryStore and favoriteLibButton, so it runs only
 * after onCreate has set them, and again after logout.
 */
package eco.app.suwonlibrary.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import crypto.CryptoHelper;
import eco.app.suwonlibrary.R;
import app.fragment.FragmentNavigator;
import helper.LibUtils;
import app.login2.IdReplaceFragment;
import app.main.ApiClient;
import app.main.MainActivity;
import app.model.BookInfo2;
import app.model.LibraryInfo2;
import api.ApiResponse;
import app.library.parse.LibraryResponseParser;
import app.userdb.LibraryDbHelper;
import ebook.fragment.LoginWebFragment;
import picker.CategoryPopup;
import picker.PickerItem;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SettingsLoginActivity extends MainActivity {

    /**
     * Spinner for LoginTask only; LibraryListTask declares its own field of the same name, which
     * hides this one inside that task.
     */
    private ProgressDialog pDialog = null;
    /**
     * Created in onCreate and used by both tasks, every dialog handler and loadFavoriteLibrary, so
     * it must be set before any of them runs.
     */
    private LibraryDbHelper libraryStore = null;
    /**
     * Rebuilt from scratch by every loadFavoriteLibrary call; the favourite-library button shows
     * it only when it is not null.
     */
    private CategoryPopup libraryPopup = null;

    private EditText idEdit = null;
    private EditText pwEdit = null;
    private ImageView autoLoginCheck = null;
    private Button suwonUserButton = null;
    private Button libUserButton = null;
    /**
     * "Y" when the suwonUserButton tab is selected and "N" for the libUserButton tab. It is sent
     * as oneUserYn, picks which find-id and find-password pages open, and swaps the id arguments
     * given to saveUserInfo.
     */
    private String oneLoginYn = "N";
    private Button favoriteLibButton = null;
    private Button loginButton = null;
    private Button signOneButton = null;
    /**
     * Decides whether the login button asks to log out or starts a login; set from stored data in
     * onCreate and by LoginTask results.
     */
    private boolean isLogin = false;
    /**
     * Becomes false when LibraryListTask starts and true again when LoginTask finishes or is
     * cancelled; while false, requestLogin, the auto-login toggle and the library popup do
     * nothing.
     */
    private boolean isLoginEnable = true;
    /**
     * Library code chosen in the popup; null means nothing is chosen, and requestLogin refuses to
     * start in that case.
     */
    private String currentLibCode = null;
    private String libManageCode = null; // 도서관 관리 코드
    /**
     * Replaced on the background thread by LibraryListTask and read by LoginTask to look up the
     * manage code for the chosen library.
     */
    ArrayList<LibraryInfo2> suwonLibraryList = new ArrayList<>();

    /**
     * Expects exactly three arguments: id, password and the auto-login "Y"/"N" flag.
     * doInBackground returns null on bad arguments or when encryption fails, and onPostExecute
     * reports a null result as a communication error.
     */
    private class LoginTask extends AsyncTask<String, Integer, ApiResponse> {

        private String userId = null;
        private String userPwd = null;
        private String autoLoginYn = null;
        private String favoriteLibCode = null;
        /**
         * Set to "Y" when the server says the user must verify their identity; onPostExecute then
         * shows the verification dialog instead of finishing the login.
         */
        private String isCertify = "N";
        /**
         * True only when user data was saved in doInBackground; onPostExecute relies on it to
         * finish the login.
         */
        private boolean loginComplete = false;

        @Override
        protected ApiResponse doInBackground(String... args) {
            // Any argument count other than three stops the request before anything is sent.
            if (args.length != 3) {
                return null;
            }

            userId = args[0];
            userPwd = args[1];
            autoLoginYn = args[2];

            if (userId == null || userPwd == null) {
                return null;
            }

            // Only the id is URL-encoded here; the password is encrypted first and then
            // URL-encoded.
            String encodedId = LibUtils.encodeUrl(userId);

            // Always "Y", because the password sent below is always the encrypted form.
            String encryptYn = "Y";
            String encryptedPwd;
            try {
                // init must run before encrypt; any crypto or IO failure leads to the catch below,
                // which returns null so no request goes out with a plain password.
                CryptoHelper cryptoHelper = new CryptoHelper(getApplicationContext());
                cryptoHelper.init();
                encryptedPwd = cryptoHelper.encrypt(userPwd);
            } catch (InvalidKeyException |
                    NoSuchAlgorithmException |
                    NoSuchPaddingException |
                    InvalidAlgorithmParameterException |
                    IllegalBlockSizeException |
                    BadPaddingException |
                    IOException e) {
                // 암호화 실패 시 로그인 요청 중단
                return null;
            }

            String encodedPwd = LibUtils.encodeUrl(encryptedPwd);

            // The query parameters are appended straight after the base URL resource, starting
            // with the service name.
            StringBuffer buffer = new StringBuffer();
            buffer.append(getResources().getString(R.string.url_suwon_web));
            buffer.append("serviceName=MB_03_01_01_SERVICE");
            buffer.append("&libUserId=" + encodedId);
            buffer.append("&libUserPw=" + encodedPwd);
            buffer.append("&encryptYn=" + encryptYn);
            buffer.append("&autoLoginYn=" + autoLoginYn);
            buffer.append("&oneUserYn=" + oneLoginYn);
            // Sends the popup selection held in the outer field, not this task's favoriteLibCode,
            // which is only filled in later in this method.
            buffer.append("&favoriteLibCode=" + currentLibCode);
            buffer.append("&deviceType=" + getResources().getString(R.string.device_type));

            ApiResponse apiResponse = LibraryResponseParser.parseLoginInfo(buffer.toString());

            // Both "Y" and "A" count as a successful login; "A" also leads to the extra account
            // prompts in onPostExecute.
            if (apiResponse.getResultCode() != null && (apiResponse.getResultCode().equalsIgnoreCase("Y") || apiResponse.getResultCode().equalsIgnoreCase("A"))) {
                // 로그인 성공
                if (apiResponse.getData() != null) {
                    BookInfo2 bookInfo2 = (BookInfo2) apiResponse.getData();

                    // The five family-user preferences are filled from BookInfo2 fields as the
                    // parser fills them: count, status, message, userId and phone. They are
                    // written before the verification check, so a response that requires
                    // verification also overwrites them.
                    LibUtils.putStringPref(SettingsLoginActivity.this, getResources().getString(R.string.family_user_id), bookInfo2.getCount()); // 가족이용자 ID
                    LibUtils.putStringPref(SettingsLoginActivity.this, getResources().getString(R.string.family_user_pw), bookInfo2.getStatus()); // 가족이용자 PW
                    LibUtils.putStringPref(SettingsLoginActivity.this, getResources().getString(R.string.family_user_name), bookInfo2.getMessage()); // 가족이용자 이름
                    LibUtils.putStringPref(SettingsLoginActivity.this, getResources().getString(R.string.family_user_no), bookInfo2.getUserId()); // 가족이용자 넘버
                    LibUtils.putStringPref(SettingsLoginActivity.this, getResources().getString(R.string.family_user_reckey), bookInfo2.getPhone()); // 가족이용자 RecKey

                    // An address value of "Y" marks a user who needs identity verification. In
                    // that case no user is saved and loginComplete stays false.
                    if (bookInfo2.getAddress().equals("Y")) {
                        // 본인 인증 대상자
                        isCertify = "Y";
                    } else {
                        // The user is saved only when the count, code and userId values are all
                        // present; otherwise loginComplete stays false and onPostExecute shows a
                        // data error.
                        if (bookInfo2.getCount() != null && bookInfo2.getCode() != null && bookInfo2.getUserId() != null) {
                            // The typed id and the server's count value swap places depending on
                            // the account type. With oneLoginYn "Y", typed id "abc" and count
                            // "123", the call gets ("123", pw, "abc", ...). With "N" it gets
                            // ("abc", pw, "123", ...). The last argument "Y" is saved with the
                            // user.
                            libraryStore.saveUserInfo(SettingsLoginActivity.this, oneLoginYn.equals("Y") ? bookInfo2.getCount() : userId, userPwd, oneLoginYn.equals("Y") ? userId : bookInfo2.getCount(), bookInfo2.getCode(), bookInfo2.getUserId(), "Y");
                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.auto_login), autoLoginYn);
                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.one_login_yn), oneLoginYn);
                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.rec_key), bookInfo2.getPhone());

                            loginComplete = true;
                        }
                    }

                    // The second data item is cast to a list of LibraryInfo2 and stored as the
                    // user's libraries, whatever the account type.
                    ArrayList<LibraryInfo2> libraryList = (ArrayList<LibraryInfo2>) apiResponse.getSecondData();
                    // 자주가는 도서관 저장
                    libraryStore.saveUserLibraries(libraryList);

                    // Copies the popup selection so that onPostExecute can store it even if the
                    // user changes the popup while the request runs.
                    favoriteLibCode = currentLibCode; // 자주가는 도서관 코드

                    // Linear search by code, ignoring case; if several entries match, the last one
                    // wins. If nothing matches, for example because the list fetch failed and the
                    // list is empty, libManageCode keeps its previous value.
                    for (int i = 0; i < suwonLibraryList.size(); i++) {
                        if (suwonLibraryList.get(i).getLibCode().equalsIgnoreCase(favoriteLibCode)) {
                            libManageCode = suwonLibraryList.get(i).getLibManageCode();
                        }
                    }

                }
            }

            // The response is returned even for failed result codes, so that onPostExecute can
            // show the server's message or redirect.
            return apiResponse;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            // If the task was cancelled, the dialog is left alone. If dismissing throws because
            // the window is gone, the method returns before handling the response.
            if (pDialog != null && pDialog.isShowing() && !this.isCancelled()) {
                try {
                    pDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    System.out.println("예외 발생");
                    return;
                } catch (IllegalArgumentException e) {
                    System.out.println("예외 발생");
                    return;
                }
            }

            // isSuccess covers getting a response at all; the result code checked next decides
            // whether the login itself succeeded.
            if (apiResponse != null && apiResponse.isSuccess()) {

                if (apiResponse.getResultCode() != null && (apiResponse.getResultCode().equalsIgnoreCase("Y") || apiResponse.getResultCode().equalsIgnoreCase("A"))) {
                    // 로그인 성공
                    if (apiResponse.getData() != null) {
                        // The verification dialog shows the name field as its message. Its only
                        // button opens LoginWebFragment with the verification URL, the id, the
                        // password and the email value.
                        if (isCertify.equals("Y")) {
                            // 본인 인증 대상자
                            BookInfo2 bookInfo2 = (BookInfo2) apiResponse.getData();

                            androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(SettingsLoginActivity.this);
                            ab.setTitle("알림");
                            ab.setMessage(bookInfo2.getName());
                            ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LoginWebFragment loginWebFragment = LoginWebFragment.newInstance(getResources().getString(R.string.url_my_inf_auth), userId, userPwd, bookInfo2.getEmail());
                                    FragmentNavigator.replaceDetailFragment(SettingsLoginActivity.this, loginWebFragment, "");
                                }
                            });

                            // Not cancelable, so the only way out is the confirm button.
                            ab.setCancelable(false);
                            androidx.appcompat.app.AlertDialog ad = ab.create();
                            ad.show();

                        }

                        // Reached only when the user was saved. The fail count is reset, and the
                        // result code then chooses between the multi-id prompt, the single-id
                        // message and the plain success message.
                        if (loginComplete) {
                            LibUtils.resetFailCount(getBaseContext());
                            // "A" with a library account (oneLoginYn "N") asks the user whether to
                            // switch accounts; "A" with an integrated account goes to the
                            // single-id branch.
                            if (apiResponse.getResultCode().equalsIgnoreCase("A")) {
                                if (oneLoginYn.equals("N")) {
                                    // 멀티 아이디 일 경우
                                    androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(SettingsLoginActivity.this);
                                    ab.setTitle("알림");
                                    ab.setMessage(apiResponse.getMessage());
                                    ab.setPositiveButton("전환하기", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Switching removes the saved users, opens the website
                                            // in a browser and leaves the screen logged out.
                                            libraryStore.clearUsers();
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.suwonlib.go.kr/sk/member/login.asp"));
                                            startActivity(intent);
                                            cancel(true);
                                            dialog.dismiss();
                                            isLogin = false;
                                        }
                                    });

                                    ab.setNegativeButton("다음에", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String cacheLibCode = libraryStore.getUserLibCode();
                                            String cacheManageCode = "MA";
                                            if (cacheLibCode == null || cacheLibCode.trim().length() == 0) {
                                                ArrayList libraries = libraryStore.getLibraryList(2);
                                                if (libraries != null && libraries.size() > 0) {
                                                    cacheLibCode = ((LibraryInfo2) libraries.get(0)).getLibCode();
                                                    cacheManageCode = ((LibraryInfo2) libraries.get(0)).getLibManageCode();
                                                }
                                            }
                                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_code), cacheLibCode);
                                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_manage_code), cacheManageCode);
                                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.one_login_yn), "N");
                                            dialog.dismiss();
                                        }
                                    });

                                    // "Later" keeps the login. It uses the saved user library
                                    // code, or else the first entry of getLibraryList(2) together
                                    // with its manage code; "MA" stays as the manage code unless a
                                    // list entry replaces it. It then forces the account type to
                                    // "N", clicks btnMainLib and switches the button to logout.
                                    ab.setNegativeButton("다음에", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String cacheLibCode = libraryStore.getUserLibCode();
                                            String cacheManageCode = "MA";
                                            if (cacheLibCode == null || cacheLibCode.trim().length() == 0) {
                                                ArrayList libraries = libraryStore.getLibraryList(2);
                                                if (libraries != null && libraries.size() > 0) {
                                                    cacheLibCode = ((LibraryInfo2) libraries.get(0)).getLibCode();
                                                    cacheManageCode = ((LibraryInfo2) libraries.get(0)).getLibManageCode();
                                                }
                                            }

                                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_code), cacheLibCode);
                                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_manage_code), cacheManageCode);
                                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.one_login_yn), "N");

                                            findViewById(R.id.btnMainLib).performClick();

                                            dialog.dismiss();
                                            isLogin = true;
                                            loginButton.setBackgroundResource(R.drawable.btn_popup_logout);
                                        }
                                    });

                                    ab.setCancelable(false);
                                    androidx.appcompat.app.AlertDialog ad = ab.create();
                                    ad.show();
                                } else {
                                    // 단독 아이디 일 경우

                                    String cacheLibCode = libraryStore.getUserLibCode();
                                    String cacheManageCode = "MA";
                                    if (cacheLibCode == null || cacheLibCode.trim().length() == 0) {
                                        ArrayList libraries = libraryStore.getLibraryList(2);
                                        if (libraries != null && libraries.size() > 0) {
                                            cacheLibCode = ((LibraryInfo2) libraries.get(0)).getLibCode();
                                            cacheManageCode = ((LibraryInfo2) libraries.get(0)).getLibManageCode();
                                        }
                                    }

                                    LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_code), cacheLibCode);
                                    LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_manage_code), cacheManageCode);
                                    showMessage("알림", apiResponse.getMessage(), "확인");
                                    isLogin = true;
                                    loginButton.setBackgroundResource(R.drawable.btn_popup_logout);
                                }
                            } else {
                                // Plain "Y" success stores the library code and the manage code
                                // found in doInBackground.
                                LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_code), favoriteLibCode);
                                LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.lib_manage_code), libManageCode);
                                showMessage("알림", "인증 되었습니다.", "확인");
                                isLogin = true;
                                loginButton.setBackgroundResource(R.drawable.btn_popup_logout);
                            }

                            // Runs right after any dialog above is shown, before the user presses
                            // a button, for every completed login.
                            LibUtils.putStringPref(getBaseContext(), getResources().getString(R.string.one_login_yn), oneLoginYn);

                        } else if (!isCertify.equals("Y")) {
                            LibUtils.showAlert(SettingsLoginActivity.this, "오류", "데이터가 올바르지 않습니다.", "확인");
                        }
                    }
                } else {

                    if (apiResponse.getRedirectUrl() != null && !apiResponse.getRedirectUrl().isEmpty() && apiResponse.getRedirectUrl().contains("www.")) {
                        androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(SettingsLoginActivity.this);
                        ab.setTitle("알림");
                        ab.setMessage(apiResponse.getMessage());
                        ab.setPositiveButton("바로가기", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                libraryStore.clearUsers();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apiResponse.getRedirectUrl()));
                                startActivity(intent);
                                cancel(true);
                                dialog.dismiss();
                            }
                        });

                        ab.setNegativeButton("닫기", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        ab.setCancelable(false);
                        androidx.appcompat.app.AlertDialog ad = ab.create();
                        ad.show();
                    } else {
                        // The default text is used only when the server message is null or empty.
                        String message = "인증 되지 않았습니다.";
                        if (apiResponse.getMessage() != null && apiResponse.getMessage().length() != 0) {
                            message = apiResponse.getMessage();
                        }
                        LibUtils.showAlert(SettingsLoginActivity.this, "오류", message, "확인");
                    }
                }
                // Re-enables login on every handled response, success or failure.
                isLoginEnable = true;
                return;
            }

            // A null result, caused by bad arguments, an encryption failure or a failed transport,
            // ends here with the communication error text.
            LibUtils.showAlert(SettingsLoginActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            isLoginEnable = true;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the progress dialog is cancelled, so the screen
            // becomes usable again.
            super.onCancelled();
            isLoginEnable = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Login stays blocked from here until the response is handled or the task is
            // cancelled.
            isLoginEnable = false;
            loginComplete = false;
            pDialog = new ProgressDialog(SettingsLoginActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("인증 중입니다.");
            // Back-pressing the spinner cancels the task, which sends control to onCancelled.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });

            // A failure to show the spinner is only printed; the login request still runs.
            try {
                pDialog.show();
            } catch (WindowManager.BadTokenException e) {
                System.out.println("예외 발생");
            } catch (IllegalArgumentException e) {
                System.out.println("예외 발생");
            }
        }
    }

    /**
     * Runs first in every login attempt. It fetches the library list with the device type and
     * device id, then hands the stored credentials to a new LoginTask.
     */
    private class LibraryListTask extends AsyncTask<String, Integer, Boolean> {

        private final String userId;
        private final String userPw;
        private final String autoLoginYn;

        /**
         * This task's own spinner; it hides the outer pDialog, which LoginTask uses.
         */
        private ProgressDialog pDialog = null;
        public LibraryListTask(String id, String pw, String autoLoginYn) {
            this.userId = id;
            this.userPw = pw;
            this.autoLoginYn = autoLoginYn;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_suwon_web));
            sb.append("&serviceName=MB_01_01_01_SERVICE");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            sb.append("&deviceNumber=" + LibUtils.getDeviceId(SettingsLoginActivity.this));
            ApiResponse apiResponse = ApiClient.request(sb.toString());

            boolean success = false;
            // The list is replaced only when data came back; otherwise the previous list stays.
            if (apiResponse != null && apiResponse.getData() != null) {
                suwonLibraryList = (ArrayList<LibraryInfo2>) apiResponse.getData();
                success = true;
            }

            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pDialog != null && pDialog.isShowing() && !this.isCancelled()) {
                try {
                    pDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    System.out.println("예외 발생");
                } catch (IllegalArgumentException e) {
                    System.out.println("예외 발생");
                }
            }

            // LoginTask starts whatever the result, so a failed list fetch still leads to a login
            // attempt, with an empty or old list for the manage-code lookup.
            new LoginTask().execute(new String[]{userId, userPw, autoLoginYn});
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays false through LoginTask, which sets it back only when it ends.
            isLoginEnable = false;

            pDialog = new ProgressDialog(SettingsLoginActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("도서관 정보 생성 중입니다.");
            // Not cancelable, so this task always reaches onPostExecute and the login chain always
            // continues.
            pDialog.setCancelable(false);

            try {
                pDialog.show();
            } catch (WindowManager.BadTokenException e) {
                System.out.println("예외 발생");
            } catch (IllegalArgumentException e) {
                System.out.println("예외 발생");
            }
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        // Resource ids are not treated as compile-time constants there, so the switch on view ids
        // needs this lint suppression.
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v) {

            // One listener serves every button; it tells them apart by view id.
            switch (v.getId()) {
                case R.id.btnLogin: {

                    // The same button logs out when logged in and starts a login otherwise.
                    if (isLogin) {
                        confirmLogout();
                    } else {
                        requestLogin();
                    }

                    break;
                }
                case R.id.btnSignOneUser: {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_sign_one_user)));
                    startActivity(i);
                    break;
                }
                case R.id.btnFindId: {
                    // Integrated accounts ("Y") and library accounts ("N") each open their own
                    // find-id page.
                    if (oneLoginYn.equals("Y")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_id)));
                        startActivity(i);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_id_lib)));
                        startActivity(i);
                    }

                    break;
                }
                case R.id.btnFindPw: {
                    if (oneLoginYn.equals("Y")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_pw)));
                        startActivity(i);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_pw_lib)));
                        startActivity(i);
                    }
                    break;
                }
                case R.id.imageAutoLogin: {
                    // The auto-login toggle is locked while a login is running, so the flag
                    // already sent cannot appear changed.
                    if (!isLoginEnable) return;
                    if (autoLoginCheck.isSelected()) {
                        autoLoginCheck.setSelected(false);
                    } else {
                        autoLoginCheck.setSelected(true);
                    }
                    break;
                }
                case R.id.btnMyFavoriteLib: {
                    if (!isLoginEnable) return;
                    // Hides the keyboard opened from the password field before the popup is shown
                    // at the button.
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pwEdit.getWindowToken(), 0);

                    if (libraryPopup != null) {
                        libraryPopup.show(v);
                    }
                    break;
                }
                case R.id.btnReplaceId: {
                    IdReplaceFragment idReplaceFragment = new IdReplaceFragment();
                    FragmentNavigator.replaceDetailFragment(SettingsLoginActivity.this, idReplaceFragment, "아이디 변경");
                    break;
                }
                // Switching tabs changes only the colours and oneLoginYn; the typed id and
                // password are kept.
                case R.id.btnSuwonUser: {
                    highlightTab(suwonUserButton, libUserButton);

                    oneLoginYn = "Y";

                    break;
                }
                case R.id.btnLibUser: {
                    highlightTab(libUserButton, suwonUserButton);

                    oneLoginYn = "N";

                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Checks input in this order: id, password, favourite library. The first empty value shows an
     * alert and stops. Input is trimmed first, so an id of "  " becomes "" and is rejected.
     */
    private void requestLogin() {
        if (!isLoginEnable) return;

        String userId = idEdit.getText().toString().trim();
        String userPw = pwEdit.getText().toString().trim();
        boolean isAutoLogin = autoLoginCheck.isSelected();
        String autoLoginYn;

        if (userId.length() == 0) {
            LibUtils.showAlert(SettingsLoginActivity.this, "알림", "아이디를 입력하세요.", "확인");
            return;
        }

        if (userPw.length() == 0) {
            LibUtils.showAlert(SettingsLoginActivity.this, "알림", "패스워드를 입력하세요.", "확인");
            return;
        }

        if (currentLibCode == null) {
            LibUtils.showAlert(SettingsLoginActivity.this, "알림", "자주가는 도서관을 선택하세요.", "확인");
            return;
        }

        // The selected state of the auto-login image becomes the "Y"/"N" flag sent to the server.
        if (!isAutoLogin) {
            autoLoginYn = "N";
        } else {
            autoLoginYn = "Y";
        }

        // Starts the two-task chain; LibraryListTask passes these values on to LoginTask.
        new LibraryListTask(userId, userPw, autoLoginYn).execute();
    }

    /**
     * Builds the popup with a header at position 0 followed by the stored libraries. Entries
     * missing a name or code get no item. It then restores the saved favourite library when logged
     * in, and sets currentLibCode in every case.
     */
    private void loadFavoriteLibrary() {
        final ArrayList myLibraryList = libraryStore.getLibraryList(2);

        libraryPopup = new CategoryPopup(getBaseContext());
        // At most three rows are visible at once; longer lists scroll.
        libraryPopup.setMaxVisible(3);

        PickerItem headerItem = new PickerItem();
        headerItem.setTitle("자주가는 도서관을 선택하세요.(필수)");
        libraryPopup.addItem(headerItem);

        for (int i = 0; i < myLibraryList.size(); i++) {
            if (((LibraryInfo2) myLibraryList.get(i)).getLibName() == null || ((LibraryInfo2) myLibraryList.get(i)).getLibCode() == null) {
                continue;
            }

            PickerItem item = new PickerItem();
            item.setTitle(((LibraryInfo2) myLibraryList.get(i)).getLibName());
            libraryPopup.addItem(item);
        }

        libraryPopup.setPickerListener(new CategoryPopup.PickerListener() {
            @Override
            public void onPicked(int position) {
                // position 0에 대한 선택 해제 처리
                if (position == 0) {
                    favoriteLibButton.setText("자주가는 도서관을 선택하세요.(필수)");

                    currentLibCode = null;

                } else {
                    // Position p above 0 is read as index p-1 of myLibraryList; the size check
                    // skips positions beyond the list.
                    if (myLibraryList != null && myLibraryList.size() > position - 1) {
                        LibraryInfo2 libraryInfo = (LibraryInfo2) myLibraryList.get(position - 1);
                        favoriteLibButton.setText(libraryInfo.getLibName());

                        currentLibCode = libraryInfo.getLibCode();
                    }
                }

                libraryPopup.dismiss();
            }
        });

        String myLibraryCode = null;
        // The saved code is shown only when logged in and when it resolves to a location with a
        // name; every other case shows the placeholder text and leaves the code null.
        if (isLogin) {
            String userLibraryCode = libraryStore.getUserLibCode(); // 자주가는 도서관 코드 불러오기

            if (userLibraryCode != null && userLibraryCode.trim().length() != 0) {
                LibraryInfo2 libraryLocation = libraryStore.getLibraryLocation(userLibraryCode); // 도서관 위치 정보
                if (libraryLocation != null && libraryLocation.getLibName() != null) {
                    String libraryName = libraryLocation.getLibName();
                    myLibraryCode = userLibraryCode;
                    favoriteLibButton.setText(libraryName);
                } else {
                    favoriteLibButton.setText("자주가는 도서관을 선택하세요.(필수)");
                }
            } else {
                favoriteLibButton.setText("자주가는 도서관을 선택하세요.(필수)");
            }
        } else {
            favoriteLibButton.setText("자주가는 도서관을 선택하세요.(필수)");
        }
        // Overwrites any earlier selection; after logout this sets it to null because isLogin is
        // already false.
        currentLibCode = myLibraryCode; // 자주가는 도서관 코드
    }

    /**
     * The first button gets the highlight colour with white text, and the second gets a white
     * background with black text.
     */
    private void highlightTab(Button button1, Button button2) {
        button1.setBackgroundColor(Color.parseColor("#3D89F5"));
        button1.setTextColor(Color.WHITE);

        button2.setBackgroundColor(Color.WHITE);
        button2.setTextColor(Color.BLACK);
    }

    /**
     * Shows an alert whose button closes it and clicks btnMainLib. It is used after a successful
     * login and after logout. A failure to show the alert is only printed.
     */
    private void showMessage(String title, String message, String buttonText) {
        try {
            androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(SettingsLoginActivity.this);
            ab.setTitle(title);
            ab.setMessage(message);
            ab.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    findViewById(R.id.btnMainLib).performClick();
                }
            });

            ab.create();
            ab.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
        } catch (IllegalArgumentException e) {
            System.out.println("예외 발생");
        }

    }

    /**
     * Forces the font scale to 1.0 and sets scaledDensity equal to density, so the system font
     * size setting has no effect here. For example, with density 3.0 and a user scale of 1.3,
     * scaledDensity becomes 3.0 instead of 3.9. The given context's resources are changed in place
     * and the same context is returned.
     */
    private Context resetFontScale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        config.fontScale = 1.0f;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        metrics.scaledDensity = config.fontScale * metrics.density;

        context.getResources().updateConfiguration(config, metrics);

        return context;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the fixed font scale before the activity's resources are used.
        super.attachBaseContext(resetFontScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_login);

        super.onCreate(savedInstanceState);

        // Must come before loadFavoriteLibrary and the certification check below, since both read
        // from it.
        libraryStore = new LibraryDbHelper(getBaseContext());

        idEdit = findViewById(R.id.editUserId);
        pwEdit = findViewById(R.id.editUserPw);
        autoLoginCheck = findViewById(R.id.imageAutoLogin);
        favoriteLibButton = findViewById(R.id.btnMyFavoriteLib);
        loginButton = findViewById(R.id.btnLogin);
        signOneButton = findViewById(R.id.btnSignOneUser);
        suwonUserButton = findViewById(R.id.btnSuwonUser);
        libUserButton = findViewById(R.id.btnLibUser);

        autoLoginCheck.setOnClickListener(clickListener);
        favoriteLibButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        signOneButton.setOnClickListener(clickListener);
        suwonUserButton.setOnClickListener(clickListener);
        libUserButton.setOnClickListener(clickListener);

        findViewById(R.id.btnFindId).setOnClickListener(clickListener);
        findViewById(R.id.btnFindPw).setOnClickListener(clickListener);
        findViewById(R.id.btnReplaceId).setOnClickListener(clickListener);

        // Auto-login starts selected; a stored login below may replace this with the saved
        // preference.
        autoLoginCheck.setSelected(true);

        pwEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's done action or an Enter key press submits the form;
                // returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    requestLogin();
                    return true;
                }
                return false;
            }
        });

        // A stored certify flag of "Y" is treated as an existing login. The fields are filled from
        // stored values and the button shows logout.
        String isCertify = libraryStore.getCertifyYn();

        if (isCertify != null && isCertify.equalsIgnoreCase("Y")) {
            String loginId = LibUtils.getUserId(getBaseContext(), false);
            String loginPwd = LibUtils.getSessionInfo(getBaseContext());

            String sessionUserId = LibUtils.getSessionValue(SettingsLoginActivity.this);
            String isAutoLogin = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.auto_login));
            String loginName = LibUtils.getLoginValueOr(getBaseContext(), loginId);

            idEdit.setText(loginName);
            pwEdit.setText(loginPwd);

            autoLoginCheck.setSelected(isAutoLogin.equalsIgnoreCase("Y"));
            this.isLogin = true;
            loginButton.setBackgroundResource(R.drawable.btn_popup_logout);
            loginButton.setContentDescription("로그아웃");

            // The id-replace and sign-up buttons appear only when the session value matches the
            // shown login name, ignoring case.
            if (sessionUserId.equalsIgnoreCase(loginName)) {
                findViewById(R.id.btnReplaceId).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSignOneUser).setVisibility(View.VISIBLE);
            }

            // Restores the account type saved by the last login and highlights the matching tab.
            oneLoginYn = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.one_login_yn));

            if (oneLoginYn.equals("Y")) {
                highlightTab(suwonUserButton, libUserButton);
            } else {
                highlightTab(libUserButton, suwonUserButton);
            }

        } else {
            // Without a stored login, the library-account tab is selected and the sign-up button
            // is shown.
            highlightTab(libUserButton, suwonUserButton);
            findViewById(R.id.btnSignOneUser).setVisibility(View.VISIBLE);
        }

        // Runs last so that isLogin is already set and the saved library can be restored.
        loadFavoriteLibrary();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the header view states again on every resume.
        findViewById(R.id.layoutLogo).setVisibility(View.VISIBLE);
        findViewById(R.id.btnMyLibrary).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutClose).setVisibility(View.INVISIBLE);
    }

    /**
     * Asks for confirmation first. On confirm it removes the saved users, rebuilds the popup,
     * which now resets to no library, clears both fields, switches the button to login, and blanks
     * the current library code and all five family-user preferences before showing a message.
     */
    private void confirmLogout() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("알림");
            alert.setMessage("로그아웃 하시겠습니까?");
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int from) {
                    dialog.dismiss();
                    // A new helper instance is created here; the removal goes through it rather
                    // than through the activity's libraryStore field.
                    LibraryDbHelper libraryStore = new LibraryDbHelper(getBaseContext());
                    libraryStore.clearUsers();
                    isLogin = false;

                    loadFavoriteLibrary();

                    idEdit.setText("");
                    pwEdit.setText("");

                    loginButton.setBackgroundResource(R.drawable.btn_popup_login);

                    LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.current_lib_code), "");
                    LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_id), "");
                    LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_pw), "");
                    LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_name), "");
                    LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_no), "");
                    LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.family_user_reckey), "");

                    showMessage("알림", "로그아웃되었습니다.", "확인");

                }
            });

            alert.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.create();
            alert.show();

        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
        }
    }

    @Override
    public void recreate() {
        // The id and password fields are emptied right after super.recreate returns.
        super.recreate();
        idEdit.setText("");
        pwEdit.setText("");
    }
}
