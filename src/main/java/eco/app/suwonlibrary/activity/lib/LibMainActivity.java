/*
 * Builds a library home screen with three parts: a search box with a category picker, a paged 3×3
 * grid of menu shortcuts read from a local database, and a paged strip of notice banners fetched
 * from a web service. onCreate binds the views and listeners, calls refreshMenu to fill the menu
 * pager, and starts NoticeLoadTask to fill the notice pager in the background. A search runs
 * SearchTask, which looks up the user, encrypts the name and id, and opens a web fragment for the
 * keyword. Both adapters read the activity's menuItems and noticeItems lists directly. The page
 * listeners update the dot indicators that the adapters build, and the movingLeft and movingRight
 * flags connect arrow clicks to accessibility focus moves.
 */
package eco.app.suwonlibrary.activity.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.ApiResponse;
import favorite.FavoriteMenu;
import crypto.CryptoHelper;
import ebook.fragment.EbookWebFragment;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.common.web.HomePageWebView;
import app.fragment.FragmentNavigator;
import helper.LibUtils;
import image.BookImageLoader;
import app.main.ApiClient;
import app.main.MainActivity;
import app.library.menu.LibraryMenu;
import model.NoticeItem;
import app.userdb.LibraryDbHelper;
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

/**
 * 도서관 메뉴 메인화면
 */
public class LibMainActivity extends MainActivity {

    /**
     * Assigned to this activity in onCreate and returned by getAppContext. It holds the most
     * recently created instance, and SearchTask reads preferences through it.
     */
    private static android.content.Context activeContext;
    /**
     * Set to TRUE in both onPause and onResume and to FALSE in onStop; other code can read it
     * because it is public and static.
     */
    public static Boolean isForeground = Boolean.FALSE;
    private ArrayList<FavoriteMenu> menuItems = new ArrayList<>(); //도서관 메인화면 아래 메뉴
    /**
     * NoticeLoadTask replaces or clears this list. NoticeAdapter shows its entries two to a page.
     */
    private ArrayList<NoticeItem> noticeItems = new ArrayList<>();
    private CategoryPopup categoryPopup = null;
    /**
     * Cached from menuAdapter.getCount() in refreshMenu. menuPageListener compares against it to
     * disable the right arrow on the last page.
     */
    private int menuPageCount = 0;
    private LibraryDbHelper libraryDb = null;
    /**
     * Always constructed as a MenuAdapter, which is why refreshMenu can cast it to call
     * refreshMenuIndicator.
     */
    private PagerAdapter menuAdapter = null;
    private PagerAdapter noticeAdapter = null;
    private ViewPager menuPager = null;
    private ViewPager noticePager = null;
    private TextView noPopupText = null;
    private ImageView leftArrow = null;
    private ImageView rightArrow = null;
    private Button optionButton = null;
    private EditText searchEdit = null;
    /**
     * Category code "0" to "3", matching the picker positions for all, title, author and
     * publisher. The picker listener writes it and initPopup reads it to label optionButton.
     */
    private String searchType = "0";
    /**
     * Arrow clicks set these flags just before changing the page. onPageSelected reads them to
     * decide whether focus goes to the last cell or the first cell of the new page, and the
     * delayed focus runnables reset both.
     */
    private boolean movingRight = false;
    private boolean movingLeft = false;
    /**
     * Filled by SearchTask.onPostExecute from the response data, or from the family name
     * preference when that is non-empty.
     */
    private String userName = null;
    /**
     * Captured trimmed in search() and read later in SearchTask.onPostExecute, which builds the
     * search URL from it after the network call returns.
     */
    private String searchKeyword = null;

