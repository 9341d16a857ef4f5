/*
 * Shows a frameless login dialog where the user enters an ID and password, picks a favorite
 * library and picks one of two account types, tracked in oneUserMode as "N" or "Y". The login
 * button and the keyboard's done or Enter action both call attemptLogin, which checks the input
 * and starts LibraryListTask. When that task finishes it always starts LoginTask, even if its
 * fetch failed. LoginTask encrypts the password when it can, calls the login service, and saves
 * user data to preferences and LibraryDbHelper. Back on the main thread it picks the follow-up
 * dialog. inputEnabled stays false while the tasks run.
 */
package app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import crypto.CryptoHelper;
import app.fragment.FragmentNavigator;
import app.library.parse.LibraryResponseParser;
import app.main.ApiClient;
import app.main.MainActivity;
import app.model.BookInfo2;
import app.model.LibraryInfo2;
import api.ApiResponse;
import app.userdb.LibraryDbHelper;
import picker.CategoryPopup;
import picker.PickerItem;
import ebook.fragment.LoginWebFragment;
import eco.app.suwonlibrary.R;
import helper.LibUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Popup dialog for logging in as a library member or an integrated member.
 */
public class LoginPopupFragment extends DialogFragment {

    /**
     * Spinner owned by LoginTask while the login request runs; LibraryListTask uses its own field
     * of the same name, so the two dialogs never share this reference.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Created in onCreateView before initFavoriteLibrary runs, which needs it. Supplies the
     * picker's library list and the certify flag, and receives the saved user and library data.
     */
    private LibraryDbHelper libraryStore = null;


    /**
     * Built by initFavoriteLibrary; row 0 is the prompt and the listener maps a picked row index i
     * to list entry i - 1.
     */
    private CategoryPopup favoriteLibPopup = null;

    private LinearLayout loginLayout = null;
    private EditText userIdInput = null;
    private EditText userPwInput = null;
    private ImageView autoLoginCheck = null;

    private Button findButton = null;
    private Button suwonUserButton = null;
    /**
     * Starts as "N" to match the button toggled on in onCreateView. It is sent as oneUserYn, picks
     * the find-ID and find-password URLs, decides the argument order of saveUserInfo and is stored
     * as the one_login_yn preference.
     */
    private String oneUserMode = "N";
    private Button libUserButton = null;

    private Button favoriteLibButton = null;

    /**
     * Cleared by both tasks in onPreExecute and set back by LoginTask when it ends or is
     * cancelled; while false, login, the library picker and the auto-login toggle ignore taps.
     */
    private boolean inputEnabled = true;

    /**
     * Null until a library is picked and reset to null by picker row 0 and by initFavoriteLibrary;
     * attemptLogin refuses to continue while it is null.
     */
    private String favoriteLibCode = null;
    /**
     * Replaced wholesale by LibraryListTask.doInBackground with the fetched list, then scanned by
     * LoginTask to find the manage code of the picked library.
     */
    ArrayList<LibraryInfo2> libraryList = new ArrayList<>();
    /**
     * Filled by LoginTask.doInBackground from the libraryList entry whose code matches the picked
     * one; if nothing matches it keeps its earlier value, and it is written to the lib_manage_code
     * preference only for a regular member.
     */
    private String favoriteLibManageCode = null;

