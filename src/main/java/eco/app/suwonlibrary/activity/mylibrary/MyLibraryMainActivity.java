/*
 * Builds the My Library main screen. After inflating its layout, it wires the search button, the
 * category button and the keyboard search action to one click listener and one editor listener,
 * then fills the shortcut slots from menu entries read through LibraryDbHelper. Each filled slot
 * carries its menu id as a tag, and the shared listener opens that menu by tag when the slot is
 * tapped. The category popup and selectedCategory stay in step: a pick updates both the option
 * button label and the stored code.
 */
package eco.app.suwonlibrary.activity.mylibrary;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import eco.app.suwonlibrary.R;
import favorite.FavoriteMenu;
import helper.LibUtils;
import app.main.MainActivity;
import app.library.menu.LibraryMenu;
import picker.CategoryPopup;
import picker.PickerItem;
import app.userdb.LibraryDbHelper;

import java.util.ArrayList;

/**
 * 나의도서관 > 메인
 */
public class MyLibraryMainActivity extends MainActivity {
	
	/**
	 * Source of the shortcut menu entries; created in onCreate before loadPlusItems reads from it.
	 */
	private LibraryDbHelper itemStore = null;
	private CategoryPopup categoryPopup = null;
	private Button optionButton = null;
	private EditText searchEdit = null;
	
	/**
	 * Holds the popup index as text, "0" to "3"; setupCategoryPopup reads it to label the option
	 * button when the screen is created.
	 */
	String selectedCategory = "0"; // 검색구분 선택값

	//* Helper ********************************************************************************
	private LinearLayout getPlusLayout(int index) {
		// Slots are found by name at run time, so index 2 resolves the id named layoutPlusMain2;
		// the layout needs one such view per entry shown.
		return (LinearLayout) findViewById(LibUtils.getResourceId(getBaseContext(), "layoutPlusMain" + index));
	}

	//* Interface *****************************************************************************
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			// The option and search buttons are matched by id; any other view that reaches this
			// listener is treated as a shortcut slot and identified by its tag.
			switch (v.getId()) {
			case R.id.btnOption:
				if (categoryPopup != null) categoryPopup.show(v);
				break;
			case R.id.btnSearch:
				performSearch();
				break;
			default:
				if (v.getTag() != null) {
					String menuTag = (String) v.getTag();
					LibraryMenu.openMenu(MyLibraryMainActivity.this, menuTag);
					
					// With accessibility on, the main content and all its descendants are hidden
					// from accessibility services once the menu is opened.
					if (LibUtils.isAccessibilityEnabled(MyLibraryMainActivity.this)) {
						findViewById(R.id.mainContentView).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
					}
				}
				break;
			}
		}
	};

	//* Private Method ************************************************************************
	private void bindPlusItems(ArrayList<FavoriteMenu> items) {
		// Entry i goes into slot i, so the list order decides the slot order.
		for (int i = 0; i < items.size(); i++) {
			LinearLayout layout = getPlusLayout(i);
			// Each slot is expected to hold an ImageView as its first child and a TextView as its
			// second.
			ImageView imageView = (ImageView) layout.getChildAt(0);
			TextView textView = (TextView) layout.getChildAt(1);
			FavoriteMenu item = items.get(i);
			// A null entry leaves its slot as the layout defined it, with no tag and no listener.
			if (item != null) {
				layout.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(LibUtils.getDrawable(getBaseContext(), item.getIconName()));
				textView.setText(item.getMenuName());
				// This tag is what the click listener's default branch passes to
				// LibraryMenu.openMenu.
				layout.setTag(item.getMenuId());
				layout.setOnClickListener(clickListener);
				layout.setContentDescription(item.getMenuName() + "버튼. " + item.getContentDescription());
			}
		}
	}

	private void loadPlusItems() {
		// A null or empty list skips binding, so every slot keeps its inflated state.
		ArrayList<FavoriteMenu> items = itemStore.getMenuList("2", null);
		if (items != null && items.size() != 0) {
			bindPlusItems(items);
		}
	}
	
	// 도서 검색 수행
	private void performSearch() {
		// TODO : 도서검색 processing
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
			public void onPicked(int index) {
				
				// The index maps to both a label and a code, e.g. index 2 gives 저자 and "2"; any
				// index other than 0, 1 or 2 lands in the last branch as 출판사 and "3".
				if(index == 0){
					optionButton.setText("전체");
					selectedCategory = "0";
				}
				else if(index == 1){
					optionButton.setText("도서명");
					selectedCategory = "1";
				}
				else if(index == 2){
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
		
		// Syncs the button label with the stored code at creation; the default "0" shows 전체, and a
		// code outside "0" to "3" leaves the label as it was.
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
		// The layout is set before the superclass's onCreate runs, so its views already exist at
		// that point.
		setContentView(R.layout.mylibrary_main);
		super.onCreate(savedInstanceState);
		
		itemStore = new LibraryDbHelper(getBaseContext());
		
		searchEdit = (EditText) findViewById(R.id.editSearch);
		optionButton = (Button) findViewById(R.id.btnOption);
		
		// 비활성화 처리
		findViewById(R.id.btnSearch).setOnClickListener(clickListener);
		// INVISIBLE keeps the button area's space in the layout, while GONE removes the search
		// area from the layout entirely.
		findViewById(R.id.LayoutMyLibBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.layoutSearch).setVisibility(View.GONE);	
		
		optionButton.setOnClickListener(clickListener);
		
		setupCategoryPopup();	

		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the IME search action or an Enter key event triggers the search; event is
				// null for plain IME actions, hence the check, and returning true consumes the
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					performSearch();
					return true;
				}
				return false;
			}
		});

		loadPlusItems();
	}
}
