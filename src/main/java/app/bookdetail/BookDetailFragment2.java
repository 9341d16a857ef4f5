/*
 * Shows one book's details and lets the user apply for pickup at a chosen place. Title, author,
 * publisher and holding library come from the fragment arguments; creating the view starts
 * LoadDetailTask, whose result fills the pickup-place picker, the phone fields and the guide text.
 * A pick in the picker stores the place code as applyButton's tag. The apply click checks
 * certification, that tag and the phone number, asks for confirmation, then runs ApplyTask. Both
 * tasks clear buttonsEnabled in onPreExecute and set it again in onPostExecute, so the two buttons
 * do nothing while a request is running.
 */
package app.bookdetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eco.app.suwonlibrary.R;
import app.fragment.BaseFragment;
import app.library.parse.LibraryResponseParser;
import app.main.ApiClient;
import app.main.MainActivity;
import app.model.BookDetail;
import app.model.LibraryInfo;
import app.userdb.LibraryDbHelper;
import picker.CategoryPopup;
import picker.PickerItem;
import helper.LibUtils;
import api.ApiResponse;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookDetailFragment2 extends BaseFragment {
	private LinearLayout bookInfoLayout = null;
	private LinearLayout progressLayout = null;
	private TextView noDataText = null;
	private Button libsButton = null;
	private Button applyButton = null;
	private EditText phone1Input = null;
	private EditText phone2Input = null;
	private EditText phone3Input = null;

	private TextView titleText = null;
	private TextView authorText = null;
	private TextView publisherText = null;
	private TextView haveLibText = null;
	private TextView userGuideText = null;

	/**
	 * Stays null until a successful load reaches bindBookDetail, which is why the btnLibs click
	 * checks it before showing.
	 */
	private CategoryPopup libPicker = null;

	private String title = null;
	private String author = null;
	private String publisher = null;
	private String libName = null;
	private String bookKey = null;
	/**
	 * Set only from the loaded detail's library name; confirmApply puts it at the start of the
	 * confirmation text.
	 */
	private String selectedLibName = null;
	/**
	 * Holding-library code from the arguments; if it is null, LoadDetailTask builds no URL and
	 * returns null, which shows the communication-error text.
	 */
	private String libCode = null;
	/**
	 * Kept so onDestroyView can cancel the load.
	 */
	private AsyncTask<String, Integer, ApiResponse> loadTask = null;

	private boolean buttonsEnabled = true;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			switch(id){
			case R.id.btnLibs:
				if(!buttonsEnabled) return;
				if(libPicker!=null) libPicker.show(v);
				break;

			case R.id.btnApply:
				if(!buttonsEnabled) return;
				// Any value other than "y" in either case, including null, shows the login popup
				// instead of applying.
				String certifyYn = new LibraryDbHelper(getActivity().getBaseContext()).getCertifyYn();
				if(certifyYn==null || !certifyYn.equalsIgnoreCase("y")){
					LibUtils.showLoginPopup(getActivity());
				}
				else {

					// The tag holds the code of the picked library; it is null if nothing was
					// picked or the header row was picked.
					if(applyButton.getTag()==null){
						LibUtils.showAlert(getActivity(), "알림", "수령처를 선택해 주세요.", "확인");
						break;
					}

					if(!isPhoneNumberValid()){
						LibUtils.showAlert(getActivity(), "알림", "전화번호 형식이 올바르지 않습니다.", "확인");
						break;
					}
					//-->수령처 코드
					String takeCode = (String)applyButton.getTag();

					// A non-null but blank code is rejected the same way as no pick.
					if(takeCode==null || takeCode.trim().length()==0){
						LibUtils.showAlert(getActivity(), "알림", "수령처를 선택해 주세요.", "확인");
						break;
					}

					confirmApply(takeCode);

				}
				break;
			}
		}
	};

	/**
	 * Joins the three fields with hyphens and matches the whole string. For example, 010/1234/5678
	 * gives "010-1234-5678", which passes; 02/123/4567 fails because the first part must be
	 * exactly three digits; a partly filled number such as "010--" also fails.
	 */
	private boolean isPhoneNumberValid(){
		String phoneNum = String.format("%s-%s-%s",
										phone1Input.getText().toString(),
										phone2Input.getText().toString(),
										phone3Input.getText().toString());

		// an entirely empty number ("--") is also accepted
		Pattern p = Pattern.compile("([0-9]{3}-[0-9]{3,4}-[0-9]{4}|--)");
		Matcher m = p.matcher(phoneNum);
		if(!m.matches()) return false;

		return true;
	}

	/**
	 * Values go into the arguments bundle under the keys that onCreate reads back.
	 */
	public static BookDetailFragment2 newInstance(String title, String author, String publisher, String libCode, String libName, String bookKey){
		BookDetailFragment2 fragment = new BookDetailFragment2();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("author", author);
		bundle.putString("publisher", publisher);
		bundle.putString("libCode", libCode);
		bundle.putString("libName", libName);
		bundle.putString("bookKey", bookKey);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Header text comes from the argument fields, using an empty string for null; the rest comes
	 * from the server detail. Phone fields are only overwritten when the server gives a value.
	 */
	private void bindBookDetail(BookDetail bookDetail){

		if(title!=null)
			titleText.setText(title);
		else
			titleText.setText("");

		if(author!=null)
			authorText.setText(author);
		else
			authorText.setText("");

		if(publisher!=null)
			publisherText.setText(publisher);
		else
			publisherText.setText("");

		if(libName!=null)
			haveLibText.setText(libName);
		else
			haveLibText.setText("");

		if(bookDetail.getLibName()!=null){
			selectedLibName = bookDetail.getLibName();
			applyButton.setText(selectedLibName);
		}

		// The whole number goes into the first box, but a non-null getPhone1 replaces it on the
		// next step.
		if(bookDetail.getPhoneNumber()!=null)
			phone1Input.setText(bookDetail.getPhoneNumber());

		if(bookDetail.getPhone1()!=null)
			phone1Input.setText(bookDetail.getPhone1());

		if(bookDetail.getPhone2()!=null)
			phone2Input.setText(bookDetail.getPhone2());

		if(bookDetail.getPhone3()!=null)
			phone3Input.setText(bookDetail.getPhone3());

		// The guide is shown only when haveLib is "Y" in either case and guide text exists;
		// otherwise it takes no space.
		if(bookDetail.getHaveLib()!=null&&bookDetail.getHaveLib().equalsIgnoreCase("Y")&&bookDetail.getGuideText()!=null){
			userGuideText.setVisibility(View.VISIBLE);
			userGuideText.setText(bookDetail.getGuideText());
		}
		else {
			userGuideText.setVisibility(View.GONE);
		}

		setupLibPicker(bookDetail);
	}

	/**
	 * Builds the picker with a prompt row at position 0 and library i at position i+1. With
	 * libraries [A, B], picking position 2 reads libraries.get(1), so the button shows B's name
	 * and applyButton gets B's code.
	 */
	private void setupLibPicker(BookDetail bookDetail){

		final ArrayList<LibraryInfo> libraries = bookDetail.getLibraries();

		libPicker = new CategoryPopup(getActivity().getBaseContext());

		PickerItem pickerItem = new PickerItem();
		pickerItem.setTitle("수령처를 선택해 주세요.");

		if(libPicker!=null){
			libPicker.setMaxVisible(3);
			libPicker.addItem(pickerItem);

			if(libraries!=null){
				for(int i=0; i<libraries.size(); i++){
					PickerItem pickerItem2 = new PickerItem();
					pickerItem2.setTitle(libraries.get(i).getName());
					libPicker.addItem(pickerItem2);
				}
			}
		}

		libPicker.setPickerListener(new CategoryPopup.PickerListener() {

			@Override
			public void onPicked(int pos) {
				// The prompt row clears the tag, so the apply click then asks for a pickup place
				// again.
				if(pos==0){
					libPicker.dismiss();
					libsButton.setText("수령처를 선택해 주세요.");
					applyButton.setTag(null);
				}
				else if(libraries.size()>pos-1) {
					libsButton.setText(libraries.get(pos-1).getName());
					libPicker.dismiss();
					applyButton.setTag(libraries.get(pos-1).getCode());
				}

				// Runs after every pick, one second later: focus returns to the libraries button
				// and is announced for accessibility.
				new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						libsButton.requestFocus();
						libsButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				}, 1000);
			}
		});

		// This initial label is set on each rebuild; it does not clear the apply tag.
		libsButton.setText("수령처를 선택해주세요.");
	}

	/**
	 * The confirmation text is selectedLibName plus a fixed suffix. Only the positive button
	 * starts ApplyTask, with the already checked code.
	 */
	private void confirmApply(final String takeCode){
		try {

			String text = selectedLibName + "을 하시겠습니까?";
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("알림");
			builder.setMessage(text);
			builder.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						//-->신청 수행
						new ApplyTask().execute(takeCode);
					}
				}

			);
			builder.setNegativeButton("취소",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
			);
			builder.create();
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			System.out.println("BadTokenException occured");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments every field stays null, and the load then ends in the
		// communication-error text.
		if(getArguments()!=null){
			title = getArguments().getString("title");
			author = getArguments().getString("author");
			publisher = getArguments().getString("publisher");
			libCode = getArguments().getString("libCode");
			libName = getArguments().getString("libName");
			bookKey = getArguments().getString("bookKey");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.lib_fragment_book_detail_muin, container, false);

		progressLayout = (LinearLayout)view.findViewById(R.id.layoutProgress);
		noDataText = (TextView)view.findViewById(R.id.textNoData);
		bookInfoLayout = (LinearLayout)view.findViewById(R.id.layoutBookInfo);
		libsButton = (Button)view.findViewById(R.id.btnLibs);
		applyButton = (Button)view.findViewById(R.id.btnApply);
		phone1Input = (EditText)view.findViewById(R.id.editPhoneNum1);
		phone2Input = (EditText)view.findViewById(R.id.editPhoneNum2);
		phone3Input = (EditText)view.findViewById(R.id.editPhoneNum3);

		titleText = (TextView)view.findViewById(R.id.textBookTitle);
		authorText = (TextView)view.findViewById(R.id.textBookAuthor);
		publisherText = (TextView)view.findViewById(R.id.textPublisher);
		haveLibText = (TextView)view.findViewById(R.id.textHaveLib);
		userGuideText = (TextView)view.findViewById(R.id.textUserGuide);

		applyButton.setOnClickListener(clickListener);
		libsButton.setOnClickListener(clickListener);

		// A new load runs each time the view is created, and the reference is replaced.
		loadTask = new LoadDetailTask().execute();

		return view;
	}


	/**
	 * Loads the reservation detail for libCode in the background and on the UI thread shows either
	 * the book info or a message in noDataText.
	 */
	private class LoadDetailTask extends AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {
			ApiResponse apiResponse = null;

			String url = null;

			// Query is the base URL resource followed by service name, user id, libCode and device
			// type.
			if(libCode!=null){
				url = new StringBuffer()
								.append(getResources().getString(R.string.url_suwon_web))
								.append("serviceName=MB_08_01_01_SERVICE")
								.append("&userId="+LibUtils.getUserId(getActivity().getBaseContext(), true))
								.append("&libCode="+libCode)
								.append("&deviceType="+getResources().getString(R.string.device_type))
								.toString();
				apiResponse = LibraryResponseParser.parseUnmannedReservation(url);
			}

			return apiResponse;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			// Three outcomes: success with code "Y" binds the data; success with any other code
			// shows the server message or a default; a null or failed response shows the
			// communication-error string.
			progressLayout.setVisibility(View.GONE);
			buttonsEnabled = true;
			if(result!=null&&result.isSuccess()){
				if(result.getResultCode()!=null&&result.getResultCode().equals("Y")){
					// A "Y" response without data hides the book info but shows no message.
					if(result.getData()!=null){
						BookDetail data = (BookDetail)result.getData();
						if(data!=null){
							bookInfoLayout.setVisibility(View.VISIBLE);
							bindBookDetail(data);
						}
						else{
							bookInfoLayout.setVisibility(View.GONE);
						}
					}
					else{
						bookInfoLayout.setVisibility(View.GONE);
					}
				}
				else{
					String message = result.getMessage()!=null&&result.getMessage().length()!=0 ? result.getMessage() : "오류입니다.";
					noDataText.setVisibility(View.VISIBLE);
					bookInfoLayout.setVisibility(View.GONE);
					noDataText.setText(message);
				}
			}
			else{
				noDataText.setVisibility(View.VISIBLE);
				bookInfoLayout.setVisibility(View.GONE);
				noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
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
			buttonsEnabled = false;
			progressLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sends the application for bookKey at the chosen pickup place and reports the result in an
	 * alert.
	 */
	private class ApplyTask extends AsyncTask<String, Integer, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(String... params) {
			ApiResponse apiResponse = null;

			// Returning null here leads onPostExecute to the communication-error alert.
			if(params.length==0) return null;

			// takeCode is the pickup place and is sent as takePlace. The field libCode,
			// the holding library, is sent as libCode.
			String takeCode = params[0];

			if(takeCode==null||bookKey==null) return null;

			// Built the same way as in isPhoneNumberValid, so an empty number is sent as "--".
			String phoneNum = String.format("%s-%s-%s",
											phone1Input.getText().toString(),
											phone2Input.getText().toString(),
											phone3Input.getText().toString());

			String url = null;

			url = new StringBuffer()
							.append(getResources().getString(R.string.url_suwon_web))
							.append("serviceName=MB_08_01_02_SERVICE")
							.append("&userId="+LibUtils.getUserId(getActivity().getBaseContext(), true))
							.append("&libCode="+libCode)
							.append("&takePlace="+takeCode)
							.append("&bookKey="+bookKey)
							.append("&phoneNumber="+phoneNum)
							.append("&deviceType="+getResources().getString(R.string.device_type))
							.toString();
			apiResponse = ApiClient.request(url);

			return apiResponse;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			progressLayout.setVisibility(View.GONE);
			buttonsEnabled = true;
			// On "Y" the apply button turns grey and loses its click listener, so this view cannot
			// send the same application again; the server message is shown, or a default.
			if(result!=null&&result.isSuccess()){
				if(result.getResultCode()!=null&&result.getResultCode().equals("Y")){
					String message = result.getMessage()!=null&&result.getMessage().length()!=0 ? result.getMessage() : "신청 되었습니다.";
					applyButton.setBackgroundColor(Color.parseColor("#e5e5e5"));
					applyButton.setOnClickListener(null);
					LibUtils.showAlert(getActivity(), "알림", message, "확인");
				}
				else{
					String message = result.getMessage()!=null&&result.getMessage().length()!=0 ? result.getMessage() : "오류입니다.";
					LibUtils.showAlert(getActivity(), "오류", message, "확인");
				}
			}
			else{
				LibUtils.showAlert(getActivity(), "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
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
			buttonsEnabled = false;
			progressLayout.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Does nothing here; this screen keeps the libCode it got from its arguments.
	 */
	@Override
	public void onLibraryChanged(String libCode) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Half a second after resuming, the title is announced for accessibility.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 500);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling means onPostExecute does not run, so the load does not touch views after they
		// are gone. The cast needs the host activity to be MainActivity.
		loadTask.cancel(true);
		((MainActivity)getActivity()).updateTitleBar();
	}
}