    /**
     * One listener serves every control and dispatches on the view ID; taps on layoutLogin match
     * no case, so they are consumed without effect instead of reaching the dialog behind.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = null;
            switch (v.getId()) {
                case R.id.btnFindId:
                    // Each account type has its own find-ID page, chosen by the current mode
                    // rather than by which button looks selected.
                    if (oneUserMode.equals("Y")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_id)));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_id_lib)));
                    }
                    startActivity(intent);
                    break;
                case R.id.btnFindPw:
                    if (oneUserMode.equals("Y")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_pw)));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_find_pw_lib)));
                    }
                    startActivity(intent);
                    break;
                case R.id.btnSignOneUser:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_suwon_sign_one_user)));
                    startActivity(intent);
                    break;
                case R.id.btnLibUser:
                    // The button colours and oneUserMode are updated together so the mode sent to
                    // the server always matches the highlighted button.
                    toggleUserTypeButtons(libUserButton, suwonUserButton);
                    oneUserMode = "N";
                    break;
                case R.id.btnSuwonUser:
                    toggleUserTypeButtons(suwonUserButton, libUserButton);
                    oneUserMode = "Y";
                    break;
                case R.id.btnLogin:
                    attemptLogin();
                    break;
                case R.id.btnMyFavoriteLib:
                    if (!inputEnabled) return;
                    // Hides the soft keyboard through the password field's window token before the
                    // picker opens from the tapped button.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(userPwInput.getWindowToken(), 0);

                    // Null only if initFavoriteLibrary has not run, in which case the tap does
                    // nothing.
                    if (null != favoriteLibPopup) {
                        favoriteLibPopup.show(v);
                    }
                    break;
                case R.id.imageAutoLogin:
                    if (!inputEnabled) return;
                    // The selected state of this image is itself the auto-login flag that
                    // attemptLogin reads; no separate boolean is kept.
                    if (autoLoginCheck.isSelected()) {
                        autoLoginCheck.setSelected(false);
                    } else {
                        autoLoginCheck.setSelected(true);
                    }
                    break;

                case R.id.imageClose:
                    dismiss();
                    break;
            }
        }
    };


    /**
     * Checks, in order, the ID, the password and the picked library, showing an alert and
     * returning at the first that is missing. Both fields are trimmed first, so input of only
     * spaces counts as empty. On success it starts the LibraryListTask → LoginTask chain, and the
     * inputEnabled guard stops a second chain while one is running.
     */
    private void attemptLogin() {
        if (!inputEnabled) return;
        String userId = userIdInput.getText().toString().trim();
        String userPw = userPwInput.getText().toString().trim();

        // 자동 로그인 정보 가져오기
        boolean isAutoLogin = autoLoginCheck.isSelected();

        if (userId.length() == 0) {
            LibUtils.showAlert(getActivity(), "알림", "아이디를 입력하세요.", "확인");
            return;
        }

        if (userPw.length() == 0) {
            LibUtils.showAlert(getActivity(), "알림","패스워드를 입력하세요.", "확인");
            return;
        }

        // The server expects the flag as "Y" or "N", so the checkbox state becomes a string before
        // it is handed to the tasks.
        String autoLoginYn = "N";
        if (isAutoLogin) {
            autoLoginYn = "Y";
        }

        if (favoriteLibCode == null) {
            LibUtils.showAlert(getActivity(), "알림","자주가는 도서관을 선택하세요.", "확인");
            return;
        }

        // Login does not start here; LibraryListTask first refreshes libraryList so LoginTask can
        // look up the manage code of favoriteLibCode, then starts LoginTask with these three
        // values.
        new LibraryListTask(userId, userPw, autoLoginYn).execute();
    }

    /**
     * Loads the libraries from getLibraryList(2) and fills the picker with a prompt row followed
     * by one row per library that has both a name and a code. The listener keeps the same list it
     * was built from. It ends by resetting the button text and favoriteLibCode, so every new view
     * starts with no library chosen.
     */
    private void initFavoriteLibrary() {
        ArrayList<LibraryInfo2> favoriteLibraryList = libraryStore.getLibraryList(2);
        favoriteLibPopup = new CategoryPopup(getActivity().getBaseContext());
        PickerItem item = new PickerItem();
        item.setTitle("자주가는 도서관을 선택하세요.(필수)");

        if (null != favoriteLibPopup) {
            favoriteLibPopup.setMaxVisible(3);
            favoriteLibPopup.addItem(item);
            for (int i = 0; i < favoriteLibraryList.size(); i++) {
                if (favoriteLibraryList.get(i).getLibName()==null|| favoriteLibraryList.get(i).getLibCode() == null) {
                    continue;
                }
                PickerItem pickerItem = new PickerItem();
                pickerItem.setTitle(favoriteLibraryList.get(i).getLibName());
                favoriteLibPopup.addItem(pickerItem);
            }

            favoriteLibPopup.setPickerListener(new CategoryPopup.PickerListener() {
                @Override
                public void onPicked(int index) {
                    // 자주가는 도서관 설정
                    if (index == 0) {
                        // Picking the prompt row clears the choice so attemptLogin will block
                        // again.
                        favoriteLibButton.setText("자주가는 도서관을 선택하세요.(필수)");
                        favoriteLibCode = null;

                    } else {
                        // Row index is shifted by one for the prompt row: picking row 2 selects
                        // list entry 1. If index - 1 is past the end, the button and code stay as
                        // they were, but the popup still closes below.
                        if (favoriteLibraryList != null && favoriteLibraryList.size() > index - 1) {
                            LibraryInfo2 library = favoriteLibraryList.get(index - 1);
                            // 지정한 아이템을 대표 도서관으로 변경
                            favoriteLibButton.setText(library.getLibName());
                            favoriteLibCode = library.getLibCode();
                        }
                    }

                    favoriteLibPopup.dismiss();
                }
            });
        }

        // Runs even when the popup could not be built, so the button never shows a stale library
        // name.
        favoriteLibButton.setText("자주가는 도서관을 선택하세요.(필수)");
        favoriteLibCode = null;

    }

