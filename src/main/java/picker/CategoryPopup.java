/*
 * A PopupWindow that wraps a white ListView whose ArrayAdapter is backed by titles. addItem
 * appends a row, setPickerListener forwards row taps as indices, and show sizes the window to the
 * anchor before dropping it down. Items should be added before show, because the height is fixed
 * there from the row count.
 */
package picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * A drop-down list of choices shown under a button; a tap on a row tells the listener the row's index.
 */
public class CategoryPopup extends PopupWindow {

	public interface PickerListener {
		void onPicked(int index);
	}

	/**
	 * The adapter's backing list: a row appears only after a title is added here and the adapter
	 * is notified.
	 */
	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private final ListView listView;
	private int maxVisible;

	public CategoryPopup(Context context) {
		super(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles);
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setBackgroundColor(Color.WHITE);
		setContentView(listView);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/** How many rows show at once; more rows scroll. */
	public void setMaxVisible(int count) {
		maxVisible = count;
	}

	public void addItem(PickerItem item) {
		titles.add(item.getTitle());
		adapter.notifyDataSetChanged();
	}

	public void setPickerListener(final PickerListener listener) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the position is used, so a click passed with a null view still works. The
				// popup stays open unless the listener dismisses it.
				listener.onPicked(position);
			}
		});
	}

	public void show(View anchor) {
		// An anchor that has not been measured yet (width 0) falls back to the content width.
		setWidth(anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
		int rowHeight = (int) (48 * anchor.getResources().getDisplayMetrics().density);
		// Rows count as 48dp each. With maxVisible 5, 8 titles and density 2, the height is 96 × 5
		// = 480 px. With 5 or fewer titles, or maxVisible 0, it wraps the content.
		setHeight(maxVisible > 0 && titles.size() > maxVisible ? rowHeight * maxVisible : ViewGroup.LayoutParams.WRAP_CONTENT);
		showAsDropDown(anchor);
	}
}
