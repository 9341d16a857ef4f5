/*
 * Runs a keyword search that returns per-library hit counts and shows each library as a row, then
 * opens BookSearchFragment for the library a user taps. newInstance packs serviceType, keyword and
 * option into the arguments bundle, onCreate copies them into fields, and onCreateView inflates
 * the layout, hides the search and count bars and starts SearchTask. SearchTask calls fetchBooks
 * off the main thread, then, on the main thread, adds the parsed rows to books, which BookAdapter
 * and the click listener both index by position. onDestroyView restores the main screen's library
 * layout and title bar only when the back stack is empty.
 */
package app.bookdetail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import api.ApiResponse;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.library.parse.LibraryResponseParser;
import app.main.MainActivity;
import app.model.LibrarySearchCount;
import eco.app.suwonlibrary.R;
import helper.LibUtils;

import java.util.ArrayList;

public class BookSearchFragment2 extends BaseFragment {
	
	/**
	 * Inflater used by BookAdapter.getView to build row views; it is set in onCreateView, so rows
	 * can only be built after that has run.
	 */
	private LayoutInflater inflater = null;
	
	private LinearLayout progressLayout = null;
	private LinearLayout noDataLayout = null;
	
	/**
	 * Shared row list: SearchTask appends to it, BookAdapter renders it and itemClickListener
	 * reads it, all by the same position index.
	 */
	private ArrayList<LibrarySearchCount> books = new ArrayList<LibrarySearchCount>();
	private ArrayAdapter<LibrarySearchCount> adapter = null;
	private ListView listView = null;
	private TextView noDataText = null;
	
	/**
	 * Defaults kept when no arguments bundle is set; fetchBooks treats any serviceType other than
	 * "1" the same as "0".
	 */
	private String serviceType = "0";
	private String option = "0";
	private String keyword = "";
	
	public BookSearchFragment2() {		
		serviceType = "0";
	}
	
	/******************************************************************
	 * 팩토리 메소드. 인자가 있는 생성자를 대신하기 위해 사용한다.
	 ******************************************************************/
	public static BookSearchFragment2 newInstance(String serviceType, String keyword, String option) {
		
		BookSearchFragment2 f = new BookSearchFragment2();
		Bundle args = new Bundle();
		args.putString("serviceType", serviceType);
		args.putString("keyword", keyword);
		args.putString("option", option);
		// These bundle keys must match the keys read back in onCreate.
		f.setArguments(args);
		
		return f;
	}