    /**
     * Highlights the chosen account-type button with a #3D89F5 fill and white text and resets the
     * other to white with black text.
     */
    private void toggleUserTypeButtons(Button selectedButton, Button unselectedButton) {
        selectedButton.setBackgroundColor(Color.parseColor("#3D89F5"));
        selectedButton.setTextColor(Color.WHITE);

        unselectedButton.setBackgroundColor(Color.WHITE);
        unselectedButton.setTextColor(Color.BLACK);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 1500 ms after the dialog starts, tells accessibility services that the ID field has
        // focus, so a screen reader lands on the first input.
        Runnable command = new Runnable() {
            public void run() {
                userIdInput.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        userIdInput.postDelayed(command, 1500);
    }


    /**
     * Expects exactly three strings: ID, password and auto-login flag. doInBackground stores them
     * in fields so onPostExecute can reuse the ID and password. isMulti, loginSuccess and
     * favoriteLibCode carry results from the background thread to the main thread.
     */
    private class LoginTask extends AsyncTask<String, Integer, ApiResponse> {

        private String userId = null;
        private String userPw = null;
        private String autoLogin = null;
        /**
         * Shadows the fragment field of the same name; doInBackground copies the fragment's value
         * in and the regular-member branch of onPostExecute reads this copy.
         */
        private String favoriteLibCode = null;
        /**
         * Becomes "Y" when the response's address field is "Y"; doInBackground then returns early
         * without saving anything.
         */
        private String isMulti = "N";
        /**
         * True only when doInBackground actually saved the user, which needs count, code and
         * userId in the response to be non-null; otherwise a Y/A response leads to the
         * invalid-data alert.
         */
        private boolean loginSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            inputEnabled = false;
            loginSuccess = false;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다." );
            // Cancelling the spinner cancels the task, so onPostExecute is skipped and onCancelled
            // re-enables input instead.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });

            // show throws when the activity window is gone; the exception is swallowed so the
            // request still runs without a spinner.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                System.out.println("예외 발생");
            } catch (IllegalArgumentException e) {
                System.out.println("예외 발생");
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation is the only path besides onPostExecute that restores input, so without
            // this the form would stay locked after a cancelled login.
            inputEnabled = true;
        }

        @Override
        protected void onPostExecute(final ApiResponse result) {
            // The spinner is closed only if still showing and the task was not cancelled. If
            // dismiss throws, the handler returns at once, so the result is not processed and
            // inputEnabled is not restored.
            if (null != progressDialog && true == progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                }
                catch (WindowManager.BadTokenException e) {
                    System.out.println("예외 발생");
                    return;
                }
                catch (IllegalArgumentException e) {
                    System.out.println("예외 발생");
                    return;
                }
            }

            // Three outcomes: a null or unsuccessful response gives the communication-error alert;
            // result code Y or A goes to success handling; any other code gets a redirect offer or
            // an error alert. A Y/A response with null data shows nothing, but input is still
            // re-enabled.
            if(result!=null && result.isSuccess()){
                if(result.getResultCode() != null && (result.getResultCode().equalsIgnoreCase("Y") || result.getResultCode().equalsIgnoreCase("A"))) {
                    if (result.getData() != null) {
                        LibUtils.resetFailCount(getActivity());
                        // Extra-information case: shows the name from the response in a dialog the
                        // user can't cancel. Confirming closes this popup and opens
                        // LoginWebFragment with the auth URL, the entered ID and password, and the
                        // email from the response.
                        if (isMulti.equals("Y")) {
                            BookInfo2 bookInfo = (BookInfo2) result.getData();
                            AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity())
                                    .setTitle("알림")
                                    .setMessage(bookInfo.getName())
                                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dismiss();

                                            LoginWebFragment f =  LoginWebFragment.newInstance(getResources().getString(R.string.url_my_inf_auth), userId, userPw, bookInfo.getEmail());
                                            FragmentNavigator.replaceDetailFragment(getActivity(), f, "");
                                        }
                                    }).setCancelable(false);
                            AlertDialog dialog=builder.create();
                            dialog.show();
                        } else if (loginSuccess) {
                            String libCode;
                            String libManageCode;
                            // Result code "A" with the library-member mode selected. The user can
                            // clear stored users and open an external login page in the browser,
                            // or continue: set the library preferences, force one_login_yn to "N"
                            // and open the card popup.
                            if (result.getResultCode().equalsIgnoreCase("A")) {   // 통합회원 처리
                                if(oneUserMode.equals("N")){
                                    AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("알림");
                                    builder.setMessage(result.getMessage() );
                                    builder.setPositiveButton("전환하기", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            libraryStore.clearUsers();
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.library.example/sk/member/login.asp"));
                                            startActivity(intent);
                                            cancel(true);
                                            dialogInterface.dismiss();
                                        }
                                    });

                                    builder.setNegativeButton("다음에", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // 대표 도서관을 변경한다.
                                            String libCode = libraryStore.getUserLibCode();
                                            String libManageCode = null;
                                            // Keeps the stored user library code with manage code
                                            // "MA". If that code is null or blank, it takes the
                                            // code and manage code of the first favorite library.
                                            // With no favorites, the code stays as read and the
                                            // manage code is "MA". Example: stored code "" and
                                            // favorites [code c1, manage m1] give c1 and m1.
                                            if (libCode == null || libCode.trim().length()==0) {
                                                ArrayList<LibraryInfo2> favoriteLibraryList = libraryStore.getLibraryList(2);
                                                if (favoriteLibraryList != null && favoriteLibraryList.size()>0) {
                                                    libCode = favoriteLibraryList.get(0).getLibCode();
                                                    libManageCode = favoriteLibraryList.get(0).getLibManageCode();
                                                } else {
                                                    libManageCode = "MA";
                                                }
                                            } else {
                                                libManageCode = "MA";
                                            }

                                            LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_code), libCode);
                                            LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_manage_code), libManageCode);
                                            LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.one_login_yn), "N");


                                            FragmentManager fm = getActivity().getSupportFragmentManager();
                                            LibCardFragment libCardFragment = new LibCardFragment();
                                            libCardFragment.show(fm, "cardPopup");
                                            dismiss();

                                            dialogInterface.dismiss();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.create().show();
                                } else {
                                    // 대표 도서관을 변경한다.
                                    libCode = libraryStore.getUserLibCode();
                                    libManageCode = null;
                                    // Same library fallback as the "next time" button above, but
                                    // applied at once because the account-type mode is already
                                    // "Y".
                                    if (libCode == null || libCode.trim().length()==0) {
                                        ArrayList<LibraryInfo2> favoriteLibraryList = libraryStore.getLibraryList(2);
                                        if (favoriteLibraryList != null && favoriteLibraryList.size()>0) {
                                            libCode = favoriteLibraryList.get(0).getLibCode();
                                            libManageCode = favoriteLibraryList.get(0).getLibManageCode();
                                        } else {
                                            libManageCode = "MA";
                                        }
                                    } else {
                                        libManageCode = "MA";
                                    }

                                    LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_code), libCode);
                                    LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_manage_code), libManageCode);

                                    showMessageDialog(getActivity(), "알림", result.getMessage(), "확인");
                                }
                            } else { // 일반 회원
                                // Regular member: the library picked in the popup becomes the
                                // current one, paired with the manage code that doInBackground
                                // found in libraryList.
                                libCode = favoriteLibCode;
                                libManageCode = favoriteLibManageCode;
                                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_code), libCode);
                                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_manage_code), libManageCode);

                                showMessageDialog(getActivity(), "알림", result.getMessage(), "확인");
                            }

                            // Runs right after the dialogs above are shown, not when they are
                            // closed, so the preferences and MainActivity's login and library
                            // buttons update at once.
                            LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.one_login_yn), oneUserMode);
                            LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.auto_login), autoLogin);

                            ((MainActivity)getActivity()).updateLoginButton();
                            ((MainActivity)getActivity()).refreshLibraryButton();

                        } else {
                            // Result code was Y or A but the user was not saved, because count,
                            // code or userId was missing.
                            LibUtils.showAlert(getActivity(), "오류","데이터가 올바르지 않습니다.", "확인");

                        }
                    }
                } else {
                    if (result.getRedirectUrl() != null && !result.getRedirectUrl().isEmpty() && result.getRedirectUrl().contains("www.")) {

                        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("알림");
                        builder.setMessage(result.getMessage() );
                        builder.setPositiveButton("바로가기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                libraryStore.clearUsers();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getRedirectUrl()));
                                startActivity(intent);
                                cancel(true);
                                dialogInterface.dismiss();
                            }
                        });


                        builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // closing is handled by the dialog itself
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog dialog=builder.create();
                        dialog.show();

                    } else {
                        String errorMessage = null;
                        if (result.getMessage() == null || result.getMessage().length() == 0) {
                            errorMessage = "인증 되지 않았습니다.";
                        } else {
                            errorMessage = result.getMessage();
                        }

                        LibUtils.showAlert(getActivity(), "오류", errorMessage, "확인");

                    }
                }
                // Re-enables input for every successful response, including those that only opened
                // a dialog, so the form is usable again if the user stays.
                inputEnabled = true;
            } else {
                LibUtils.showAlert(getActivity(),"오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                inputEnabled = true;
            }




        }

        @Override
        protected ApiResponse doInBackground(String... strings) {
            // Anything other than the ID, password and flag returns null, which onPostExecute
            // reports as a communication error.
            if (strings.length != 3) {
                return null;
            }

            userId = strings[0];
            userPw = strings[1];
            autoLogin = strings[2];
            ApiResponse loginResponse = null;
            String encrypt_user_pw = userPw;
            String encrypt_yn = "N";
            if(userId!=null && userPw!=null){

                // The ID and the password, encrypted or plain, are both URL-encoded before they go
                // into the query string.
                String encodedUserId = LibUtils.encodeUrl(userId);
                try {
                    CryptoHelper cryptoHelper =new CryptoHelper(getActivity().getApplicationContext());
                    cryptoHelper.init();
                    encrypt_user_pw=cryptoHelper.encrypt(userPw);
                    encrypt_yn = "Y";
                } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                        | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException
                        | IOException e) {
                    // the plain password is sent with encryptYn=N
                }

                String encodedUserPw = LibUtils.encodeUrl(encrypt_user_pw);
                // favoriteLibCode is read from the outer fragment here because the task's own
                // field is only filled further down, after the response arrives.
                StringBuffer url = new StringBuffer();
                url.append(getResources().getString(R.string.url_suwon_web))
                .append("serviceName=MB_03_01_01_SERVICE")
                .append("&libUserId="+ encodedUserId)
                .append("&libUserPw="+ encodedUserPw)
                .append("&encryptYn="+ encrypt_yn)
                .append("&autoLoginYn="+ autoLogin)
                .append("&oneUserYn=" + oneUserMode)
                .append("&favoriteLibCode="+ LoginPopupFragment.this.favoriteLibCode)
                .append("&deviceType="+ getResources().getString(R.string.device_type));

                loginResponse = LibraryResponseParser.parseLoginInfo(url.toString());
                // Saving and the library refresh happen only for result code Y or A, matched
                // ignoring case, with non-null data; any other response is returned untouched for
                // onPostExecute to report.
                if(loginResponse.getResultCode()!=null && (loginResponse.getResultCode().equalsIgnoreCase("Y") || loginResponse.getResultCode().equalsIgnoreCase("A")) && loginResponse.getData() != null){
                    BookInfo2 bookInfo = (BookInfo2) loginResponse.getData();

                    // Returns before any save so the extra-information flow in onPostExecute
                    // starts with nothing stored.
                    if(bookInfo.getAddress().equals("Y")){	// 추가 정보 등록 페이지
                        isMulti = "Y";

                        return loginResponse;
                    }

                    // 저장된 정보 업데이트
                    if(getActivity()!=null && bookInfo.getCount()!=null && bookInfo.getCode()!=null && bookInfo.getUserId()!=null){
                        LibUtils.putStringPref(getActivity(), getResources().getString(R.string.family_user_id), bookInfo.getCount());
                        LibUtils.putStringPref(getActivity(), getResources().getString(R.string.family_user_pw), bookInfo.getStatus());
                        LibUtils.putStringPref(getActivity(), getResources().getString(R.string.family_user_name), bookInfo.getMessage());
                        LibUtils.putStringPref(getActivity(), getResources().getString(R.string.family_user_no), bookInfo.getUserId());
                        LibUtils.putStringPref(getActivity(), getResources().getString(R.string.family_user_reckey), bookInfo.getPhone());


                        // The two modes differ only in argument order: in mode "Y" the response's
                        // count goes first and the typed ID third, in mode "N" the typed ID goes
                        // first and the count third.
                        if (oneUserMode.equals("Y")) {
                            // 통합 회원
                            libraryStore.saveUserInfo(getActivity(), bookInfo.getCount(), userPw, userId, bookInfo.getCode(), bookInfo.getUserId(), "Y");
                        } else {
                            // 회원계정
                            libraryStore.saveUserInfo(getActivity(), userId, userPw, bookInfo.getCount(), bookInfo.getCode(), bookInfo.getUserId(), "Y");
                        }
                        LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.auto_login), autoLogin);
                        LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.rec_key), bookInfo.getPhone());

                        loginSuccess = true;
                    }

                    //  대표도서관 정보 초기화
                    LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.current_lib_code), "");

                    // The second payload is cast to a library list without a check and handed
                    // straight to the database helper.
                    ArrayList<LibraryInfo2> list =  (ArrayList<LibraryInfo2>)loginResponse.getSecondData();
                    libraryStore.saveUserLibraries(list);

                    // Matches codes ignoring case, and the last match wins. Example: picked "ab"
                    // and a list entry "AB" with manage code "M1" give favoriteLibManageCode "M1".
                    // If LibraryListTask failed, libraryList holds its earlier contents, possibly
                    // empty, and the manage code is left unchanged.
                    favoriteLibCode = LoginPopupFragment.this.favoriteLibCode;
                    for(int i = 0; i < libraryList.size(); i++) {
                        if(libraryList.get(i).getLibCode().equalsIgnoreCase(favoriteLibCode)){
                            favoriteLibManageCode = libraryList.get(i).getLibManageCode();
                        }
                    }
                }
            }
            return loginResponse;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }



    /**
     * First step of every login. It refreshes libraryList behind a spinner the user can't cancel
     * and then always starts LoginTask with the values passed to its constructor.
     */
    private class LibraryListTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog = null;
        private String userId;
        private String userPw;
        private String autoLogin;

        public LibraryListTask(String userId, String userPw, String autoLogin){
            this.userId =  userId;
            this.userPw = userPw;
            this.autoLogin = autoLogin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Input stays disabled from here until LoginTask finishes, because LoginTask's
            // onPreExecute clears it again and only its end or cancellation restores it.
            inputEnabled = false;

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("도서관 정보 생성 중입니다." );
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                System.out.println("예외 발생");
            } catch (IllegalArgumentException e) {
                System.out.println("예외 발생");
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (null != progressDialog && true == progressDialog.isShowing() && !isCancelled()) {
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

            // Runs whether or not the fetch succeeded; on failure LoginTask simply works with the
            // previous libraryList.
            new LoginTask().execute(userId, userPw, autoLogin);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            boolean success = true;

            // Requests the library list with the device type and the device ID from LibUtils.
            String url = getResources().getString(R.string.url_suwon_web) + "&serviceName=MB_01_01_01_SERVICE" +
                    "&deviceType=" + getResources().getString(R.string.device_type) +
                    "&deviceNumber=" + LibUtils.getDeviceId(getContext());
            ApiResponse response = ApiClient.request(url);
            // A null response or null data makes the task return false and leaves libraryList
            // untouched; the result is not used by onPostExecute.
            if (response == null || response.getData() == null) {
                success = false;
            } else {
                libraryList = (ArrayList<LibraryInfo2>) response.getData();
            }
            return success;
        }
    }

    /**
     * Shows a platform AlertDialog. Confirming opens LibCardFragment through the activity's
     * fragment manager and then closes this popup. A BadTokenException from show is swallowed, so
     * no card popup opens in that case.
     */
    private void showMessageDialog(final FragmentActivity activity, String title, String content, String confirmText) {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    FragmentManager fm = activity.getSupportFragmentManager();
                    LibCardFragment libCardFragment = new LibCardFragment();
                    libCardFragment.show(fm, "cardPopup");
                    dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the window animation on every resume, after the dialog window exists.
        getDialog().getWindow().setWindowAnimations(R.style.PopDialogTheme);
    }

    /**
     * When accessibility is enabled, announces that the login popup has opened. It then asks the
     * host to show its popup background, which onDestroy hides again. The cast means the host must
     * be MainActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (null != activity) {
            AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.getText().add("로그인 팝업 창 열림");
                am.sendAccessibilityEvent(event);
            }
        }
        ((MainActivity)getActivity()).showPopupBg();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Frameless style with the platform theme, so the layout alone defines the popup's look.
        setStyle(STYLE_NO_FRAME,android.R.style.Theme);
    }



    /**
     * Makes the window background transparent with ColorDrawable(0), binds the views and wires the
     * listener. It selects auto-login and the library-member button by default to match
     * oneUserMode "N". It hides the sign-up button when the stored certify flag is "N".
     * initFavoriteLibrary must follow the binding of libraryStore and favoriteLibButton, which it
     * uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.popup_login, container);

        libraryStore = new LibraryDbHelper(getActivity().getBaseContext());
        loginLayout = (LinearLayout) view.findViewById(R.id.layoutLogin);
        userIdInput = (EditText) view.findViewById(R.id.editUserId);
        userPwInput = (EditText) view.findViewById(R.id.editUserPw);
        autoLoginCheck = (ImageView) view.findViewById(R.id.imageAutoLogin);
        favoriteLibButton = (Button) view.findViewById(R.id.btnMyFavoriteLib);
        suwonUserButton = (Button) view.findViewById(R.id.btnSuwonUser);
        libUserButton = (Button) view.findViewById(R.id.btnLibUser);

        view.findViewById(R.id.imageClose).setOnClickListener(buttonClickListener);

        //팝업안 바탕 클릭 차단
        view.findViewById(R.id.layoutLogin).setOnClickListener(buttonClickListener);

        view.findViewById(R.id.btnLogin).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.btnSignOneUser).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.btnFindId).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.btnFindPw).setOnClickListener(buttonClickListener);
        autoLoginCheck.setOnClickListener(buttonClickListener);
        favoriteLibButton.setOnClickListener(buttonClickListener);
        suwonUserButton.setOnClickListener(buttonClickListener);
        libUserButton.setOnClickListener(buttonClickListener);

        autoLoginCheck.setSelected(true);
        toggleUserTypeButtons(libUserButton, suwonUserButton);

        String certifyYn = libraryStore.getCertifyYn();
        if(certifyYn!=null && certifyYn.equalsIgnoreCase("N")){
            view.findViewById(R.id.btnSignOneUser).setVisibility(View.GONE);
        }

        initFavoriteLibrary();

        userPwInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The done action or an Enter key press in the password field triggers the same
                // login as the button and consumes the event; other actions pass through.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        return view;

    }

    /**
     * Pairs with onAttach by hiding MainActivity's popup background; this also requires the host
     * to be MainActivity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)getActivity()).hidePopupBg();

    }
}