    //id값에 따른 이벤트 부여
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSearch: //통합검색
                    search("0");
                    break;
                case R.id.btnSearchIll: //상호대차
                    search("1");
                    break;
                case R.id.btnOption: //검색옵션
                    if (categoryPopup != null) {
                        categoryPopup.show(v);
                    }
                    break;
                case R.id.imageLeft: //메인화면 - 왼쪽 넘기기
                    if (menuAdapter == null) {
                        return;
                    }
                    // On the first page the click does nothing, so movingLeft is never set without
                    // a page change to clear it.
                    if (menuPager.getCurrentItem() == 0) {
                        return;
                    }
                    movingLeft = true;
                    menuPager.setCurrentItem(menuPager.getCurrentItem() - 1);
                    break;
                case R.id.imageRight: //메인화면 - 오른쪽 넘기기
                    if (menuAdapter == null) {
                        return;
                    }
                    // The last index is getCount() - 1. With 20 menu items there are 3 pages, so
                    // clicks stop at index 2.
                    if (menuPager.getCurrentItem() == menuAdapter.getCount() - 1) {
                        return;
                    }
                    movingRight = true;
                    menuPager.setCurrentItem(menuPager.getCurrentItem() + 1);
                    break;
                default:  //메인화면 - 아래 메뉴 클릭
                    if (v.getTag() != null) { //메뉴 코드가 담긴 태그로 메뉴 열기
                        // The keyboard is hidden before the menu opens. The tag is the menu id
                        // string stored on the cell by MenuAdapter.instantiateItem.
                        refreshLibraryButton();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        String tag = (String) v.getTag();
                        LibraryMenu.openMenu(LibMainActivity.this, tag);
                        if (LibUtils.isAccessibilityEnabled(LibMainActivity.this)) {
                            // When accessibility is on, the main content is marked with importance
                            // NO_HIDE_DESCENDANTS after the menu opens.
                            findViewById(R.id.mainContentView).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        }
                    }
                    break;
            }
        }
    };
    //상단 공지사항 넘기기 이벤트
    private ViewPager.OnPageChangeListener noticePageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // On every scroll callback all notice dots are cleared and the dot at the current
            // position is selected. The null check covers a position with no matching dot.
            if (noticeAdapter == null) {
                return;
            }
            LinearLayout indicator = (LinearLayout) findViewById(R.id.indicator);
            int i = 0;
            while (i < indicator.getChildCount()) {
                indicator.getChildAt(i).setSelected(false);
                i++;
            }
            if (indicator.getChildAt(position) != null) {
                indicator.getChildAt(position).setSelected(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };
    //메뉴 부분 넘기기 이벤트
    private ViewPager.OnPageChangeListener menuPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Arrow states are recomputed on each scroll. Position 0 disables the left arrow and
            // position menuPageCount - 1 disables the right one, so with a single page both are
            // off. With 3 pages, position 1 leaves both enabled.
            if (menuAdapter == null) {
                return;
            }
            if (position == 0) {
                leftArrow.setEnabled(false);
                leftArrow.setImageResource(R.drawable.arrow_left_off);
            } else {
                leftArrow.setEnabled(true);
                leftArrow.setImageResource(R.drawable.arrow_left_on);
            }
            if (position == menuPageCount - 1) {
                rightArrow.setEnabled(false);
                rightArrow.setImageResource(R.drawable.arrow_right_off);
            } else {
                rightArrow.setEnabled(true);
                rightArrow.setImageResource(R.drawable.arrow_right_on);
            }
            // Same dot handling as the notice strip, applied to the menu indicator row.
            LinearLayout indicator = (LinearLayout) findViewById(R.id.menu_indicator);
            for (int i = 0; i < indicator.getChildCount(); i++) {
                indicator.getChildAt(i).setSelected(false);
            }
            if (indicator.getChildAt(position) != null) {
                indicator.getChildAt(position).setSelected(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(final int position) { //접근성: 페이지 안내 및 포커스 이동
            // Runs only while an accessibility service is enabled. It announces the current page
            // out of the total, for example page 2 of 3, and then posts a 200 ms delayed runnable
            // that moves focus into the newly shown page.
            final AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.getText().add("도서관 메뉴 " + menuAdapter.getCount() + "페이지 중 " + (position + 1) + "페이지 표시중");
                manager.sendAccessibilityEvent(event);
                Runnable runnable;
                Handler runner;
                if (movingLeft) {
                    runner = new Handler();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Finds the page by the "menu" + position tag set in instantiateItem.
                            // It takes the last row's last child, so after moving left, focus
                            // lands on the final cell of the previous page.
                            ViewGroup layout = (ViewGroup) menuPager.findViewWithTag("menu" + position);
                            ViewGroup group = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
                            View lastView = group.getChildAt(group.getChildCount() - 1);
                            lastView.setFocusableInTouchMode(true);
                            AccessibilityEvent event = AccessibilityEvent.obtain();
                            event.setEventType(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            event.setSource(lastView);
                            manager.sendAccessibilityEvent(event);
                            lastView.requestFocus();
                            movingLeft = false;
                            movingRight = false;
                        }
                    };
                    runner.postDelayed(runnable, 200);
                } else if (movingRight) {
                    runner = new Handler();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // After moving right, focus goes to the first cell of the first row on
                            // the new page.
                            View firstView = ((ViewGroup) ((ViewGroup) menuPager.findViewWithTag(new StringBuilder().append("menu").append(position).toString())).getChildAt(0)).getChildAt(0);
                            firstView.setFocusableInTouchMode(true);
                            AccessibilityEvent event = AccessibilityEvent.obtain();
                            event.setEventType(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            event.setSource(firstView);
                            manager.sendAccessibilityEvent(event);
                            firstView.requestFocus();
                            movingLeft = false;
                            movingRight = false;
                        }
                    };
                    runner.postDelayed(runnable, 200);
                }
            }
        }
    };

    /**
     * Returns null until the first onCreate has run.
     */
    public static android.content.Context getAppContext() {
        return activeContext;
    }

    /**
     * The family user id preference overrides the logged-in id whenever it is non-empty. An empty
     * keyword shows an alert and returns before any task starts. Only params[0] is read by
     * SearchTask.doInBackground.
     */
    private void search(String searchType) { //이용자정보 조회
        String userId = LibUtils.getUserId(getBaseContext(), false);
        String familyUserId = LibUtils.getPrefString(this.getBaseContext(), getResources().getString(R.string.family_user_id));
        if (!familyUserId.equals("")) {
            userId = familyUserId;
        }
        this.searchKeyword = this.searchEdit.getText().toString().trim();
        if (this.searchKeyword.length() == 0) {
            LibUtils.showAlert(this, "알림", "검색어를 입력하세요.", "확인");
            return;
        }
        new SearchTask().execute(new String[]{userId, ""});
        // Hides the inherited library picker and the soft keyboard once the task has been started.
        hideLibraryPicker();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
    }

    /**
     * Loads the menus flagged "Y" from the database. A null result keeps the previous list. The
     * list is refilled in place because MenuAdapter reads this same ArrayList object.
     */
    private void refreshMenu() { //메뉴 정보 불러오기
        libraryDb.openWritableDatabase();
        ArrayList<FavoriteMenu> updatedMenuItems = libraryDb.getMenuList(null, "Y");
        if (updatedMenuItems != null) {
            this.menuItems.clear();
            for (int i = 0; i < updatedMenuItems.size(); i++) {
                this.menuItems.add(updatedMenuItems.get(i));
            }
        }
        // The adapter is created and attached only on the first call. Later calls just notify it,
        // so this method is safe to repeat.
        if (menuAdapter == null) {
            menuAdapter = new MenuAdapter(getApplicationContext());
            ((ViewPager) findViewById(R.id.pager)).setAdapter(menuAdapter);
            findViewById(R.id.pager).setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    event.getEventType();
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        } else {
            menuAdapter.notifyDataSetChanged();
        }
        ((MenuAdapter) menuAdapter).refreshMenuIndicator();
        menuPageCount = menuAdapter.getCount();
        leftArrow.setImageResource(R.drawable.arrow_left_off);
        if (menuPageCount > 1) {
            rightArrow.setImageResource(R.drawable.arrow_right_on);
        } else {
            rightArrow.setImageResource(R.drawable.arrow_right_off);
        }
        ((ViewPager) findViewById(R.id.pager)).setCurrentItem(0);
    }

    /**
     * The four picker entries are added in the order of the searchType codes, so a picker position
     * equals its code. When the popup is dismissed, searchEdit receives a performClick.
     */
    private void initPopup() {
        PickerItem p0 = new PickerItem();
        p0.setTitle("전체");
        PickerItem p1 = new PickerItem();
        p1.setTitle("도서명");
        PickerItem p2 = new PickerItem();
        p2.setTitle("저자");
        PickerItem p3 = new PickerItem();
        p3.setTitle("출판사");
        this.categoryPopup = new CategoryPopup(getBaseContext());
        this.categoryPopup.setMaxVisible(3);
        if (this.categoryPopup != null) {
            this.categoryPopup.addItem(p0);
            this.categoryPopup.addItem(p1);
            this.categoryPopup.addItem(p2);
            this.categoryPopup.addItem(p3);
            this.categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    searchEdit.performClick();
                }
            });
        }
        // Positions 0 to 2 map to their own label and code. Any other position falls through to
        // publisher, code "3".
        this.categoryPopup.setPickerListener(new CategoryPopup.PickerListener() {
            @Override
            public void onPicked(int position) {
                if (position == 0) {
                    optionButton.setText("전체");
                    optionButton.setTag("0");
                    searchType = "0";
                } else if (position == 1) {
                    optionButton.setText("도서명");
                    optionButton.setTag("1");
                    searchType = "1";
                } else if (position == 2) {
                    optionButton.setText("저자");
                    optionButton.setTag("2");
                    searchType = "2";
                } else {
                    optionButton.setText("출판사");
                    optionButton.setTag("3");
                    searchType = "3";
                }
                // Keeps the screen reader description in step with the picked label; onCreate sets
                // the initial "all" description.
                optionButton.setContentDescription("소장도서 검색조건 버튼. 현재 " + optionButton.getText() + " 선택됨.");
                categoryPopup.dismiss();
            }
        });
        // Labels the button from the current searchType, so a value set before initPopup runs is
        // shown correctly.
        if (this.searchType.equals("0")) {
            this.optionButton.setText("전체");
            this.optionButton.setTag("0");
        } else if (this.searchType.equals("1")) {
            this.optionButton.setText("도서명");
            this.optionButton.setTag("1");
        } else if (this.searchType.equals("2")) {
            this.optionButton.setText("저자");
            this.optionButton.setTag("2");
        } else if (this.searchType.equals("3")) {
            this.optionButton.setText("출판사");
            this.optionButton.setTag("3");
        }
    }

    /**
     * Forces fontScale to 1 and recomputes scaledDensity as density × 1, so sp text ignores the
     * user's font size setting. With density 3.0 and a system scale of 1.3, scaledDensity becomes
     * 3.0 rather than 3.9. The context's resources are changed in place and the same context is
     * returned.
     */
    private android.content.Context resetFontScale(android.content.Context context) { //글꼴 배율 100% 고정
        android.content.res.Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = 1.0f;
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);
        return context;
    }

    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(resetFontScale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) { //화면그리기
        // The layout is set and activeContext is stored before the inherited onCreate runs; keep
        // this order if either line moves.
        setContentView(R.layout.lib_main);
        activeContext = this;
        super.onCreate(savedInstanceState);
        this.libraryDb = new LibraryDbHelper(getBaseContext());
        this.menuPager = (ViewPager) findViewById(R.id.pager);
        // The menu pager uses setOnPageChangeListener, which replaces any earlier single listener.
        // The notice pager adds its listener instead.
        this.menuPager.setOnPageChangeListener(this.menuPageListener);
        this.noticePager = (ViewPager) findViewById(R.id.popupPager);
        this.noticePager.addOnPageChangeListener(this.noticePageListener);
        this.searchEdit = (EditText) findViewById(R.id.editSearch);
        this.leftArrow = (ImageView) findViewById(R.id.imageLeft);
        this.rightArrow = (ImageView) findViewById(R.id.imageRight);
        this.optionButton = (Button) findViewById(R.id.btnOption);
        this.optionButton.setContentDescription("소장도서 검색조건 버튼. 현재 전체 선택됨.");
        this.noPopupText = (TextView) findViewById(R.id.noPopupData);
        findViewById(R.id.btnSearch).setOnClickListener(this.menuClickListener);
        findViewById(R.id.btnSearchIll).setOnClickListener(this.menuClickListener);
        this.leftArrow.setOnClickListener(this.menuClickListener);
        this.rightArrow.setOnClickListener(this.menuClickListener);
        this.optionButton.setOnClickListener(this.menuClickListener);
        // Must come after optionButton is found, because initPopup sets its label and tag.
        initPopup();
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches only for the IME search action or an Enter key event. Both run an
                // integrated search ("0") whatever option is chosen.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                search("0");
                return true;
            }
        });
        ((ViewGroup) this.searchEdit.getParent()).setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                // For an EditText child losing accessibility focus, hides the keyboard and returns false
                // so the event is not passed up. All other events go through unchanged.
                if (!(child instanceof EditText) || event.getEventType() != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                return false;
            }
        });
        // refreshMenu needs libraryDb and both arrow views, which are assigned above. The notice
        // task finishes asynchronously, after onCreate has returned.
        refreshMenu();
        new NoticeLoadTask().execute(new String[0]);
    }

    @Override
    protected void onPause() { //일시중지
        super.onPause();
        isForeground = Boolean.TRUE;
    }

    @Override
    protected void onResume() { //재실행
        super.onResume();
        isForeground = Boolean.TRUE;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = Boolean.FALSE;
    }

    /**
     * Lays out menus in pages of nine, as three rows of three cells, and reads the outer menuItems
     * list on every call.
     */
    private class MenuAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public MenuAdapter(android.content.Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (menuItems != null) {
                // Float division rounded up: 0 items give 0 pages, 18 give 2, and 20 give 3,
                // holding 9, 9 and 2 items.
                return (int) Math.ceil((double) (((float) menuItems.size()) / 9.0f));
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated without a parent and added at index 0. Its "menu" + position
            // tag lets the focus runnables find it.
            LinearLayout layout = (LinearLayout) this.inflater.inflate(R.layout.lib_main_menu, null);
            layout.setTag("menu" + position);
            int count = 0;
            while (count < 9) {
                // Page p covers items p×9 through p×9+8, stopping at the end of the list. count /
                // 3 picks the row and count % 3 picks the column, so count 5 maps to row 1, column
                // 2.
                int index = (position * 9) + count;
                if (index > menuItems.size() - 1) {
                    break;
                }
                FavoriteMenu menu = menuItems.get(index);
                if (menu != null) {
                    ViewGroup cellLayout = (LinearLayout) ((LinearLayout) layout.getChildAt(count / 3)).getChildAt(count % 3);
                    ImageView iconImage = (ImageView) cellLayout.getChildAt(0);
                    TextView textView = (TextView) cellLayout.getChildAt(1);
                    // Fixed size of 48 pixels, set per cell; the activity also pins the font
                    // scale, so system font settings do not change it.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48.0f);
                    iconImage.setImageDrawable(LibUtils.getDrawable(getBaseContext(), menu.getIconName()));
                    textView.setText(menu.getMenuName());
                    // Icon and label are made non-focusable so each cell is a single focus target
                    // that reads the combined description. The cell tag carries the menu id for
                    // menuClickListener.
                    iconImage.setFocusable(false);
                    textView.setFocusable(false);
                    cellLayout.setClickable(true);
                    cellLayout.setFocusable(true);
                    cellLayout.setContentDescription(menu.getMenuName() + "버튼. " + menu.getContentDescription());
                    cellLayout.setTag(menu.getMenuId());
                    cellLayout.setOnClickListener(menuClickListener);
                }
                count++;
            }
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No adapter state is saved, so pages are rebuilt from menuItems after a restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Adds one padded dot per page, with none selected until the first scroll callback marks
         * one. The row is brought to the front so it draws over the pager.
         */
        public void refreshMenuIndicator() {
            LinearLayout indicator = (LinearLayout) findViewById(R.id.menu_indicator);
            indicator.removeAllViews();
            int i = 0;
            while (i < getCount()) {
                ImageView imageView = new ImageView(LibMainActivity.this);
                imageView.setPadding(getResources().getDimensionPixelOffset(R.dimen.indicator_padding), getResources().getDimensionPixelOffset(R.dimen.indicator_padding), getResources().getDimensionPixelOffset(R.dimen.indicator_padding), getResources().getDimensionPixelOffset(R.dimen.indicator_padding));
                imageView.setImageResource(R.drawable.indicator_selector);
                indicator.addView(imageView);
                indicator.bringToFront();
                i++;
            }
        }
    }

    /**
     * Shows notice banners two per page. Five notices give 3 pages: 2, 2 and 1.
     */
    private class NoticeAdapter extends PagerAdapter {
        private ViewPager noticePager = null;
        private LayoutInflater inflater;

        public NoticeAdapter(android.content.Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (noticeItems != null) {
                return (int) Math.ceil((double) (((float) noticeItems.size()) / 2.0f));
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (this.noticePager == null) {
                this.noticePager = (ViewPager) container;
            }
            LinearLayout layout = (LinearLayout) this.inflater.inflate(R.layout.lib_main_notice, null);
            // Pages are tagged "v" + position and added at index 0, like the menu pages.
            layout.setTag("v" + position);
            int count = 0;
            while (count < 2) {
                int index = (position * 2) + count;
                if (index > noticeItems.size() - 1) {
                    break;
                }
                NoticeItem item = noticeItems.get(index);
                if (item != null) {
                    // count is only 0 or 1, so count % 2 picks the left or right slot of the page.
                    ViewGroup cellLayout = (ViewGroup) layout.getChildAt(count % 2);
                    ImageView imageView = (ImageView) cellLayout.getChildAt(0);
                    imageView.setContentDescription(item.getTitle() + ". 외부링크로 이동합니다.");
                    BookImageLoader.loadImage(item.getImageUrl(), imageView);
                    // The raw link is kept as the cell tag. On click, the
                    // javascript:fn_GoNewOpen(' prefix and the ') suffix are stripped, so
                    // javascript:fn_GoNewOpen('X') becomes X. Links without that wrapper pass
                    // through unchanged. Any non-blank result opens HomePageWebView with the
                    // "webViewUrl" extra.
                    cellLayout.setTag(item.getLink());
                    cellLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String replaceUrl = ((String) v.getTag()).replace("javascript:fn_GoNewOpen('", "").replace("')", "").trim();
                            if (replaceUrl != null && replaceUrl.trim().length() > 0) {
                                Intent intent = new Intent(LibMainActivity.this, HomePageWebView.class);
                                intent.putExtra("webViewUrl", replaceUrl);
                                startActivity(intent);
                            }
                        }
                    });
                }
                count++;
            }
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns POSITION_NONE for every page, whatever the object, so each page is handled the same way
            // when notifyDataSetChanged runs.
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Rebuilds one dot per notice page, like refreshMenuIndicator but without bringToFront.
         */
        public void refreshNoticeIndicator() {
            LinearLayout indicator = (LinearLayout) findViewById(R.id.indicator);
            indicator.removeAllViews();
            int i = 0;
            while (i < getCount()) {
                ImageView imageView = new ImageView(LibMainActivity.this);
                imageView.setPadding(getResources().getDimensionPixelOffset(R.dimen.indicator_padding), getResources().getDimensionPixelOffset(R.dimen.indicator_padding), getResources().getDimensionPixelOffset(R.dimen.indicator_padding), getResources().getDimensionPixelOffset(R.dimen.indicator_padding));
                imageView.setImageResource(R.drawable.indicator_selector);
                indicator.addView(imageView);
                i++;
            }
        }
    }

    /**
     * Runs the user lookup behind a spinner dialog. Cancelling the dialog cancels the task, and
     * AsyncTask then calls onCancelled instead of onPostExecute.
     */
    private class SearchTask extends AsyncTask<String, Integer, ApiResponse> { //검색
        private ProgressDialog progressDialog = null;
        private String userId = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(LibMainActivity.this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage("이용자 정보 확인 중입니다.");
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SearchTask.this.cancel(true);
                }
            });
            // Failures to show the dialog are caught and printed so the search still proceeds
            // without a spinner.
            try {
                this.progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                System.out.println("예외 발생");
            } catch (IllegalArgumentException e2) {
                System.out.println("예외 발생");
            }
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // Missing params or a null id return null, which onPostExecute reports as a
            // communication error.
            if (params.length == 0) {
                return null;
            }
            this.userId = params[0];
            if (this.userId != null) {
                // The URL is built from a base string resource, a fixed service name, the user id
                // appended as-is, and the device type resource.
                String url = new StringBuffer().append(getResources().getString(R.string.url_suwon_web)).append("serviceName=MB_03_01_03_SERVICE").append("&libUserId=" + this.userId).append("&deviceType=" + getResources().getString(R.string.device_type)).toString();
                return ApiClient.request(url);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // The dialog is dismissed only if it exists, is showing and the task is not cancelled.
            // An exception while dismissing returns early and skips the search.
            if (!(this.progressDialog == null || !this.progressDialog.isShowing() || isCancelled())) {
                try {
                    this.progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    System.out.println("예외 발생");
                    return;
                } catch (IllegalArgumentException e2) {
                    System.out.println("예외 발생");
                    return;
                }
            }
            // A null response, an unsuccessful response or a missing result code ends here with an
            // alert.
            if (response == null || !response.isSuccess() || response.getResultCode() == null) {
                LibUtils.showAlert(LibMainActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }
            // Only a "Y" result with data sets userName, and a non-empty family name preference
            // overrides it. Any other result leaves userName as it was.
            if (!(response.getResultCode() == null || !response.getResultCode().equals("Y") || response.getData() == null)) {
                userName = (String) response.getData();
                String familyName = LibUtils.getPrefString(LibMainActivity.getAppContext(), getResources().getString(R.string.family_user_name));
                if (!familyName.equals("")) {
                    userName = familyName;
                }
            }
            if (response.getResultCode() == null) {
                LibUtils.showAlert(LibMainActivity.this, "오류", "오류입니다", "확인");
                return;
            }
            response.getResultCode().equals("N");
            String encUserName = userName;
            String encUserId = this.userId;
            // If any caught exception occurs, both values end up unencrypted: encUserName is
            // reset, and encUserId was never reassigned because its assignment comes last.
            try {
                CryptoHelper cryptoHelper = new CryptoHelper(LibMainActivity.this);
                cryptoHelper.init();
                encUserName = cryptoHelper.encrypt(userName);
                encUserId = cryptoHelper.encrypt(encUserId);
            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException | NullPointerException e) {
                encUserName = userName;
            }
            // The user id and name pass through encodeUrl; searchKeyword is encoded as one path
            // segment, so a space, slash, question mark, hash or ampersand stays in the term.
            String userName = LibUtils.encodeUrl(encUserName);
            String userId = LibUtils.encodeUrl(encUserId);
            // The manage code preference is appended without encoding.
            String manageCode = LibUtils.getPrefString(LibMainActivity.getAppContext(), getResources().getString(R.string.lib_manage_code));
            // The final URL is the base resource followed by search/keyword/ and the encoded
            // keyword, then the user id, name, manage code and fixed login/app flags. It is shown
            // by replacing the detail fragment with an EbookWebFragment.
            FragmentNavigator.replaceDetailFragment(LibMainActivity.this, EbookWebFragment.newInstance(new StringBuffer().append(getResources().getString(R.string.url_suwon_lib_web)).append("search/keyword/" + Uri.encode(searchKeyword)).append("?userId=" + userId).append("&userName=" + userName).append("&manageCode=" + manageCode).append("&login=Y&app=1").toString()), "");
        }
    }

    /**
     * Fetches the notice list and rebuilds the notice pager on the UI thread.
     */
    private class NoticeLoadTask extends AsyncTask<String, Integer, ApiResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // The request carries the library code from LibUtils.
            return ApiClient.request("https://mobile.library.example:8443/LibWebService/request/requestService.jsp?serviceName=MB_01_03_03_SERVICE&libCode=" + LibUtils.getLibCode(LibMainActivity.this));
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Old items and page views are cleared first, so a failed load leaves the pager empty
            // and hidden with the placeholder text shown.
            noticeItems.clear();
            noticePager.removeAllViews();
            if (response == null || !response.isSuccess() || response.getData() == null) {
                noPopupText.setVisibility(View.VISIBLE);
                noticePager.setVisibility(View.GONE);
            } else {
                // The response data is used as the list directly. NoticeAdapter then reads each
                // element as a NoticeItem.
                noticeItems = (ArrayList) response.getData();
                // First load: the adapter is created and attached, and dots are built with none
                // selected. Later loads notify the adapter, return to page 0 and select the first
                // dot. Because getItemPosition returns POSITION_NONE, every page is rebuilt from
                // the new list.
                if (noticeAdapter == null) {
                    noticeAdapter = new NoticeAdapter(LibMainActivity.this.getApplicationContext());
                    noticePager.setAdapter(noticeAdapter);
                    ((NoticeAdapter) noticeAdapter).refreshNoticeIndicator();
                } else {
                    noticeAdapter.notifyDataSetChanged();
                    noticePager.setCurrentItem(0);
                    ((NoticeAdapter) noticeAdapter).refreshNoticeIndicator();
                    ((LinearLayout) findViewById(R.id.indicator)).getChildAt(0).setSelected(true);
                }
            }
            super.onPostExecute(response);
        }
    }
}
