/*
 * Runs the main screen: a row of tab buttons, a title bar that follows the fragment back stack,
 * and a library selector whose choice is kept in preferences. onCreate looks up the views. When
 * menuNum is 0 or 2 it also attaches a LibrarySelectView, shows the stored library on the button
 * and, if the location preference is "Y", starts a thread that puts the three nearest libraries
 * into AppState.nearbyLibraries. Most tab taps start another activity and finish this one. The
 * my-library tab instead runs UserInfoTask, which fetches the user's name and opens a web page
 * built from encrypted, URL-encoded identifiers. The stored library code is read from
 * current_lib_code first, with lib_code used when that is empty.
 */
package app.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import api.ApiResponse;

import app.dialog.LibraryListDialog;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.widget.LibrarySelectView;
import app.login.LibCardFragment;
import app.login.LoginPopupFragment;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;

import crypto.CryptoHelper;

import ebook.fragment.EbookWebFragment;

import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.ebook.EbookMainWebViewActivity;
import eco.app.suwonlibrary.activity.ebook.homepageWebViewActivity;
import eco.app.suwonlibrary.activity.lib.LibMainActivity;
import eco.app.suwonlibrary.activity.lib.LibPlusInfoActivity;
import eco.app.suwonlibrary.activity.setting.SettingsLoginActivity;

import helper.AppLog;
import helper.LibUtils;
import helper.LocationHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.state.AppState;

public class MainActivity extends FragmentActivity {

    /**
     * Set to this activity in onCreate, so it refers to the most recently created instance.
     */
    public static Context instance;

    /**
     * The longest time, in milliseconds, that locationTask polls for a first fix before it gives
     * up.
     */
    private final int locationTimeoutMs=5000; //위치파악 실행 기준 타임아웃시간
    private LocationHelper locationHelper = null;
    /**
     * Volatile because locationListener writes it while locationTask's own thread polls it, and
     * the write must be visible to that loop.
     */
    protected volatile Location lastLocation = null;
    /**
     * The tab this screen was opened for, taken from the "menuNum" extra, or -1 when absent. It
     * picks the highlighted tab button and whether the library picker and location lookup are set
     * up.
     */
    private int menuNum = 0;

    private LibrarySelectView libraryPicker = null;
    private LinearLayout closeLayout = null;
    private View logoView = null;
    private RelativeLayout titleLayout = null;
    private TextView titleText = null;
    private LinearLayout titleBarLayout = null;

    private LinearLayout myLibLayout = null;
    private Button myLibraryButton = null;
    private View popupBg = null;
    private View contentView = null;
    private LibraryDbHelper libraryStore = null;
    /**
     * True for two seconds after a first back press on an empty back stack; a second press in that
     * window finishes the activity.
     */
    private boolean backPressed = false;
    /**
     * Cleared when a tab tap starts a transition, so further taps are ignored until this activity
     * finishes; only the my-library path sets it back.
     */
    private boolean tabClickable = true;

    protected View mainView = null;
    /**
     * Filled by UserInfoTask with the fetched name, or with the family name preference when that
     * is set.
     */
    private String loanUserName = null;
    /**
     * Forces the font scale to 1 and sets scaledDensity equal to density, so sp-sized text ignores
     * the system font size setting. Example: density 3.0 with a system scale of 1.3 would give a
     * scaledDensity of 3.9; here it stays 3.0. The given context's resources are changed in place,
     * and the same context is returned.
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
     * Shows "전체" for a blank code, or when the database has no non-blank name for the code. The
     * content description is only set in the named branch, so in the "전체" cases it keeps whatever
     * it held before.
     */
    private void updateLibraryButton(String libraryCode)
    {

        if(myLibraryButton == null)
            return;

        if(libraryCode == null || libraryCode.trim().length() == 0)
            myLibraryButton.setText("전체");
        else
        {
            LibraryInfo2 libInfo = libraryStore.getLibraryInfo(libraryCode);
            if(libInfo != null && libInfo.getLibName() != null && libInfo.getLibName().trim().length() != 0)
            {
                myLibraryButton.setText(libInfo.getLibName());
                myLibraryButton.setContentDescription("도서관 목록 버튼. "+(libInfo.getLibName()) +"도서관 선택됨.");

            }
            else
                myLibraryButton.setText("전체");
        }

    }

