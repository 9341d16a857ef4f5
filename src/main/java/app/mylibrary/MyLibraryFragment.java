/*
 * Shows and edits the user's list of up to three frequently used libraries, backed by a local
 * LibraryDbHelper store that is refreshed from the server. LibraryLoadTask fetches the user's
 * list, saves it into the store and redraws three fixed rows through refreshLibraryViews;
 * LibraryChangeTask sends an add ("0") or delete ("1") request and, on success, starts
 * LibraryLoadTask again. All buttons share one clickListener, which checks login state, the
 * three-library upper limit and the one-library lower limit before starting a change. The
 * actionEnabled flag is cleared while a task runs and set again when it finishes, so the guarded
 * buttons ignore clicks meanwhile.
 */
package app.mylibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiResponse;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.widget.LibrarySelectView;
import app.main.ApiClient;
import app.main.MainActivity;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import helper.LibUtils;

import java.util.ArrayList;

/******************************************************************************
 * 오픈판레이아웃(자주가는도서관)
 ******************************************************************************/
public class MyLibraryFragment extends BaseFragment {

	// 도서관데이터 스토어
	private LibraryDbHelper libraryStore = null;

	/**
	 * Side panel from which a library is chosen for btnSelectLib; btnHideLib and a successful
	 * selection both hide it.
	 */
	private LibrarySelectView sideMenu = null;
	private LinearLayout progressLayout = null;
	private LinearLayout libraryLayout = null;

	private View registerButton = null;

	/**
	 * Busy flag shared by both tasks and the click listener: false from a task's onPreExecute
	 * until its onPostExecute, and while a click is being checked; only the btnSelectLib and
	 * delete-icon paths read it.
	 */
	private boolean actionEnabled = true;
	/**
	 * Toggled by btnMyLibrary; refreshLibraryViews shows the delete icons only while it is true.
	 */
	private boolean editMode = false;

	// 1초 뒤 실행되는 빈 작업을 예약한다.
	@Override
	public void onResume() {

		super.onResume();
		new Handler().postDelayed(new Runnable() {
			public void run() {
			}
		}, 1000);
	}

