/*
 * Shows the given libraries as a list of names with radio buttons, and the row at the starting
 * index is checked. A tap on a row or on its radio button dismisses the dialog. It then looks up
 * the chosen library code in the locally stored library list to find that library's manage code.
 * Finally it passes the code and manage code to the running MainActivity; an empty manage code is
 * sent with the code ALL.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.main.MainActivity;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;

import eco.app.suwonlibrary.R;

import java.util.ArrayList;

public class LibraryListDialog extends Dialog{
	
	private Context context;
	private String defaultValue;
	private ArrayList<LibraryInfo2> libraries;
	/**
	 * Position of the row shown as checked when the list opens. It is copied into the adapter,
	 * which keeps its own copy from then on.
	 */
	private int selectedIndex;
	private RecyclerView recyclerView;
	private TextView titleView;
	
	public LibraryListDialog(Context context, ArrayList<LibraryInfo2> libraries, int selectedIndex, String defaultValue) {
		super(context);
		this.context = context;
		this.libraries = libraries;
		this.selectedIndex = selectedIndex;
		this.defaultValue = defaultValue;
	}
	
	public void applyWindowLayout() {
		// A transparent window background leaves only the inflated layout's own drawing visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    params.copyFrom(getWindow().getAttributes());
	    
	    // The width is fixed at 900 pixels, not density-independent units, so the dialog takes a
	    // different share of the screen on different devices.
	    params.width = 900;
	    getWindow().setAttributes(params);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_list_dialog);
		
		recyclerView = findViewById(R.id.recycler);
		titleView = (TextView) findViewById(R.id.txt_title);
		
		applyWindowLayout();

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		LibraryAdapter adapter = new LibraryAdapter(context, libraries, selectedIndex);

		recyclerView.setAdapter(adapter);
		
		// item spacing
		recyclerView.addItemDecoration(new SpacingDecoration(context));
		
	}
	
	public class SpacingDecoration extends RecyclerView.ItemDecoration {
		private int spanCount = 1;
		private int verticalSpacing;
		private int horizontalSpacing;
		public SpacingDecoration(Context context) {
			this.verticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
			this.horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int spanCount = this.spanCount;
			int itemCount = parent.getAdapter().getItemCount();
			
			int itemPosition = parent.getChildAdapterPosition(view);
			int rowPosition = itemPosition / spanCount;
			int maxRow = (itemCount-1)/spanCount;

			outRect.left = this.horizontalSpacing;
			outRect.top = this.verticalSpacing*2;

			// Only the last item also gets a bottom gap, which uses the horizontal value of 4 dp.
			// For 5 items, position 4 equals maxRow (5-1)/1 = 4. A view being removed reports
			// position -1 and gets no bottom gap.
			if(rowPosition==maxRow){
				outRect.bottom = this.horizontalSpacing;
			}
		}
	}


	// Adapter
	public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ItemViewHolder> {

		private Context context;
		private ArrayList<LibraryInfo2> libraries = null;
		private int selectedIndex;

		public LibraryAdapter(Context context, ArrayList<LibraryInfo2> libraries, int selectedIndex) {
			this.context = context;
			this.libraries = libraries;
			this.selectedIndex = selectedIndex;
		}

		@Override
		public int getItemCount() {
			return libraries.size();
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, final int position) {


			// set data to UI
			holder.nameText.setText(libraries.get(position).getLibName());
			// Exactly one row is checked, the one whose position equals the adapter's
			// selectedIndex; an out-of-range index checks none.
			holder.selectRadio.setChecked(position == selectedIndex);

		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

			// Inflate the item layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.simple_list_item_lib, viewGroup,false);
			return new ItemViewHolder(view);
		}


		// View Holder
		public class ItemViewHolder extends RecyclerView.ViewHolder {

			private final TextView nameText;
			private final RadioButton selectRadio;
			
			public ItemViewHolder(View view){
				super(view);

				// set the controls
				nameText = (TextView) view.findViewById(R.id.offer_name);
				selectRadio= (RadioButton) view.findViewById(R.id.offer_select);
				
				// the row and the radio button both select the item
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Writes the adapter's copy of the index; the dialog's own field is left
						// unchanged.
						selectedIndex = getAdapterPosition();
						// Rebinding every row clears the old radio button and checks the new one.
						LibraryAdapter.this.notifyDataSetChanged();  // update other items
						
						LibraryListDialog.this.dismiss();
						
						// send the information to MainActivity
						String libCode = libraries.get(selectedIndex).getLibCode();
						// The chosen code is matched against the library list read from the local
						// database with argument 2, not against the dialog's own list.
						ArrayList<LibraryInfo2> library_list = new LibraryDbHelper(LibraryListDialog.this.getContext()).getLibraryList(2);
						LibraryInfo2 all = new LibraryInfo2();
						all.setLibName("전체");
						all.setLibCode("");
						// The appended entry has an empty code and is always last, so the loop
						// below ends on it when no earlier entry matches.
						library_list.add(all);
						String libName="MA";
						for (int i=0; i<library_list.size(); i++) {
							// This name check runs before the code check, so the first entry with
							// this name ends the search with an empty result; at the latest, that
							// is the appended entry.
							if (library_list.get(i).getLibName().equalsIgnoreCase("전체")) {
								libName = "";
								break;
							}
							if (library_list.get(i).getLibCode().equalsIgnoreCase(libCode)) {
								// Example: if the chosen code is found at index 3, before any
								// entry with that name, the result is that entry's manage code.
								libName = library_list.get(i).getLibManageCode();
								break;
							}
						}
						// an empty value means all libraries
						if (libName.equals("")) libCode = "ALL";
						
						((MainActivity)MainActivity.instance).changeLibrary(libCode, libName);
					}
				};
				view.setOnClickListener(listener);
				selectRadio.setOnClickListener(listener);
			}

		}


	}
}