    /**
     * Two-press exit. The first press sets backPressed, shows a toast and posts a reset for 2000
     * ms later on the calling thread's looper; a press before that reset finishes the activity.
     */
    private void handleBackPress() {
        if(backPressed) {
            finish();
        } else {
            backPressed = true;
            Toast.makeText(getApplicationContext(), "뒤로가기를 한번 더 누르면 어플이 종료됩니다.", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }


    /**
     * Any mode other than "changeMenu" (compared ignoring case) puts the library selector at the
     * end and the close button at the start. A null mode throws. Each view gets its own
     * LayoutParams object.
     */
    public void arrangeLayouts(String mode)
    {
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_START);
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        rlp2.addRule(RelativeLayout.ALIGN_PARENT_END);

        if(mode.equalsIgnoreCase("changeMenu")) {
            // 서브메뉴에서는 도서관 선택부분이 왼쪽

            myLibLayout.setLayoutParams(rlp1);
            closeLayout.setLayoutParams(rlp2);
        }
        else {
            // 메인에서는 도서관 선택부분이 오른쪽
            myLibLayout.setLayoutParams(rlp2);
            closeLayout.setLayoutParams(rlp1);
        }
    }


    // 상단 타이틀바 세팅
    public void updateTitleBar()
    {

        if(titleLayout == null || titleText == null)
            return;
        // At the root (empty back stack) the logo shows and the close button is hidden. Otherwise
        // the title is the name of the top back-stack entry, which is the name given when that
        // transaction was added to the back stack.
        if (FragmentNavigator.getBackStackCount(this) == 0) {
            titleLayout.setBackgroundResource(R.drawable.bg_top);
            titleText.setText("");
            closeLayout.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
        } else {
            closeLayout.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            titleLayout.setBackgroundResource(R.drawable.bg_top_none);
            FragmentManager fm = getSupportFragmentManager();
            // 스택에서 마지막꺼 타이틀 얻기
            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            titleText.setText(backStackEntry.getName());

            // Two seconds later a focus event is sent so screen readers announce the new title; it
            // is sent even if the screen has changed in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }, 2000);
        }
    }

    public void makeContentAccessible()
    {
        if(contentView != null)
            contentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

    }

    public void hideMyLibLayout()
    {
        if(myLibLayout != null)
            myLibLayout.setVisibility(View.INVISIBLE);

    }

    public void hidePopupBg()
    {
        if(popupBg != null)
            popupBg.setVisibility(View.GONE);
    }

    /**
     * Unlike the other helpers this has no null check, so it throws if textMenuTitle was not
     * found.
     */
    public void clearTitle()
    {
        titleText.setText("");
    }


    public void hideTitleBar()
    {
        if(titleBarLayout != null)
            titleBarLayout.setVisibility(View.GONE);
    }


    public void hideLibraryPicker()
    {
        if(libraryPicker != null)
            libraryPicker.hide();
    }

    /**
     * A blank code shows an alert and stores nothing. "ALL" writes current_lib_code and
     * lib_manage_code but leaves lib_code untouched, so lib_code keeps the last specific library.
     * Any other code writes all three keys. Then the current fragment is told, the button is
     * refreshed and a "lib_changed" broadcast is sent.
     */
    public void changeLibrary(String libCode, String oldLibCode)
    {
        BaseFragment fragment = null;
        if(libCode == null || libCode.trim().length() == 0) {
            LibUtils.showAlert(this, "알림", "도서관을 선택하세요", "확인");
            return;
        }
        else if (libCode.equals("ALL")) {
            LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.current_lib_code), libCode);
            // lib_manage_code receives the caller's oldLibCode, not libCode; UserInfoTask later
            // reads it as manageCode.
            LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.lib_manage_code), oldLibCode);
            fragment = FragmentNavigator.getCurrentFragment(this);
            if (fragment != null) fragment.onLibraryChanged(libCode);
        }
        else {
            LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.lib_code), libCode);
            LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.current_lib_code), libCode);
            LibUtils.putStringPref(getApplicationContext(), getResources().getString(R.string.lib_manage_code),oldLibCode);
            fragment = FragmentNavigator.getCurrentFragment(this);
            if (fragment != null) fragment.onLibraryChanged(libCode);
        }


        updateLibraryButton(libCode);

        Intent intent = new Intent("lib_changed");
        sendBroadcast(intent);

    }


    public void refreshLibraryButton()
    {
        // The same fallback as showLibraryDialog: lib_code is read only when current_lib_code is
        // empty, so after choosing "ALL" the button shows "ALL"'s lookup result rather than
        // lib_code's library.
        String libCode = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.current_lib_code));
        if(libCode.equals(""))
            libCode = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.lib_code));

        updateLibraryButton(libCode);

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The font scale is reset before the base context is attached, so every resource loaded
        // afterwards uses scale 1.
        super.attachBaseContext(resetFontScale(newBase));
    }




    public void updateLoginButton()
    {
        // The label shows "로그인" when no user id is stored and "로그아웃" otherwise.
        String loginId = LibUtils.getUserId(getBaseContext(), false);

        if(loginId == null || loginId.trim().length() == 0)
            ((TextView)findViewById(R.id.btnMainSetting)).setText("로그인");
        else
            ((TextView)findViewById(R.id.btnMainSetting)).setText("로그아웃");
    }


    public void showMyLibLayout()
    {

        if(myLibLayout != null)
        {
            myLibLayout.setVisibility(View.VISIBLE);
        }

    }



    // 도서관 선택 다이얼로그
    protected void showLibraryDialog() {


        // A null list from getLibraryList means no dialog. An all-libraries entry with the code
        // "ALL", the value changeLibrary stores for it, is put at index 0. itemSel is the first entry whose code equals the stored code, or
        // 0 when nothing is stored, since the loop then matches at i = 0. Example: libraries [A,
        // B] with B stored give itemSel 2. A stored code not in the list leaves -1.
        ArrayList<LibraryInfo2> libs = libraryStore.getLibraryList(2);
        if(libs == null)
            return;

        String libCode = LibUtils.getPrefString(getApplicationContext(), getApplicationContext().getResources().getString(R.string.current_lib_code));
        if(libCode.equals(""))
            libCode = LibUtils.getPrefString(getApplicationContext(), getApplicationContext().getResources().getString(R.string.lib_code));

        ArrayList<LibraryInfo2> filterlib = new ArrayList<LibraryInfo2>();

        LibraryInfo2 all = new LibraryInfo2();
        all.setLibName("전체");
        all.setLibCode("ALL");
        filterlib.add(all);

        filterlib.addAll(libs);

        String[] items = new String[filterlib.size()];
        int itemSel = -1;
        boolean itemFound = false;

        for(int i = 0; i < filterlib.size(); i++)
        {

            items[i] = filterlib.get(i).getLibName();
            if(itemFound == false && (libCode.equals(filterlib.get(i).getLibCode()) || libCode.equals("")))
            {
                itemSel = i;
                itemFound = true;
            }

        }

        Dialog dlg = new LibraryListDialog(MainActivity.this, filterlib, itemSel, "common");
        dlg.setCancelable(true);
        dlg.show();


    }



    // 팝업 shadow view 보여주기
    public void showPopupBg()
    {
        if(popupBg != null)
            popupBg.setVisibility(View.VISIBLE);
    }


    // title 바 & 닫기 버튼 카테고리 메인 화면으로 초기화
    public void showDefaultTitle()
    {
        // Unlike updateTitleBar, this leaves titleText as it is and has no null checks.
        titleLayout.setBackgroundResource(R.drawable.bg_top);
        logoView.setVisibility(View.VISIBLE);
        closeLayout.setVisibility(View.GONE);
    }


    public void showTitleBar()
    {
        if(titleBarLayout != null)
            titleBarLayout.setVisibility(View.VISIBLE);
    }




    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        // When the details container holds an EbookWebFragment, back goes to the dispatcher's
        // enabled callbacks if there are any, and otherwise to the default handling. The picker
        // and back stack below are not touched in that case.
        if (fm.findFragmentById(R.id.details) instanceof EbookWebFragment) {
            if (getOnBackPressedDispatcher().hasEnabledCallbacks()) {
                getOnBackPressedDispatcher().onBackPressed();
            } else {
                super.onBackPressed() ;
            }
        } else {
            // An open library picker takes the press first; only when it is closed does the back
            // stack pop, or the two-press exit run on an empty stack.
            if (libraryPicker!=null && libraryPicker.isShowing() == true) {
                libraryPicker.hide();
            }
            else {
                if (FragmentNavigator.getBackStackCount(this) == 0) {
                    // 스택이 비어 있으면 두 번 눌러야 종료
                    handleBackPress();
                } else {
                    FragmentNavigator.popBackStackQuietly(this);
                }

            }
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An absent extra and the getIntExtra default both give -1.
        if (getIntent().hasExtra("menuNum")) {
            menuNum = getIntent().getIntExtra("menuNum", -1);
        } else {
            menuNum = -1;
        }
        // Set before any view setup, so code reaching MainActivity.instance during creation
        // already sees this activity.
        instance = this;
        libraryStore = new LibraryDbHelper(getApplicationContext());

        updateLoginButton();

        titleLayout = (RelativeLayout)findViewById(R.id.layoutTitle);
        popupBg = findViewById(R.id.viewPopupBg);
        closeLayout = (LinearLayout)findViewById(R.id.layoutClose);
        logoView = findViewById(R.id.layoutLogo);

        myLibLayout = (LinearLayout)findViewById(R.id.LayoutMyLibBtn);
        myLibraryButton = (Button)findViewById(R.id.btnMyLibrary);

        titleBarLayout = (LinearLayout)findViewById(R.id.layoutTitleBar);


        titleText = (TextView)findViewById(R.id.textMenuTitle);

        contentView = findViewById(R.id.mainContentView);

        ((Button)findViewById(R.id.btnMainLib)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        ((Button)findViewById(R.id.btnMainEbook)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        ((Button)findViewById(R.id.btnMainMyLib)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        ((Button)findViewById(R.id.btnMainSetting)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);

        closeLayout.setOnClickListener(clickListener);
        // The picker and location lookup are only set up for menus 0 and 2. btnHideLib only gets
        // its listener here, so the unguarded libraryPicker.hide() in clickListener runs only once
        // libraryPicker exists.
        if(menuNum == 0 || menuNum == 2) {
            arrangeLayouts("init");

            libraryPicker = new LibrarySelectView();

            libraryPicker.attach(this, getWindow().getDecorView());

            myLibLayout.setOnClickListener(clickListener);
            findViewById(R.id.btnHideLib).setOnClickListener(clickListener);
            findViewById(R.id.btnSelectLib).setOnClickListener(clickListener);

            String libCode =  LibUtils.getPrefString(getApplicationContext(), getApplicationContext().getResources().getString(R.string.current_lib_code));
            // Shows the stored library, using lib_code when current_lib_code is empty.
            updateLibraryButton(libCode.equals("") ? LibUtils.getPrefString(getApplicationContext(), getApplicationContext().getResources().getString(R.string.lib_code)) : libCode);

            String locationUse = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.suwon_location_use));
            if(locationUse != null && locationUse.equalsIgnoreCase("Y")) {
                // The lookup runs on a plain thread because locationTask sleeps while it polls.
                if(menuNum != 4) new Thread(locationTask).start();
            }


        }

        findViewById(R.id.imagePopup).setOnClickListener(clickListener);

        tabClickable = true;
    }




    @Override
    protected void onStop() {
        super.onStop();

        // 위치파악 해제
        try {
            // locationHelper stays null until locationTask has started; the resulting
            // NullPointerException is caught and logged. Updates are stopped here even if the task
            // is still polling.
            locationHelper.stopLocationUpdates();
        }catch (NullPointerException e){
            AppLog.log("locHelper null");
        }
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(!hasFocus)
            return;

        // Runs each time the window regains focus, so the highlighted tab is set again after
        // returning from dialogs or other screens.
        makeContentAccessible();
        updateTabSelection();

    }


    /**
     * Maps menuNum to its tab button. Menu 2 and -1 have no case, so no button is highlighted for
     * them.
     */
    private void updateTabSelection() {
        int buttonResId = -1;
        switch (menuNum)
        {
            case 0:
                buttonResId = R.id.btnMainLib;
                break;
            case 1: // 전자도서관 등의 식별값

                buttonResId = R.id.btnMainEbook;
                break;
            case 3:
                buttonResId = R.id.btnMainMyLib;
                break;
            case 4:
                buttonResId = R.id.btnMainSetting;
                break;
        }

        if(buttonResId != -1) {
            findViewById(buttonResId).setSelected(true);
        }
    }

    /**
     * Library and my-library taps clear their selection first, so those tabs respond even when
     * they are current; any other tab that is already selected returns. Example: tapping
     * btnMainEbook on menu 1 finds it selected and does nothing.
     */
    public void tabBtnClick(View v)
    {

        String userId = LibUtils.getUserId(getBaseContext(), false);

        if(v.getId() == R.id.btnMainLib || v.getId() == R.id.btnMainMyLib)
            v.setSelected(false);


        if(tabClickable == false)
            return;

        if(v.isSelected() == true)
            return;


        // From here until the activity finishes, further taps are dropped; only the my-library
        // case sets tabClickable back to true.
        tabClickable = false;


        Intent intent = null;
        switch (v.getId()) {
            case R.id.btnMainLib: {

                // Each tab intent carries isMainWindow true and the target tab's menuNum, which
                // the next screen reads as its own menuNum.
                intent = new Intent().setClass(getApplication(), LibMainActivity.class);
                intent.putExtra("isMainWindow", true);
                intent.putExtra("menuNum", 0);
                break;
            }
            case R.id.btnMainEbook: {

                intent = new Intent().setClass(getApplication(), LibPlusInfoActivity.class);
                intent.putExtra("isMainWindow", true);
                intent.putExtra("menuNum", 1);
                break;
            }

            case R.id.btnMainMyLib:
                // With no stored user id a login popup appears; otherwise UserInfoTask fetches the
                // name and itself opens the loan-status page and finishes this activity.
                if (userId == null || userId.trim().length() == 0) {
                    FragmentManager fm = getSupportFragmentManager();
                    LoginPopupFragment popupFragment = new LoginPopupFragment();
                    popupFragment.show(fm, "LibLoginPopupDialog");
                } else {
                    new UserInfoTask().execute(userId, "loanStatus");
                    v.isSelected();
                }
                tabClickable = true;
                return;
            case R.id.btnMainSetting:
                intent = new Intent().setClass(getApplication(), SettingsLoginActivity.class);
                intent.putExtra("isMainWindow", true);
                intent.putExtra("menuNum", 4);
                break;
            default:
                return;
        }

        // No animation flag, finish, then overridePendingTransition(0, 0), so the new tab replaces
        // this screen with no visible transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();

        overridePendingTransition(0, 0);
    }

    public LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback(){
        @Override
        public void onLocationResult(Location location) {
            // Copied into a new Location object; each callback replaces lastLocation, and the
            // polling loop stops at the first non-null value.
            lastLocation = new Location(location);
        }

    };

    // 메인 화면 뜰때 위치 확인
    Runnable locationTask = new Runnable() {
        @Override
        public void run() {
            locationHelper = new LocationHelper(MainActivity.this);
            // 위치 파악 시작
            locationHelper.startLocationUpdates(getBaseContext(), locationListener);

            Long beginTime= Calendar.getInstance().getTimeInMillis();//현재시간 저장 - 타임아웃계산용
            // 저장된 위치가 없을때 타임아웃 시간이 지나면 종료
            while (Calendar.getInstance().getTimeInMillis()-beginTime< locationTimeoutMs) {
                try {
                    // An interrupt only prints a message; the loop keeps going until a fix or the
                    // timeout.
                    if (lastLocation == null)
                        Thread.sleep(500); // 기다림 : 주기적으로 lastLocation 확인하기 위함
                    else
                        break; // 위치저장되면 탈출
                } catch (InterruptedException e) {
                    System.out.println("예외 발생");
                }
            }

            if (lastLocation != null) {
                // A separate LibraryDbHelper is created for this thread instead of using the
                // activity's libraryStore.
                LibraryDbHelper libraryStore = new LibraryDbHelper(getBaseContext());
                ArrayList<LibraryInfo2> libs = libraryStore.getLibraryList(2);
                LibUtils.sortByDistance(libs, lastLocation);
                // Holds at most three libraries: the loop breaks after i = 2, so indices 0 to 2 of
                // the distance-sorted list, or the whole list if it is shorter.
                AppState.nearbyLibraries.clear();
                for (int i = 0; i < libs.size(); i++) {
                    if(libs.size() > i) AppState.nearbyLibraries.add(libs.get(i));
                    if (i >= 2) {
                        break;
                    }
                }

            }

            // 위치 파악 종료
            locationHelper.stopLocationUpdates();

        }
    };


    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.layoutClose: {
                    FragmentNavigator.popBackStack(MainActivity.this);
                    break;
                }
                case R.id.LayoutMyLibBtn: {
                    showLibraryDialog();
                    break;
                }

                case R.id.imagePopup: {
                    // The choice between login and library card comes from the user number in
                    // libraryStore, not from the preference user id the tabs check.
                    String loginId = libraryStore.getLibUserNo();
                    if(loginId == null || loginId.trim().length() == 0) {
                        LoginPopupFragment popupFragment = new LoginPopupFragment();
                        popupFragment.show(getSupportFragmentManager(), "LibLoginPopupDialog");
                    }else{
                        LibCardFragment libCardFragment = new LibCardFragment();
                        libCardFragment.show(getSupportFragmentManager(), "LibCardPopupDialog");
                    }
                    break;
                }

                case R.id.btnHideLib: {
                    libraryPicker.hide();
                    break;
                }
            }
        }
    };




    /**
     * Call it as execute(userId, mode) with mode "loanStatus" or "Ebook"; two arguments are needed
     * because args[1] is read. onPreExecute shows a cancelable spinner, and cancelling it cancels
     * the task.
     */
    private class UserInfoTask extends AsyncTask<String, Integer, ApiResponse> {

        private ProgressDialog progressDialog = null;
        private String userId = null;
        private String mode;
        @Override
        protected ApiResponse doInBackground(String... args) {

            // With no arguments, or a null user id, the result is null, and onPostExecute shows
            // the communication error.
            if(args.length == 0)
                return null;

            ApiResponse result = null;

            userId = args[0];
            mode = args[1];

            if (userId != null) {
                String url = new StringBuffer()
                        .append(getResources().getString(R.string.url_suwon_web))
                        .append("serviceName=MB_03_01_03_SERVICE")
                        .append("&libUserId=" + userId)
                        .append("&deviceType=" + getResources().getString(R.string.device_type))
                        .toString();

                result = ApiClient.request(url);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ApiResponse result) {

            // If dismissing fails because the window has gone, onPostExecute returns without
            // handling the result.
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException e){
                    System.out.println("예외 발생");
                    return;
                }catch (IllegalArgumentException e){
                    System.out.println("예외 발생");
                    return;
                }
            }

            // Outcomes: success with code "Y" and data takes the mode branches. "Y" with null
            // data, or an unknown mode, shows the name-not-found alert. Success with another code
            // shows the server message or "오류입니다.". A null or failed result shows the
            // communication error.
            if(result != null && result.isSuccess() == true) {

                String returnCode = result.getResultCode();

                if(returnCode != null && returnCode.equals("Y")) {

                    if(result.getData() != null) {

                        if(mode.equalsIgnoreCase("loanStatus")){

                            // The response data is cast to String and used as the user's name.
                            String userName = (String)result.getData();
                            loanUserName = userName;

                            String libId = LibUtils.getUserId(getBaseContext(), false);
                            String aId = libId;
                            String aName = null;
                            try {
                                CryptoHelper encryptor = new CryptoHelper(getBaseContext());
                                encryptor.init();

                                // Non-empty family_user_name and family_user_id preferences
                                // replace the fetched name and the login id.
                                String prefId = LibUtils.getPrefString(MainActivity.this, getResources().getString(R.string.family_user_name));
                                if (!prefId.equals("")) {
                                    loanUserName = prefId;
                                }
                                prefId = LibUtils.getPrefString(MainActivity.this, getResources().getString(R.string.family_user_id));

                                if (!prefId.equals("")) {
                                    aId = prefId;
                                }

                                // The name is encrypted first, then the id. If any listed
                                // exception occurs, aName falls back to the plain name and aId
                                // keeps its unencrypted value, so both are sent in plain form.
                                aName = encryptor.encrypt(loanUserName);
                                aId = encryptor.encrypt(aId);
                            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException | NullPointerException e) {
                                aName = loanUserName;
                            }
                            // Encoded after encryption, so the ciphertext can go into the query
                            // string as it is.
                            aName = LibUtils.encodeUrl(aName);
                            aId = LibUtils.encodeUrl(aId);
                            // This is the oldLibCode last stored by changeLibrary.
                            String manageCode = LibUtils.getPrefString(MainActivity.this, getResources().getString(R.string.lib_manage_code));
                            String url;
                            url = getApplication().getResources().getString(R.string.url_suwon_lib_web)
                                        + "myLibrary/bookUseStatus/loanStatus?userId="+aId+"&userName="+aName
                                        +"&manageCode="+manageCode+"&login=Y&app=1";

                            Intent intent = new Intent(getBaseContext(), homepageWebViewActivity.class);
                            intent.putExtra("webViewUrl", url);
                            intent.putExtra("menuName", "MyLib");
                            intent.putExtra("menuNum", 3);
                            intent.putExtra("isMainWindow", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            overridePendingTransition(0, 0);
                            startActivity(intent);
                            finish();
                            return;
                        }else if(mode.equalsIgnoreCase("Ebook")){

                            // In "Ebook" mode the plain user id and name go to openEbook as intent
                            // extras, not in the URL.
                            String url = "https://ebook.library.example/Login_Check_mobile.asp";
                            openEbook(userId, loanUserName, url);
                            return;
                        }
                    }
                    LibUtils.showAlert(MainActivity.this, "오류", "이용자 이름을 찾을 수 없습니다.", "확인");
                    return;
                }

                String msg = "오류입니다.";

                if(result.getMessage() != null && result.getMessage().length() != 0)
                    msg = result.getMessage();

                LibUtils.showAlert(MainActivity.this, "오류", msg, "확인");
                return;
            }


            LibUtils.showAlert(MainActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("이용자 정보 확인 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });

            try {
                progressDialog.show();
            }catch (WindowManager.BadTokenException e){
                System.out.println("예외 발생");
            }catch (IllegalArgumentException e){
                System.out.println("예외 발생");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }


    /**
     * Opens the e-book web view with the URL and plain user id and name as extras, then finishes
     * this activity with the same no-animation switch as the tabs.
     */
    private void openEbook(String userId, String userName, String url)
    {

        Intent intent = null;


        intent = new Intent().setClass(getApplication(), EbookMainWebViewActivity.class);
        intent.putExtra("webViewUrl", url);

        intent.putExtra("isMainWindow", true);
        intent.putExtra("menuNum", 1);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);



        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        finish();

        overridePendingTransition(0, 0);
    }

}
