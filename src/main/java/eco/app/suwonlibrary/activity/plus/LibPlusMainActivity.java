/*
 * Builds the Library Plus main screen, where a typed search term is sent to one of three search
 * fragments and shortcut slots open menus. A shared click listener routes the option button to the
 * category popup, the two search buttons to performSearch with type "0" or "1", and tagged
 * shortcut slots to LibraryMenu.openMenu. performSearch chooses the fragment from the trimmed
 * term, the search type, the label on the library button and the selectedCategory code set by the
 * popup, then hands it to FragmentNavigator. onCreate runs setupCategoryPopup after optionButton
 * is found, since the popup listener and the initial label both write to that button.
 */
package eco.app.suwonlibrary.activity.plus;

import android.app.Service;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.bookdetail.BookSearchFragment;
import app.bookdetail.BookSearchFragment2;
import eco.app.suwonlibrary.R;
import favorite.FavoriteMenu;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import helper.LibUtils;
import app.main.MainActivity;
import app.library.menu.LibraryMenu;
import picker.CategoryPopup;
import picker.PickerItem;
import app.userdb.LibraryDbHelper;

import java.util.ArrayList;

public class LibPlusMainActivity extends MainActivity {
	
	private LibraryDbHelper itemStore = null;
	private CategoryPopup categoryPopup = null;
	private Button optionButton = null;
	private EditText searchEdit = null;
	
	/**
	 * Holds a code from "0" to "3" that matches the popup item order; it is passed as the category
	 * argument to every search fragment.
	 */
	private String selectedCategory = "0"; // 검색구분 선택값

	//* Helper ********************************************************************************
	private LinearLayout getPlusLayout(int index) {
		// Resolves the slot by name, e.g. index 0 looks up the id named layoutPlusMain0.
		return (LinearLayout) findViewById(LibUtils.getResourceId(getBaseContext(), "layoutPlusMain" + index));
	}