	/******************************************************************
	 * 화면 생성
	 ******************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.lib_plus_fragment_openly_lib,
				container, false);

		// 타이틀바 숨기기
		((MainActivity) getActivity()).hideTitleBar();
		((MainActivity) getActivity()).findViewById(R.id.layoutClose).setVisibility(
				View.VISIBLE);

		// 사이드 메뉴를 생성
		sideMenu = new LibrarySelectView();
		sideMenu.attach(getActivity(), view);

		// The store is created here, so the click listener and both tasks can only use it after
		// the view has been created.
		libraryStore = new LibraryDbHelper(getActivity().getBaseContext());
		progressLayout = (LinearLayout) view.findViewById(R.id.layoutProgress);
		libraryLayout = (LinearLayout) view.findViewById(R.id.layoutLibs);
		view.findViewById(R.id.layoutLogo).setVisibility(View.GONE);

		registerButton = view.findViewById(R.id.btnRegist);
		registerButton.setOnClickListener(clickListener);

		View hideButton = view.findViewById(R.id.btnHideLib);
		hideButton.setOnClickListener(clickListener);

		View selectButton = view.findViewById(R.id.btnSelectLib);
		selectButton.setOnClickListener(clickListener);

		View closeButton = view.findViewById(R.id.layoutClose);
		closeButton.setOnClickListener(clickListener);
		view.findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);

		View layoutTitle = view.findViewById(R.id.layoutTitle);
		layoutTitle.setBackgroundResource(R.drawable.bg_top_none);

		TextView textMenuTitle = (TextView)view.findViewById(R.id.textMenuTitle);
		textMenuTitle.setText("자주가는도서관");

		Button btnMyLibrary = (Button)view.findViewById(R.id.btnMyLibrary);
		btnMyLibrary.setText("");
		btnMyLibrary.setBackgroundResource(R.drawable.btn_edit);
		btnMyLibrary.setOnClickListener(clickListener);

		// 통신시작
		new LibraryLoadTask().execute();

		return view;
	}

	// 타이틀바를 다시 표시한다.
	@Override
	public void onDestroyView() {

		super.onDestroyView();
        ((MainActivity)getActivity()).showTitleBar();
        ((MainActivity)getActivity()).updateTitleBar();
        ((MainActivity) getActivity()).makeContentAccessible();
	}

	@Override
	public void onLibraryChanged(String libCode) {
	}

	/******************************************************************
	 * 백그라운드 태스크 : 도서관 추가("0") / 삭제("1")
	 ******************************************************************/
	private class LibraryChangeTask extends
			AsyncTask<String, Integer, ApiResponse> {

		private String libCode = null;
		private String action = null;

		@Override
		protected ApiResponse doInBackground(String... params) {

			ApiResponse response = null;
			if (!isCancelled() && isAdded()) {

				// An empty params array returns null without a request; otherwise params[0] is the
				// action and params[1] the library code, as in execute("0", code).
				if (params.length == 0) return null;

				action = params[0];
				libCode = params[1];

				// The user id from LibUtils.getUserId is then replaced by the result of
				// getLoginValueOr for the current context before it goes into the request.
				String oneUserYn = LibUtils.getOneLoginFlag(getContext());
				String userId = LibUtils.getUserId(getActivity().getBaseContext(), true);
				userId = LibUtils.getLoginValueOr(getContext(), userId);

				// Action "0" picks the add service name; any other action value, including "1",
				// picks the delete one.
				String serviceName = action.equals("0") ? "MB_04_02_01_SERVICE"
						: "MB_04_02_02_SERVICE";
				// The user id and library code are appended to the URL without encoding.
				String urlStr = new StringBuffer().append(getResources().getString(R.string.url_suwon_web))
						.append("serviceName=" + serviceName)
						.append("&libUserId=" + userId)
						.append("&libCode=" + libCode)
						.append("&oneUserYn=" + oneUserYn)
						.append("&deviceType=" + getResources().getString(R.string.device_type))
						.toString();

				response = ApiClient.request(urlStr);
			}

			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {

			progressLayout.setVisibility(View.GONE);
			// The busy flag is cleared before the isAdded check, so clicks are accepted again even
			// if the result is ignored.
			actionEnabled = true;

			if (!isCancelled() && isAdded()) {

				// 결과 처리
				if (result != null && result.isSuccess()) {

					// 성공
					boolean isSuccess = result.getResultCode() != null && result.getResultCode().equals("Y");
					if (isSuccess) {

						// On a successful delete the code is removed from the local store at once
						// and passed to LibraryLoadTask, which then checks whether the deleted
						// library was the selected one; a successful add only reloads the list.
						if (action.equalsIgnoreCase("1")) {

							// 삭제한 도서관코드와 함께 도서관정보 수집
							libraryStore.deleteUserLibrary(libCode);
							new LibraryLoadTask().execute(libCode);

						} else {

							// 도서관정보 수집
							new LibraryLoadTask().execute();
						}
					} else { // 실패
						String resultMsg = (result.getMessage() == null || result.getMessage().length() == 0 ? "오류입니다." : result.getMessage());
						LibUtils.showAlert(getActivity(), "오류", resultMsg, "확인");
					}
				} else {
					LibUtils.showAlert(getActivity(), "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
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

			actionEnabled = false;
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/*************************************************************************************
	 * 백그라운드 태스크 : 도서관 조회
	 *************************************************************************************/
	private class LibraryLoadTask extends AsyncTask<String, Integer, ApiResponse> {

		/**
		 * Set only when the task is started with a library code, which LibraryChangeTask does
		 * after a delete.
		 */
		private String deletedCode = null;

		@Override
		protected ApiResponse doInBackground(String... params) {

			ApiResponse response = null;
			if (!isCancelled() && isAdded()) {

				if (params.length > 0) deletedCode = params[0];

				String oneUserYn = LibUtils.getOneLoginFlag(getContext());
				String userId = LibUtils.getUserId(getActivity(), true);
				userId = LibUtils.getLoginValueOr(getContext(), userId);

				String serviceName = "MB_04_02_03_SERVICE";
				String urlStr = new StringBuffer()
						.append(getResources().getString(R.string.url_suwon_web))
						.append("serviceName=" + serviceName)
						.append("&libUserId=" + userId)
						.append("&oneUserYn=" + oneUserYn)
						.append("&deviceType=" + getResources().getString(R.string.device_type))
						.toString();

				response = ApiClient.request(urlStr);
			}

			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {

			progressLayout.setVisibility(View.GONE);
			actionEnabled = true;

			if (!isCancelled() && isAdded()) {

				// 정상적으로 받은 데이터가 있을 경우
				if (result != null && result.getData() != null) {

					@SuppressWarnings("unchecked")
					ArrayList<LibraryInfo2> resultData = (ArrayList<LibraryInfo2>) result.getData();
					// The server list is saved before the selected-library check and
					// refreshLibraryViews below, both of which read from the store.
					libraryStore.saveUserLibraries(resultData);
				}

				// 기존코드와 요청코드가 일치할 경우
				if (deletedCode != null) {

					// If the deleted library was the selected one, a replacement is picked: the
					// store's user library code, or the first entry of getLibraryList(2) when that
					// code is blank. For example, if A is deleted while selected and the store's
					// user code is B, both lib_code and current_lib_code become B and the
					// activity's library button is refreshed.
					String libCode = LibUtils.getPrefString(getActivity().getBaseContext(), getResources().getString(R.string.lib_code));
					if (libCode != null && libCode.equals(deletedCode)) {

						libCode = libraryStore.getUserLibCode();
						if (libCode == null || libCode.trim().length() == 0) {

							ArrayList<LibraryInfo2> libraries = libraryStore.getLibraryList(2);
							if (libraries != null && libraries.size() > 0) {

								libCode = libraries.get(0).getLibCode();
							}
						}

						LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.lib_code), libCode);
						LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.current_lib_code), libCode);
						((MainActivity) getActivity()).refreshLibraryButton();
					}
				}

				// Runs whether or not data came back, so the rows are redrawn from whatever the
				// store holds.
				refreshLibraryViews();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		/*************************************************************************************
		 * 백그라운드 태스크 관련 콜백함수
		 *************************************************************************************/
		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			actionEnabled = false;
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lists the names from getLibraryList(2) in a single-choice dialog with nothing preselected;
	 * picking one dismisses the dialog and starts an add request for that library's code. When the
	 * list is null or empty, no dialog is shown.
	 */
	protected void showLibraryChooser(boolean withNothingItem) {

		// 도서관 리스트를 수집한다.
		final ArrayList<LibraryInfo2> libraries = libraryStore
				.getLibraryList(2);
		if (libraries == null || libraries.size() == 0) {

			return;
		}

		LibUtils.getLibCode(getContext());
		CharSequence[] items = new CharSequence[libraries.size()];
		for (int i = 0; i < libraries.size(); i++) {

			LibraryInfo2 library = libraries.get(i);
			items[i] = library.getLibName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("도서관을 선택해주세요.");
		// The index which matches a position in libraries because items was filled in the same
		// order.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				LibraryInfo2 library = libraries.get(which);
				String itemCode = library.getLibCode();

				dialog.dismiss();

				new LibraryChangeTask().execute("0", itemCode);
			}
		});
		builder.setCancelable(true);

		builder.show();
	}

	/*************************************************************************************
	 * 버튼 클릭 리스너
	 *************************************************************************************/
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnRegist:
				// The three-library limit is checked against getLibraryList(0); this path checks
				// neither actionEnabled nor login before opening the chooser.
				if (libraryStore.getLibraryList(0).size() >= 3) {

					actionEnabled = true;
					LibUtils.showAlert(getActivity(), "알림", "자주가는 도서관은 3개 까지 추가할 수 있습니다.", "확인");
					return;
				}

				showLibraryChooser(true);
				break;
			case R.id.btnHideLib:
				sideMenu.hide();
				break;
			case R.id.btnMyLibrary:
				// Each tap flips edit mode and redraws the rows, which shows or hides the delete
				// icons.
				if (editMode) {
					editMode = false;
				}
				else {
					editMode = true;
				}
				refreshLibraryViews();
				break;
			case R.id.btnSelectLib: {
				if (!actionEnabled) return;

				LibraryDbHelper dbHelper = new LibraryDbHelper(getActivity().getBaseContext());
				String certifyYn = dbHelper.getCertifyYn();

				// 로그인 상태여야 사용 가능
				if (certifyYn != null && certifyYn.equalsIgnoreCase("y")) {

					// actionEnabled stays cleared while the checks run, and each early return sets
					// it back. The checks run in order: a blank selection, the three-library
					// limit, then a duplicate code.
					actionEnabled = false;
					String libCode = sideMenu.getSelectedLibCode();
					if (libCode == null || libCode.trim().length() == 0) {

						actionEnabled = true;
						LibUtils.showAlert(getActivity(), "알림", "도서관을 선택하세요", "확인");
						return;
					}

					if (libraryStore.getLibraryList(0).size() >= 3) {

						actionEnabled = true;
						LibUtils.showAlert(getActivity(), "알림", "자주가는 도서관은 3개 까지 추가할 수 있습니다.", "확인");
						return;
					}

					// A countUserLibraries result above zero means the code is already in the
					// list, so a duplicate add is refused.
					int count = libraryStore.countUserLibraries(libCode);
					if (count > 0) {

						actionEnabled = true;
						LibUtils.showAlert(getActivity(), "알림", "이미 추가한 도서관입니다.", "확인");
						return;
					}

					sideMenu.hide();

					new LibraryChangeTask().execute("0", libCode);
				}
				else {

					LibUtils.showLoginPopup(getActivity());
				}
				break;
			}
			case R.id.layoutClose: {
				FragmentNavigator.popBackStackQuietly(getActivity());
				break;
			}
			// Any other view id lands here; in this fragment those are the delete icons, which
			// refreshLibraryViews wires to this listener with their LibraryInfo2 as tag.
			default: {

				if (!actionEnabled) return;

				LibraryDbHelper dbHelper = new LibraryDbHelper(getActivity().getBaseContext());
				String certifyYn = dbHelper.getCertifyYn();

				// 로그인 상태여야 사용 가능
				if (certifyYn != null && certifyYn.equalsIgnoreCase("y")) {

					// The lower limit is checked first: with one library left, a delete is refused
					// even when the tag holds a valid library.
					actionEnabled = false;

					// 자주가는도서관 삭제시 1개 이상이어야 함
					if (libraryStore.getLibraryList(0).size() <= 1) {

						actionEnabled = true;
						LibUtils.showAlert(getActivity(), "알림", "자주가는 도서관은 1개 이상이어야 합니다.", "확인");
						return;
					}

					// A missing tag or a blank code each shows its own alert and re-enables
					// actions instead of sending a request.
					if (v.getTag() == null) {

						actionEnabled = true;
						LibUtils.showAlert(getActivity(), "알림", "도서관 정보를 확인 할 수 없습니다.", "확인");
						return;
					}

					LibraryInfo2 info = (LibraryInfo2) v.getTag();
					String libCode = info.getLibCode();
					if (libCode == null || libCode.trim().length() == 0) {

						actionEnabled = true;
						LibUtils.showAlert(getActivity(), "알림", "도서관부호를 알 수 없습니다.", "확인");
						return;
					}

					new LibraryChangeTask().execute("1", libCode);
				}
				else {

					LibUtils.showLoginPopup(getActivity());
				}
				break;
			}
			}
		}
	};

	/*****************************************************************************************
	 * (메소드) refreshLibraryViews
	 ******************************************************************************************/
	private void refreshLibraryViews() {

		// 현재 선택된 도서관코드
		String currentLibCode = LibUtils.getPrefString(getActivity().getBaseContext(), getResources().getString(R.string.lib_code));

		LibraryInfo2 library = null;
		// Redraws rows from getLibraryList(0): a filled row shows the library name and a selected
		// or normal mark, depending on whether its code equals the lib_code preference, and an
		// empty row is blanked.
		ArrayList<LibraryInfo2> libraries = libraryStore.getLibraryList(0);
		// Exactly three rows are drawn whatever the list size; with two libraries, for example,
		// rows 0 and 1 are filled and row 2 is blank.
		for (int i = 0; i < 3; i++) {

			// Item rows are read from child indexes 0, 2 and 4 of libraryLayout, and the odd
			// indexes are skipped; each row's children are expected to be the mark image, the name
			// text and the delete image, in that order.
			LinearLayout itemLayout = (LinearLayout) libraryLayout.getChildAt(i * 2);
			ImageView markImg = (ImageView) itemLayout.getChildAt(0);
			TextView nameText = (TextView) itemLayout.getChildAt(1);
			ImageView deleteImg = (ImageView) itemLayout.getChildAt(2);

			if (libraries.size() > i) {

				library = libraries.get(i);
				nameText.setText(library.getLibName());

				deleteImg.setVisibility(View.VISIBLE);
				deleteImg.setOnClickListener(clickListener);
				deleteImg.setTag(library);

				int resId = R.drawable.icon_open_lib_normal;
				if (currentLibCode != null && library.getLibCode() != null && currentLibCode.equals(library.getLibCode())) {

					resId = R.drawable.icon_open_lib_selected;
				}

				markImg.setImageResource(resId);

			} else {

				nameText.setText("");
				deleteImg.setVisibility(View.INVISIBLE);
				deleteImg.setOnClickListener(null);
				// Resource id 0 clears the mark image on an empty row.
				markImg.setImageResource(0);
			}

			// This second step sets the delete icon's final state, replacing the first: the icon
			// shows only in edit mode on a filled row. Whenever libraries.size() > i, library was
			// set in this same iteration.
			if (editMode && libraries.size() > i) {

				deleteImg.setVisibility(View.VISIBLE);
				deleteImg.setOnClickListener(clickListener);
				deleteImg.setTag(library);

			} else {

				deleteImg.setVisibility(View.INVISIBLE);
				deleteImg.setOnClickListener(null);
			}
		}

		// The busy flag is reset here as well, which covers the btnMyLibrary path as well as task
		// completion.
		actionEnabled = true;
	}
}