	// 전달받은 인자를 읽는다.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Without arguments the constructor defaults stay: serviceType "0", option "0" and an
		// empty keyword.
		if (getArguments() != null) {
			serviceType = getArguments().getString("serviceType");
			keyword = getArguments().getString("keyword");
			option = getArguments().getString("option");
		}
	}

	// 화면 생성
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.lib_list_book_search, container, false);
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		
		((MainActivity)getActivity()).hideMyLibLayout();
		
		// A second inflater is taken from the activity's system service and kept for the adapter;
		// the method's inflater parameter is used only for this fragment's own layout.
		this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progressLayout = (LinearLayout) view.findViewById(R.id.layoutProgress);
		noDataLayout = (LinearLayout) view.findViewById(R.id.layoutNoData);
		listView = (ListView) view.findViewById(R.id.listViewBook);
		noDataText = (TextView) view.findViewById(R.id.textNoData);
		
		// The search input and result count bars of this layout are not used on this screen, so
		// both are removed from layout with GONE.
		View layoutSearch = view.findViewById(R.id.layoutSearch);
		layoutSearch.setVisibility(View.GONE);
		
		View layoutCount = view.findViewById(R.id.layoutCount);
		layoutCount.setVisibility(View.GONE);
		
		// 아이템클릭리스너
		listView.setOnItemClickListener(itemClickListener);
		
		// 통신시작
		new SearchTask().execute();
		
		return view;
	}
	
	// 백스택이 비어 있으면 메인 화면의 레이아웃과 타이틀바를 복원한다.
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		// The main screen's library layout and title bar are restored only when no fragment is
		// left on the back stack; otherwise nothing is restored here.
		if (FragmentNavigator.getBackStackCount(getActivity()) == 0) {
			
			((MainActivity)getActivity()).showMyLibLayout();
			((MainActivity)getActivity()).updateTitleBar();
		}
	}
	
	// ------------------------------------------------------------------------------------- //
	//   백그라운드 태스크
	// ------------------------------------------------------------------------------------- //   
	private class SearchTask extends AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {
			
			ApiResponse response = null;
			// The network call is skipped if the task was cancelled or the fragment is no longer
			// attached, and null is returned instead of a response.
			if(!isCancelled() && isAdded()) {
				response = fetchBooks();
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {

			// The spinner is hidden before the isAdded check, so it goes away even when the result
			// itself is ignored.
			progressLayout.setVisibility(View.GONE);
			if(!isCancelled() && isAdded()) {
				
				// 정상적으로 받은 데이터가 있을 경우
				if(result != null && result.getData() != null) {

					// Rows are appended to books, not replaced. The parser's data must be an
					// ArrayList of LibrarySearchCount.
					ArrayList<LibrarySearchCount> bookList = (ArrayList<LibrarySearchCount>)result.getData();
					for(int i=0 ; i < bookList.size(); i++)
						books.add(bookList.get(i));
				}
				
				// The adapter is created once, on the first result, around the same books list, so
				// later appends only need notifyDataSetChanged.
				if(adapter == null) {
					
					adapter = new BookAdapter(getActivity(), R.layout.lib_list_book_cell_lib, books);
					listView.setAdapter(adapter);
				}
							
				
				// 결과 처리 
				if(result != null && result.isSuccess()) {
					
					// 성공
					boolean isSuccess = (result.getResultCode() != null && result.getResultCode().equals("Y"));
					// Two checks must both pass: the response's own success flag and a result code
					// of exactly "Y"; a successful response with any other code shows the server
					// message, or the fallback text, in the no-data area and leaves the list as it
					// is.
					if(isSuccess) {
						
						// 검색결과가 없는 경우
						if(books.size() == 0) {
							
							// With an empty list the server message is shown when it is non-empty;
							// a null or empty message falls back to the msg_no_data string.
							String resultMsg = (result.getMessage() == null || result.getMessage().length() == 0 ? getResources().getString(R.string.msg_no_data) : result.getMessage());
							listView.setVisibility(View.GONE);
							noDataLayout.setVisibility(View.VISIBLE);
							noDataText.setText(resultMsg);
						}
						else { // 정상이라면 
							
							listView.setVisibility(View.VISIBLE);
							noDataLayout.setVisibility(View.GONE);
						}
						
						// 리스트 갱신
						adapter.notifyDataSetChanged();
					}
					
					// 실패
					else {
						
						// A failed result code with no message shows the fixed fallback error text
						// instead.
						String resultMsg = (result.getMessage() == null || result.getMessage().length() == 0 ? "오류입니다." : result.getMessage());
						noDataLayout.setVisibility(View.VISIBLE);
						noDataText.setText(resultMsg);
					}
				}
				else {
					
					// A null result, or one whose success flag is false, ends here with the
					// msg_can_not_communication string.
					noDataLayout.setVisibility(View.VISIBLE);
					noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onCancelled() {

		    super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			
			progressLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Taps on positions past the end of books, or on rows with a null or blank library code, do
	 * nothing; otherwise the code is stored under both the lib_code and current_lib_code
	 * preferences before BookSearchFragment opens for that library with the same keyword and
	 * option.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if(books.size() > position) {
				
				LibrarySearchCount book = books.get(position);
				String libCode = book.getLibCode();
				
				if(libCode != null && libCode.trim().length() != 0) {
					
					// 도서관코드를 기록한다. 
					LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_code), libCode);
					LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.current_lib_code), libCode);
					
					BookSearchFragment fragment = BookSearchFragment.newInstance(libCode, keyword, option, true, false);
					String tag = "도서검색";
					
					FragmentNavigator.showDetailFragment(getActivity(), fragment, tag);
				}
			}
		}
	};
	
	// 도서관별 검색결과 건수 어댑터 
	private class BookAdapter extends ArrayAdapter<LibrarySearchCount> {

		/**
		 * The same list instance as the fragment's books, passed in when SearchTask builds the
		 * adapter.
		 */
		private ArrayList<LibrarySearchCount> books;
		private int layoutId = 0;
		
		public BookAdapter(Context context, int resource, ArrayList<LibrarySearchCount> books) {
			super(context, resource, books);
			                                                                                                                 
			this.books = books;
			this.layoutId = resource;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {

			BookViewHolder holder;
			
			View v = convertView;
			// A recycled row keeps its BookViewHolder in its tag, so findViewById runs only when a
			// new row is inflated.
			if (v == null) {
				v = inflater.inflate(layoutId, parent, false);
				holder = new BookViewHolder();
				holder.nameText = (TextView) v.findViewById(R.id.textLibName);
				v.setTag(holder);
			}
			else {
				holder = (BookViewHolder) v.getTag();
			}
			
			if(books.size() > position) {
				
				LibrarySearchCount book = books.get(position);
				if (book != null) {
					
					// For a library named A with a count of 12 the row reads "A ( 12 건 ) ".
					holder.nameText.setText(book.getLibName() + " ( " + book.getCount() + " 건 ) ");
				}
			}
			
			return v;
		}

		public class BookViewHolder{
	        public TextView nameText;
	    }
	}
	
	/**
	 * Builds the request URL from the url_suwon_web resource plus query parameters and returns
	 * whatever LibraryResponseParser.parseLibrarySearchCount gives back; it is called from
	 * SearchTask's background thread.
	 */
	private ApiResponse fetchBooks() {

		String urlStr;
		
		// A serviceType of "1" selects the second service name; any other value, including the
		// default "0", keeps the first.
		String serviceName = "MB_01_02_01_SERVICE";
		if(serviceType.equals("1")) serviceName = "MB_01_02_02_SERVICE";
		
		String searchKeyword = keyword.trim();
		// Only a non-empty trimmed keyword is URL-encoded; an empty one is appended as an empty
		// value, and the option value is appended without encoding.
		if(searchKeyword != null && searchKeyword.length() != 0) {
			
			searchKeyword = LibUtils.encodeUrl(searchKeyword);
		}
		
		String searchOption = option;
		
		urlStr = new StringBuffer()
		.append(getResources().getString(R.string.url_suwon_web))
		.append("serviceName=" + serviceName)
		.append("&searchKeyword=" + searchKeyword)
		.append("&searchOption=" + searchOption)		
		.append("&deviceType=" + getResources().getString(R.string.device_type))
		.toString();
		
		return LibraryResponseParser.parseLibrarySearchCount(urlStr);
	}

	@Override
	public void onLibraryChanged(String libCode) {

	}
}