	//* Interface *****************************************************************************
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			// btnSearch runs the combined or single-library search and btnSearchIll the
			// interlibrary loan search; any tagged view that reaches here is a shortcut slot.
			switch (v.getId()) {
			case R.id.btnOption:
				if (categoryPopup != null) categoryPopup.show(v);
				break;	
			case R.id.btnSearch:
				performSearch("0");
				break;
			case R.id.btnSearchIll:
				performSearch("1");
				break;
			default:
				if (v.getTag() != null) {
					refreshLibraryButton(); // 도서관 선택화면 refresh
					// 메뉴 이동 시 키보드 닫히도록
					InputMethodManager ipmService = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					// The keyboard is closed through the search field's window token before the
					// menu is opened.
					ipmService.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					
					String menuTag = (String) v.getTag();
					LibraryMenu.openMenu(LibPlusMainActivity.this, menuTag);
				}
				break;
			}
		}
	};
	
	//* Private Methods ************************************************************************
	
	// 도서 검색 수행
	private void performSearch(String searchType) {
		// Surrounding whitespace is dropped, so a term made only of spaces counts as empty and
		// just shows the alert.
		String searchTerm = searchEdit.getText().toString().trim();
		
		if (searchTerm.length() == 0) {
			LibUtils.showAlert(LibPlusMainActivity.this, "알림", "검색어를 입력하세요.", "확인");
		} else {
			hideLibraryPicker(); // 도서관 선택화면 숨기기
			
			BaseFragment fragment;
			String fragmentName;
			// Type "1" means interlibrary loan search whichever library is chosen; null or any
			// other type falls to the library-dependent branch.
			if(searchType != null && searchType.equals("1")){
				// 도서상호대차검색
				fragment = BookSearchFragment2.newInstance("1", searchTerm, selectedCategory);
				fragmentName = "도서상호대차검색";
			}
			else{
				// When the library button reads 전체, all libraries are searched through
				// BookSearchFragment2 with type "0"; any other label searches only the library
				// whose code LibUtils.getLibCode returns.
				CharSequence selectedContent = ((Button)findViewById(R.id.btnMyLibrary)).getText();
				if(selectedContent.equals("전체")){ // 도서통합검색
					fragment = BookSearchFragment2.newInstance("0", searchTerm, selectedCategory);
					fragmentName = "도서통합검색";
				}else {
					fragment = BookSearchFragment.newInstance(LibUtils.getLibCode(getBaseContext()), searchTerm, selectedCategory, false, false);
					fragmentName = "도서검색";
				}					
			}
			// A fragment is shown only for a non-empty term, and its title is passed along with
			// it.
			FragmentNavigator.showInitDetailFragment(LibPlusMainActivity.this, fragment, fragmentName);
			
			// 검색 후 키보드 내리기
			InputMethodManager ipmService = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
			ipmService.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		}
	}

	private void bindPlusItems(ArrayList<FavoriteMenu> list) {
		// Entry i fills slot i; unlike the My Library screen, no content description is set on the
		// slot.
		for (int i = 0; i < list.size(); i++) {
			LinearLayout layout = getPlusLayout(i);
			ImageView imageView = (ImageView) layout.getChildAt(0);
			TextView textView = (TextView) layout.getChildAt(1);
			FavoriteMenu item = list.get(i);
			// A null entry leaves its slot as inflated, with no tag and no listener.
			if (item != null) {
				layout.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(LibUtils.getDrawable(getBaseContext(), item.getIconName()));
				textView.setText(item.getMenuName());
				layout.setTag(item.getMenuId());
				layout.setOnClickListener(clickListener);
			}
		}
	}

	private void loadPlusItems() {
		// Reads list "1"; a null or empty result leaves every slot as inflated.
		ArrayList<FavoriteMenu> items = itemStore.getMenuList("1", null);
		if (items != null && items.size() != 0) {
			bindPlusItems(items);
		}
	}
	
	private void setupCategoryPopup() {
		// 검색구분
		PickerItem item1 = new PickerItem();
		item1.setTitle("전체");
		PickerItem item2 = new PickerItem();
		item2.setTitle("도서명");
		PickerItem item3 = new PickerItem();
		item3.setTitle("저자");
		PickerItem item4 = new PickerItem();
		item4.setTitle("출판사");
		
		categoryPopup = new CategoryPopup(getBaseContext());
		categoryPopup.setMaxVisible(3);
		categoryPopup.addItem(item1);
		categoryPopup.addItem(item2);
		categoryPopup.addItem(item3);		
		categoryPopup.addItem(item4);
		categoryPopup.setPickerListener(new CategoryPopup.PickerListener() {
			@Override
			public void onPicked(int aIndex) {
				
				// Maps the index to a label and a code, e.g. index 1 gives 도서명 and "1"; every
				// index other than 0, 1 or 2 becomes 출판사 and "3".
				if(aIndex == 0){
					optionButton.setText("전체");
					selectedCategory = "0";
				}
				else if(aIndex == 1){
					optionButton.setText("도서명");
					selectedCategory = "1";
				}
				else if(aIndex == 2){
					optionButton.setText("저자");
					selectedCategory = "2";
				}
				else{
					optionButton.setText("출판사");
					selectedCategory = "3";
				}
				
				categoryPopup.dismiss();
			}
		});
		
		// Labels the button from the stored code at creation; the default "0" shows 전체, and an
		// unknown code leaves the label unchanged.
		if(selectedCategory.equals("0"))
			optionButton.setText("전체");
		else if(selectedCategory.equals("1"))
			optionButton.setText("도서명");
		else if(selectedCategory.equals("2"))
			optionButton.setText("저자");
		else if(selectedCategory.equals("3"))
			optionButton.setText("출판사");
	}
	
	//* Override ******************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the superclass's onCreate runs, so its views exist by then.
		setContentView(R.layout.lib_plus_main);
		super.onCreate(savedInstanceState);
		
		itemStore = new LibraryDbHelper(getBaseContext());
		
		searchEdit = (EditText) findViewById(R.id.editSearch);
		optionButton = (Button) findViewById(R.id.btnOption);
		
		// Both search buttons share one listener and are told apart by view id.
		findViewById(R.id.btnSearch).setOnClickListener(clickListener);
		findViewById(R.id.btnSearchIll).setOnClickListener(clickListener);
		
		optionButton.setOnClickListener(clickListener);
		
		setupCategoryPopup();

		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard search and Enter always use type "0", so they never start an
				// interlibrary loan search; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					performSearch("0"); // 도서통합검색
					return true;
				}
				return false;
			}
		});

		loadPlusItems();
	}
}
