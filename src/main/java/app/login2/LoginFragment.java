/*
 * Login screen fragment that collects an id, a password, a member type and a required favorite
 * library, then signs in through two chained background requests and saves the result.
 * onCreateView wires the controls to one shared click listener. When the local store reports a
 * certified user, it refills the fields and turns the main button into a logout button before it
 * builds the library picker. attemptLogin validates the input and starts LibraryInfoTask, which
 * loads the shared libraries list and then always starts LoginTask. LoginTask sends the
 * credentials, stores the returned user data in preferences and the local database, and updates
 * the UI. The canRequest flag blocks new requests and some controls from the first task's start
 * until LoginTask finishes or is cancelled.
 */
package app.login2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import crypto.CryptoHelper;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.library.parse.LibraryResponseParser;
import app.main.ApiClient;
import app.main.MainActivity;
import app.model.BookInfo2;
import app.model.LibraryInfo2;
import picker.CategoryPopup;
import picker.PickerItem;
import api.ApiResponse;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import helper.LibUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LoginFragment extends BaseFragment
{
    /**
     * Progress dialog of the fragment. LoginTask reads this outer field because it declares none
     * of its own; LibraryInfoTask shadows it with a private one.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Local database helper created in onCreateView. It supplies the certify flag, the library
     * list and the stored favorite library code, and it receives the saved user and user libraries
     * after a login.
     */
    private LibraryDbHelper userStore = null;

    private CategoryPopup libraryPopup = null;

    private EditText idField = null;
    private EditText pwField = null;
    private Button unusedButton = null;
    private Button oneUserButton = null;
    private Button libUserButton = null;
    /**
     * Member-type flag, "Y" or "N", switched by the two tab buttons. It is sent as the oneUserYn
     * request parameter and decides the argument order passed to saveUserInfo in LoginTask.
     */
    private String oneUserYn = "Y";
    private ImageView autoLoginImage = null;
    private Button libChoiceButton = null;
    private Button loginButton = null;
    /**
     * True once a login is shown as active. It makes the main button open the logout dialog
     * instead of attempting a login, and loadLibraryList reads it to decide whether to restore the
     * stored favorite library.
     */
    private boolean loggedIn = false;
    /**
     * Set false in both tasks' onPreExecute and set back to true only in LoginTask.onPostExecute
     * or onCancelled. While it is false, attemptLogin, the auto-login toggle and the library
     * picker do nothing.
     */
    private boolean canRequest = true;
    /**
     * Code of the favorite library picked in the popup or restored from the store. A null value
     * means nothing is chosen, and attemptLogin then refuses to proceed. It is also sent as a
     * request parameter.
     */
    private String favoriteLibCode = null;
    /**
     * Filled in LoginTask.doInBackground from the libraries entry whose code matches the favorite
     * code, then stored as the lib_manage_code preference on a "Y" result. It keeps its previous
     * value, null at first, when no entry matches.
     */
    private String libManageCode = null;
    /**
     * Written on the background thread by LibraryInfoTask when the request returns data. LoginTask
     * then reads it. If the request fails, the previous contents, initially empty, are searched
     * instead.
     */
    ArrayList<LibraryInfo2> libraries = new ArrayList<LibraryInfo2>();

    @Override
    public void onLibraryChanged(String libCode) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Besides inflating the layout, this sets the activity's default title and shows the logo
        // and close areas; onDestroyView restores the title bar afterwards.
        View view = inflater.inflate(R.layout.settings_fragment_login, container, false);

        ((MainActivity)getActivity()).showDefaultTitle();
        ((MainActivity)getActivity()).findViewById(R.id.layoutLogo).setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);

        userStore = new LibraryDbHelper(getActivity().getBaseContext());
        idField = (EditText)view.findViewById(R.id.editUserId);
        pwField = (EditText)view.findViewById(R.id.editUserPw);
        autoLoginImage = (ImageView)view.findViewById(R.id.imageAutoLogin);
        libChoiceButton = (Button)view.findViewById(R.id.btnMyFavoriteLib);
        loginButton = (Button)view.findViewById(R.id.btnLogin);
        oneUserButton = (Button)view.findViewById(R.id.btnSuwonUser);
        libUserButton = (Button)view.findViewById(R.id.btnLibUser);

        autoLoginImage.setOnClickListener(clickListener);
        libChoiceButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        oneUserButton.setOnClickListener(clickListener);
        libUserButton.setOnClickListener(clickListener);
        view.findViewById(R.id.btnFindId).setOnClickListener(clickListener);
        view.findViewById(R.id.btnFindPw).setOnClickListener(clickListener);

        view.findViewById(R.id.btnReplaceId).setOnClickListener(clickListener);
        view.findViewById(R.id.btnSignOneUser).setOnClickListener(clickListener);

        // Auto-login starts selected; the certified branch below may override it with the stored
        // preference.
        autoLoginImage.setSelected(true);

        // The first member-type tab starts highlighted, matching the initial oneUserYn value of
        // "Y".
        highlightTab(oneUserButton, libUserButton);

        pwField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME done action or a hardware Enter key submits the form. Returning
                // true consumes the event so the keyboard action is not handled twice.
                if (actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Only a stored certify flag of "Y", compared ignoring case, counts as logged in; null or
        // any other value takes the else branch, which shows only the sign-up button.
        String loginYn = userStore.getCertifyYn();
        if (loginYn != null && loginYn.equalsIgnoreCase("Y")) {
            String pref_user_id = LibUtils.getUserId(getActivity().getBaseContext(), false);
            String pref_user_pw = LibUtils.getSessionInfo(getActivity().getBaseContext());
            String sessionUserId = LibUtils.getSessionValue(getActivity());
            String pref_auto_login = LibUtils.getPrefString(getActivity().getBaseContext(), getResources()
                    .getString(R.string.auto_login));

            // The id shown in the field comes from getLoginValueOr given the stored preference id.
            // The comparison below with the session value decides whether the id-replace and
            // sign-up buttons appear.
            String loginUid = LibUtils.getLoginValueOr(getContext(), pref_user_id);
            idField.setText(loginUid);
            pwField.setText(pref_user_pw);
            // The stored auto-login preference counts as on only when it equals "Y" ignoring case;
            // a missing preference leaves it off.
            autoLoginImage.setSelected((pref_auto_login != null && pref_auto_login.equalsIgnoreCase("Y")) ? true
                    : false);
            loggedIn = true;
            loginButton.setBackgroundResource(R.drawable.btn_popup_logout);
            loginButton.setContentDescription("\uB85C\uADF8\uC544\uC6C3");
            if (sessionUserId.equalsIgnoreCase(loginUid)) {
                view.findViewById(R.id.btnReplaceId).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btnSignOneUser).setVisibility(View.VISIBLE);
            }
        } else {
            view.findViewById(R.id.btnSignOneUser).setVisibility(View.VISIBLE);
        }

        // Must run after loggedIn is set above, because loadLibraryList restores the stored
        // favorite library only when loggedIn is true.
        loadLibraryList();
        return view;
    }

    /**
     * Single click handler for every control, dispatched on view id. The auto-login and
     * favorite-library cases return early while a request is running, but the member-type tabs and
     * the external links stay active.
     */
    private final View.OnClickListener clickListener =
            new View.OnClickListener() {
                @SuppressLint("NonConstantResourceId")
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btnLogin:
                            // The same button serves as login or logout depending on loggedIn,
                            // whose value also decides which background drawable the button shows.
                            if (loggedIn) {
                                confirmLogout();
                            } else {
                                attemptLogin();
                            }
                            break;

                        case R.id.imageAutoLogin:
                            if(!canRequest) {
                                return;
                            }

                            // Toggles the selection and writes the new state to the auto_login
                            // preference at once, so it persists even if no login is attempted.
                            if (autoLoginImage.isSelected()) {
                                autoLoginImage.setSelected(false);
                                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.auto_login), "N");
                            } else {
                                autoLoginImage.setSelected(true);
                                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.auto_login), "Y");
                            }
                            break;

                        case R.id.btnMyFavoriteLib:
                            if(!canRequest) {
                                return;
                            }
                            // Hides the soft keyboard, using the password field's window token,
                            // before the popup opens so the popup is not covered.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(pwField.getWindowToken(), 0);

                            if (libraryPopup != null) {
                                libraryPopup.show(v);
                            }
                            break;

                        case R.id.btnSuwonUser:
                            highlightTab(oneUserButton, libUserButton);
                            oneUserYn = "Y";
                            break;

                        case R.id.btnLibUser:
                            highlightTab(libUserButton, oneUserButton);
                            oneUserYn = "N";
                            break;

                        case R.id.btnFindId:
                            // The find-id and find-password links each open one of two web pages
                            // chosen by the current member type: "Y" uses the first resource,
                            // anything else the second.
                            if (oneUserYn.equals("Y")) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getResources().getString(R.string.url_suwon_find_id))));
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getResources().getString(R.string.url_suwon_find_id_lib))));
                            }
                            break;

                        case R.id.btnFindPw:
                            if (oneUserYn.equals("Y")) {

                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getResources().getString(R.string.url_suwon_find_pw))));
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getResources().getString(R.string.url_suwon_find_pw_lib))));
                            }
                            break;

                        case R.id.btnReplaceId:
                            IdReplaceFragment f = new IdReplaceFragment();
                            FragmentNavigator.showDetailWithMenu(getActivity(), f, "\uC544\uC774\uB514 \uBCC0\uACBD");
                            break;

                        case R.id.btnSignOneUser:
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(getResources().getString(
                                            R.string.url_suwon_sign_one_user))));
                            break;
                    }
                }
            };

    private void loadLibraryList() {
        // Rebuilds the favorite-library popup from the locally stored list and resets or restores
        // the button text and favoriteLibCode. It is called from onCreateView and again after a
        // logout.
        ArrayList<LibraryInfo2> libraryList = userStore.getLibraryList(2);

        libraryPopup = new CategoryPopup(getActivity().getBaseContext());
        libraryPopup.setMaxVisible(3);

        // The placeholder item always takes popup position 0, so the listener below treats 0 as no
        // selection.
        PickerItem defaultItem = new PickerItem();
        defaultItem.setTitle("\uC790\uC8FC\uAC00\uB294 \uB3C4\uC11C\uAD00\uC744 \uC120\uD0DD\uD558\uC138\uC694.(\uD544\uC218)");
        libraryPopup.addItem(defaultItem);

        for (int i = 0; i < libraryList.size(); i++) {
            // Entries with a null name or code get no popup item.
            if (libraryList.get(i).getLibName() == null || libraryList.get(i).getLibCode() == null) {
                continue;
            }
            PickerItem item = new PickerItem();
            item.setTitle(libraryList.get(i).getLibName());
            libraryPopup.addItem(item);
        }

        libraryPopup.setPickerListener(new CategoryPopup.PickerListener() {
            @Override
            public void onPicked(int position) {
                // Position 0 clears the selection. Any other position p reads libraryList entry
                // p-1; for example, position 2 reads index 1. The size check skips positions
                // beyond the list.
                if(position == 0) {
                    // 선택하지 않았을때다..
                    libChoiceButton.setText("\uC790\uC8FC\uAC00\uB294 \uB3C4\uC11C\uAD00\uC744 \uC120\uD0DD\uD558\uC138\uC694.(\uD544\uC218)");
                    favoriteLibCode = null;
                } else {
                    if (libraryList != null && libraryList.size() > position - 1) {
                        LibraryInfo2 lib = libraryList.get(position - 1);
                        libChoiceButton.setText(lib.getLibName());
                        favoriteLibCode = lib.getLibCode();
                    }
                }
                libraryPopup.dismiss();
            }
        });

        // When logged in, the stored favorite code is kept only if the store can resolve it to a
        // library with a name. A blank code or an unresolvable code falls back to the placeholder
        // text with favoriteLibCode set to null.
        if (loggedIn) {
            String favorite_lib_code = userStore.getUserLibCode();
            if (favorite_lib_code == null
                    || favorite_lib_code.trim().length() == 0) {
                favoriteLibCode = null;
                libChoiceButton.setText("\uC790\uC8FC\uAC00\uB294 \uB3C4\uC11C\uAD00\uC744 \uC120\uD0DD\uD558\uC138\uC694.(\uD544\uC218)");
            } else {
                LibraryInfo2 libraryInfo = userStore
                        .getLibraryLocation(favorite_lib_code);
                if (libraryInfo != null && libraryInfo.getLibName() != null) {
                    favoriteLibCode = favorite_lib_code;
                    libChoiceButton.setText(libraryInfo.getLibName());
                } else {
                    favoriteLibCode = null;
                    libChoiceButton.setText("\uC790\uC8FC\uAC00\uB294 \uB3C4\uC11C\uAD00\uC744 \uC120\uD0DD\uD558\uC138\uC694.(\uD544\uC218)");
                }
            }
        } else {
            libChoiceButton.setText("\uC790\uC8FC\uAC00\uB294 \uB3C4\uC11C\uAD00\uC744 \uC120\uD0DD\uD558\uC138\uC694.(\uD544\uC218)");
            favoriteLibCode = null;
        }
    }

    /**
     * Marks the first button as the active tab with a blue background and white text, and the
     * second as inactive with a white background and black text.
     */
    private void highlightTab(Button first, Button second) {
        first.setBackgroundColor(Color.parseColor("#3D89F5"));
        first.setTextColor(Color.WHITE);
        second.setBackgroundColor(Color.WHITE);
        second.setTextColor(Color.BLACK);
    }

    /**
     * Asks for confirmation before logging out; a BadTokenException from showing the dialog, such
     * as when the activity window is gone, is caught and only printed.
     */
    private void confirmLogout() {
        // 로그아웃 다이얼로그 처리
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uC54C\uB9BC");
            builder.setMessage("\uB85C\uADF8\uC544\uC6C3 \uD558\uC2DC\uACA0\uC2B5\uB2C8\uAE4C?");

            builder.setPositiveButton("\uD655\uC778", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Confirming clears the stored users. loggedIn is reset before loadLibraryList
                    // so the picker falls back to the placeholder and favoriteLibCode becomes
                    // null.
                    LibraryDbHelper userDb = new LibraryDbHelper(getActivity().getBaseContext());
                    userDb.clearUsers();

                    loggedIn = false;
                    loadLibraryList();
                    idField.setText("");
                    pwField.setText("");

                    loginButton.setBackgroundResource(R.drawable.btn_popup_login);

                    // Each family_user_* preference written by LoginTask is overwritten with an
                    // empty string, and the activity's login button is refreshed afterwards.
                    LibUtils.putStringPref(getActivity(),
                            getResources().getString(R.string.family_user_id), "");
                    LibUtils.putStringPref(getActivity(),
                            getResources().getString(R.string.family_user_pw), "");
                    LibUtils.putStringPref(getActivity(),
                            getResources().getString(R.string.family_user_name), "");
                    LibUtils.putStringPref(getActivity(),
                            getResources().getString(R.string.family_user_no), "");
                    LibUtils.putStringPref(
                            getActivity(),
                            getResources().getString(R.string.family_user_reckey),
                            "");
                    ((MainActivity) getActivity()).updateLoginButton();
                    LibUtils.showAlert(getActivity(), "\uC54C\uB9BC", "\uB85C\uADF8\uC544\uC6C3\uB418\uC5C8\uC2B5\uB2C8\uB2E4.", "\uD655\uC778");
                }
            });

            builder.setNegativeButton("\uCDE8\uC18C", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();
        }catch(WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
        }
    }

    /**
     * First stage of a login attempt. It fetches the library list so that LoginTask can look up a
     * library manage code. It carries the credentials only to pass them on.
     */
    private class LibraryInfoTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog = null;
        private final String userId;
        private final String userPw;
        private final String autoLoginYn;

        public LibraryInfoTask(String userId, String userPw, String autoLoginYn) {
            this.userId = userId;
            this.userPw = userPw;
            this.autoLoginYn = autoLoginYn;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Builds the request from the base web URL resource, a fixed service name, the device
            // type resource and the device id.
            String requestURL = new StringBuffer()
                    .append(getResources().getString(R.string.url_suwon_web))
                    .append("&serviceName=MB_01_01_01_SERVICE")
                    .append("&deviceType="
                            + getResources().getString(R.string.device_type))
                    .append("&deviceNumber="
                            + LibUtils.getDeviceId(getContext()))
                    .toString();

            ApiResponse response = ApiClient.request(requestURL);

            boolean result = false;

            // A null response or null data leaves the shared libraries list unchanged and returns
            // false.
            if (response != null && response.getData() != null) {
                libraries = (ArrayList<LibraryInfo2>) response.getData();
                result = true;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()
                    && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                    System.out.println("예외 발생");
                }
            }

            (new LoginTask()).execute(userId, userPw, autoLoginYn);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Blocks new requests before the work starts. The spinner cannot be cancelled by the user,
         * and a failure to show it is caught so the task still runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            canRequest = false;

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("도서관 정보 생성 중입니다.");
            progressDialog.setCancelable(false);

            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                System.out.println("예외 발생");
            }

        }
    }

    /**
     * Ignores calls while a request is in flight, then checks the trimmed id, the trimmed password
     * and the favorite library in that order, showing an alert and stopping at the first one
     * missing.
     */
    private void attemptLogin() {
        if(!canRequest) {
            return;
        }

        String userId = idField.getText().toString().trim();
        String userPw = pwField.getText().toString().trim();
        boolean autoLogin = autoLoginImage.isSelected();

        if (userId.length() == 0) {
            LibUtils.showAlert(getActivity(), "\uC54C\uB9BC", "\uC544\uC774\uB514\uB97C \uC785\uB825\uD558\uC138\uC694.", "\uD655\uC778");
            return;
        }
        if (userPw.length() == 0) {
            LibUtils.showAlert(getActivity(), "\uC54C\uB9BC", "\uD328\uC2A4\uC6CC\uB4DC\uB97C \uC785\uB825\uD558\uC138\uC694.", "\uD655\uC778");
            return;
        }
        if (favoriteLibCode == null) {
            LibUtils.showAlert(getActivity(), "\uC54C\uB9BC", "\uC790\uC8FC\uAC00\uB294 \uB3C4\uC11C\uAD00\uC744 \uC120\uD0DD\uD558\uC138\uC694.",
                    "\uD655\uC778");
            return;
        }
        // The trimmed values are passed on, so leading or trailing spaces in the password are
        // never sent.
        String autoLoginYn = (autoLogin) ? "Y" : "N";
        (new LibraryInfoTask(userId, userPw, autoLoginYn)).execute();
    }

    /**
     * Second stage: sends the login request, stores the returned data in the background, and then
     * shows the outcome, offers a conversion dialog, or reports an error on the UI thread.
     */
    private class LoginTask extends AsyncTask<String, Integer, ApiResponse> {
        private String userId = null;
        private String userPw = null;
        private String autoLoginYn = null;
        private String libCode = null;
        /**
         * Set in doInBackground only when the response holds every field saveUserInfo needs;
         * onPostExecute shows a data error when it is still false after a "Y" or "A" result.
         */
        private boolean loginSucceeded = false;

        @Override
        protected ApiResponse doInBackground(String... params) {
            // Any argument count other than the three passed from LibraryInfoTask, or a null id or
            // password, returns null, which onPostExecute reports as a communication error.
            if (params.length != 3) {
                return null;
            }

            userId = params[0];
            userPw = params[1];
            autoLoginYn = params[2];

            if (userId == null || userPw == null) {
                return null;
            }

            String encodedUserId = LibUtils.encodeUrl(userId);

            String encryptedPw = userPw;

            String encryptYn = "N";

            // if encryption fails the plain password is sent with encryptYn=N
            try {
                CryptoHelper helper = new CryptoHelper(getActivity()
                        .getApplicationContext());

                helper.init();
                encryptedPw = helper.encrypt(encryptedPw);
                encryptYn = "Y";
            } catch (InvalidKeyException e1) {
            } catch (NoSuchAlgorithmException e1) {
            } catch (NoSuchPaddingException e1) {
            } catch (InvalidAlgorithmParameterException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (BadPaddingException e) {
            } catch (IOException e) {
            }

            // The password, encrypted or not, is URL-encoded only after encryption, so the encoded
            // ciphertext is what travels in the query string.
            String encodedPw = LibUtils.encodeUrl(encryptedPw);

            // The URL also carries the outer oneUserYn and favoriteLibCode values as read at this
            // moment on the background thread, not copies taken when the task started.
            ApiResponse resp = LibraryResponseParser
                    .parseLoginInfo(new StringBuffer()
                            .append(getResources().getString(R.string.url_suwon_web))
                            .append("serviceName=MB_03_01_01_SERVICE")
                            .append("&libUserId=" + encodedUserId)
                            .append("&libUserPw=" + encodedPw)
                            .append("&encryptYn=" + encryptYn)
                            .append("&autoLoginYn=" + autoLoginYn)
                            .append("&oneUserYn=" + oneUserYn)
                            .append("&favoriteLibCode=" + favoriteLibCode)
                            .append("&deviceType="
                                    + getResources().getString(R.string.device_type))
                            .toString());


            // Result codes "Y" and "A", ignoring case, both count as accepted; any other code
            // skips all storing and is handled in onPostExecute.
            if (resp.getResultCode() != null && (resp.getResultCode().equalsIgnoreCase("Y") || resp.getResultCode().equalsIgnoreCase("A"))) {

                if (resp.getData() != null) {
                    BookInfo2 li = (BookInfo2) resp.getData();

                    // Five values from the response data are written to the family_user_*
                    // preferences before the null checks below, so they are stored even when
                    // saveUserInfo is skipped.
                    LibUtils.putStringPref(
                            getActivity().getBaseContext(),
                            getResources().getString(R.string.family_user_id),
                            li.getCount());
                    LibUtils.putStringPref(
                            getActivity().getBaseContext(),
                            getResources().getString(R.string.family_user_pw),
                            li.getStatus());
                    LibUtils.putStringPref(
                            getActivity().getBaseContext(),
                            getResources().getString(
                                    R.string.family_user_name),
                            li.getMessage());
                    LibUtils.putStringPref(
                            getActivity().getBaseContext(),
                            getResources().getString(R.string.family_user_no),
                            li.getUserId());
                    LibUtils.putStringPref(
                            getActivity().getBaseContext(),
                            getResources().getString(
                                    R.string.family_user_reckey),
                            li.getPhone());

                    if (getActivity() != null && li.getCount() != null
                            && li.getCode() != null
                            && li.getUserId() != null) {

                        // Argument order depends on the member type. With oneUserYn "Y" the
                        // response's getCount value goes first and the typed id third; with "N"
                        // the typed id goes first and getCount third. The typed password is saved
                        // as entered, not encrypted.
                        userStore.saveUserInfo(getActivity(),
                                oneUserYn.equals("Y") ? li.getCount() : userId, userPw,
                                oneUserYn.equals("Y") ? userId : li.getCount(),
                                li.getCode(),
                                li.getUserId(),
                                "Y");

                        LibUtils.putStringPref(getActivity().getBaseContext(), getResources()
                                        .getString(R.string.auto_login),
                                autoLoginYn);
                        LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.one_login_yn), oneUserYn);

                        LibUtils.putStringPref(getActivity().getBaseContext(), getResources()
                                        .getString(R.string.rec_key),
                                li.getPhone());
                        loginSucceeded = true;
                    }

                    // The current library code preference is cleared on every accepted response.
                    LibUtils.putStringPref(getActivity().getBaseContext(), getResources()
                            .getString(R.string.current_lib_code), "");

                    ArrayList userLibraries = (ArrayList) resp.getSecondData();
                    userStore.saveUserLibraries(userLibraries);

                    // Linear scan over the shared libraries list. If several entries match the
                    // favorite code ignoring case, the last match wins; with no match
                    // libManageCode keeps its earlier value.
                    libCode = favoriteLibCode;

                    for (int i = 0; i < libraries.size(); i++) {
                        if (libraries.get(i).getLibCode().equalsIgnoreCase(libCode)) {
                            libManageCode = libraries.get(i).getLibManageCode();
                        }
                    }
                }

            }

            return resp;
        }

        @Override
        protected void onPostExecute(ApiResponse resp) {
            // Dismisses the shared progress dialog; if dismissing throws, the method returns
            // before any result is shown.
            if (progressDialog != null && progressDialog.isShowing()
                    && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                    System.out.println("예외 발생");
                    return;
                }
            }

            if (resp != null && resp.isSuccess()) {
                // 여기서 로그인 인증처리.
                // Y라면 로그인 성공,

                if (resp.getResultCode() != null && (resp.getResultCode().equalsIgnoreCase("Y") || resp.getResultCode().equalsIgnoreCase("A"))) {
                    if (resp.getData() != null) {
                        if (loginSucceeded) {

                            // 로그인 실패 처리 초기화
                            LibUtils.resetFailCount(getActivity());

                            // For result "A", the library code comes from the stored favorite. If
                            // that is blank, it comes from the first stored library, whose manage
                            // code replaces the "MA" default. If no library exists either, the
                            // null code is stored with "MA".
                            if (resp.getResultCode().equalsIgnoreCase("A")) {
                                String favorite_lib_code =  userStore.getUserLibCode();
                                String libManageLocalCode = "MA";
                                if(favorite_lib_code == null || favorite_lib_code.trim().length() == 0) {
                                    ArrayList<LibraryInfo2> libraryList = userStore.getLibraryList(2);
                                    if(libraryList != null && libraryList.size() > 0) {
                                        favorite_lib_code = libraryList.get(0).getLibCode();
                                        libManageLocalCode = libraryList.get(0).getLibManageCode();
                                    }
                                }
                                LibUtils.putStringPref(
                                        getActivity().getBaseContext(),
                                        getResources().getString(R.string.lib_code),
                                        favorite_lib_code);
                                LibUtils.putStringPref(
                                        getActivity().getBaseContext(),
                                        getResources().getString(R.string.lib_manage_code),
                                        libManageLocalCode);
                                LibUtils.showAlert(getActivity(), "\uC54C\uB9BC", resp.getMessage(), "\uD655\uC778");
                            } else {
                                // For result "Y", the values found in doInBackground are stored:
                                // the favorite code and the manage code matched from the libraries
                                // list.
                                LibUtils.putStringPref(
                                        getActivity().getBaseContext(),
                                        getResources().getString(R.string.lib_code),
                                        libCode);
                                LibUtils.putStringPref(
                                        getActivity().getBaseContext(),
                                        getResources().getString(R.string.lib_manage_code),
                                        libManageCode);
                                LibUtils.showAlert(getActivity(), "\uC54C\uB9BC", "\uC778\uC99D \uB418\uC5C8\uC2B5\uB2C8\uB2E4.", "\uD655\uC778");
                            }
                            loggedIn = true;
                            ((MainActivity) getActivity()).updateLoginButton();
                            loginButton.setBackgroundResource(R.drawable.btn_popup_logout);
                        } else {
                            LibUtils.showAlert(getActivity(), "\uC624\uB958", "\uB370\uC774\uD130\uAC00 \uC62C\uBC14\uB974\uC9C0 \uC54A\uC2B5\uB2C8\uB2E4.", "\uD655\uC778");
                        }
                    }
                }  else if (resp.getRedirectUrl() != null && !resp.getRedirectUrl().isEmpty() && resp.getRedirectUrl().contains("www.")) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("\uC54C\uB9BC");
                    builder.setMessage(resp.getMessage());

                    builder.setPositiveButton("\uC804\uD658\uD558\uAE30",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Converting clears the stored users, opens a fixed web page
                                    // in the browser and cancels this task.
                                    userStore.clearUsers();
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://www.library.example/sk/member/onlineRegularMember.asp"));
                                    startActivity(intent);
                                    LoginTask.this.cancel(true);
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton("\uB2E4\uC74C\uC5D0",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Choosing later applies the same library fallback as the "A"
                                    // branch and stores one_login_yn as "N".
                                    String favorite_lib_code =  userStore.getUserLibCode();
                                    String libManageLocalCode = "MA";
                                    if(favorite_lib_code == null || favorite_lib_code.trim().length() == 0) {
                                        ArrayList<LibraryInfo2> libraryList = userStore.getLibraryList(2);
                                        if(libraryList != null && libraryList.size() > 0) {
                                            favorite_lib_code = libraryList.get(0).getLibCode();
                                            libManageLocalCode = libraryList.get(0).getLibManageCode();
                                        }
                                    }
                                    LibUtils.putStringPref(
                                            getActivity().getBaseContext(),
                                            getResources().getString(R.string.lib_code),
                                            favorite_lib_code);
                                    LibUtils.putStringPref(
                                            getActivity().getBaseContext(),
                                            getResources().getString(R.string.lib_manage_code),
                                            libManageLocalCode);
                                    LibUtils.putStringPref(getActivity().getBaseContext(),
                                            getResources().getString(R.string.one_login_yn),
                                            "N");
                                    dialog.dismiss();
                                }
                            });
                    builder.setCancelable(false);

                    // create alert dialog
                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();

                    // show it
                    alertDialog.show();
                } else {
                    // Uses the server message when it is non-empty, otherwise a fixed default
                    // message.
                    String msg = "인증 되지 않았습니다.";
                    if (resp.getMessage() != null
                            && resp.getMessage().length() != 0) {
                        msg = resp.getMessage();
                    }
                    LibUtils.showAlert(getActivity(), "오류", msg, "확인");
                }
            } else {
                LibUtils.showAlert(getActivity(), "오류",
                        getResources().getString(R.string.msg_can_not_communication),
                        "확인");
            }

            // Runs right after any dialog is shown, not after the user answers it, so new requests
            // are allowed while the redirect dialog is still open.
            canRequest = true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled AsyncTask does not run onPostExecute, so the request guard has to be
            // released here too.
            canRequest = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            canRequest = false;
            // Resets the flag in case this task object is reused, so a stale true from a previous
            // run cannot pass.
            loginSucceeded = false;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");
            // Unlike the first stage's spinner, this dialog is cancelable, and cancelling it
            // cancels the task, which lands in onCancelled.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoginTask.this.cancel(true);
                }
            });
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                System.out.println("예외 발생");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the activity's title bar that onCreateView replaced with the default title.
        super.onDestroyView();

        ((MainActivity) getActivity()).updateTitleBar();
    }
}
