/*
 * Shows one library book's details and the actions the user can take on it. The url given to
 * newInstance travels through the fragment arguments to onCreate, and is then handed to
 * LoadBookTask when the view is created. That task parses the url off the main thread and, on a
 * "Y" result, stores the BookInfo and fills the views through bindBookDetail. Reservation,
 * unmanned-reservation and interlibrary-loan buttons get the shared click listener only when the
 * book's matching flag is "Y", while the favourite button is always wired. Each task clears
 * actionsEnabled in onPreExecute and sets it again in onPostExecute (add and reserve also in
 * onCancelled), so taps are ignored while a request runs.
 */
package app.bookdetail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiResponse;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import helper.LibUtils;
import image.BookImageLoader;
import app.library.parse.LibraryResponseParser;
import app.main.ApiClient;
import app.main.MainActivity;
import app.model.BookInfo;
import app.userdb.LibraryDbHelper;

import eco.app.suwonlibrary.R;

/**
 * Extends BaseFragment, whose onLibraryChanged hook is overridden below as a no-op.
 */
public class BookDetailFragment extends BaseFragment {
	/**
	 * Null until LoadBookTask delivers a BookInfo, so every click branch checks it before reading
	 * keys. This is assigned only in LoadBookTask.onPostExecute.
	 */
	private BookInfo book = null;
	
	/**
	 * Inflated in onCreateView; every view lookup here goes through it, including those from task
	 * callbacks and the delayed accessibility runnable in onResume.
	 */
	private View rootView = null;
	
	/**
	 * Hidden when loading yields no book or an error.
	 */
	private LinearLayout bookInfoLayout = null;
	/**
	 * Visible from LoadBookTask.onPreExecute until its onPostExecute.
	 */
	private LinearLayout progressLayout = null;
	/**
	 * Shown together with noDataText only when loading fails or the server returns a code other
	 * than "Y".
	 */
	private LinearLayout noDataLayout = null;
	private TextView noDataText = null;
	
	/**
	 * Set in onCreate from the arguments; without arguments it stays null, and LoadBookTask still
	 * receives a one-element array holding null.
	 */
	private String url = null;
	/**
	 * Only the load task is kept, so that onDestroyView can cancel it; the add and reserve tasks
	 * are not stored anywhere.
	 */
	private AsyncTask<String, Integer, ApiResponse> loadTask = null;
	
	/**
	 * Gate read by actionClickListener: it is false between a task's onPreExecute and its
	 * completion, so a second tap cannot start a duplicate request.
	 */
	private boolean actionsEnabled = true;
	
	/**
	 * Callers call this only after a null check on getReservationCount, because trim() here would
	 * throw on null. A count of "3" gives "[<font color=#0000FF>예약:3명</font>]", which
	 * Html.fromHtml renders as blue text.
	 */
	private String buildReservationNote() {
		String reservationNote = "";
		
		if (book.getReservationCount().trim().length() != 0) {
			reservationNote = new StringBuffer().append("[<font color=#0000FF>예약:").append(book.getReservationCount()).append("명</font>]").toString();
		}
		
		return reservationNote;
	}
	
	/**
	 * Callers call this only after a null check on getReturnDueDate. A value X gives "[반납예정:X]".
	 */
	private String buildReturnDateNote() {
		String returnDateNote = "";
		
		if (book.getReturnDueDate().trim().length() != 0) {
			returnDateNote = new StringBuffer().append("[반납예정:").append(book.getReturnDueDate()).append("]").toString();
		}
		
		return returnDateNote;
	}
	
	/**
	 * Runs after a successful reservation. It removes the listeners from the reservation and
	 * interlibrary-loan buttons and paints them grey, so neither can start another request from
	 * this screen. The unmanned button and the buttons' enabled flags are left unchanged.
	 */
	private void disableReservationButtons() {
		rootView.findViewById(R.id.btnReservation).setOnClickListener(null);
		rootView.findViewById(R.id.btnReservation).setBackgroundColor(Color.parseColor("#e5e5e5"));
		rootView.findViewById(R.id.btnIll).setOnClickListener(null);
		rootView.findViewById(R.id.btnIll).setBackgroundColor(Color.parseColor("#e5e5e5"));
	}
	
	/**
	 * Stores the url under the "url" key, which onCreate reads back, so both places must change
	 * together. Going through arguments lets the framework restore the url when it recreates the
	 * fragment.
	 */
	public static BookDetailFragment newInstance(String url) {
		BookDetailFragment fragment = new BookDetailFragment();
		
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Adds the book to the user's favourite list. execute must receive the book key at index 0 and
	 * the ISBN at index 1.
	 */
	private class AddBookTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;

		@Override
		protected ApiResponse doInBackground(String... book_key_isbn) {
			// Builds the request for service MB_03_04_01_SERVICE from the base url resource, the
			// user id, the loaded book's library code, the given key and ISBN, and the device
			// type. ApiClient.request then runs it on this background thread.
			String url = new StringBuffer()
							 .append(getResources().getString(R.string.url_suwon_web))
							 .append("serviceName=MB_03_04_01_SERVICE")
							 .append("&userId=" + LibUtils.getUserId(getActivity().getBaseContext(), true))
							 .append("&libCode=" + book.getLibCode())
							 .append("&bookKey=" + book_key_isbn[0])
							 .append("&bookIsbn=" + book_key_isbn[1])
							 .append("&deviceType=" + getResources().getString(R.string.device_type))
							 .toString();

			return ApiClient.request(url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// onPostExecute is not called after a cancel, so re-enable the buttons here
			actionsEnabled = true;
		}

		@Override
		protected void onPostExecute(ApiResponse apiResponse) {
			// The spinner is dismissed only when the task was not cancelled, because a cancel
			// comes from the dialog itself. If dismiss throws because the window has gone, the
			// method returns at once.
			if (progressDialog != null && progressDialog.isShowing() && isCancelled() == false) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					System.out.println("IllegalArgumentException occured");
					return;
				} catch (WindowManager.BadTokenException e) {
					System.out.println("BadTokenException occured");
					return;
				}
			}
			
			actionsEnabled = true;
			
			if (isCancelled()) {
				return;
			}
			
			// There are three outcomes. A successful response with code "Y" shows the added
			// notice. A successful response with any other code shows the server message, or
			// "오류입니다." when that is null or empty. A null or unsuccessful response shows the
			// communication-error string.
			if (apiResponse != null && apiResponse.isSuccess()) {
				if (apiResponse.getResultCode() != null && apiResponse.getResultCode().equals("Y")) {
					LibUtils.showAlert(getActivity(), "알림", "찜 도서로 추가되었습니다.", "확인");
				} else {
					String message = (apiResponse.getMessage() == null || apiResponse.getMessage().length() == 0) ? "오류입니다." : apiResponse.getMessage();
					LibUtils.showAlert(getActivity(), "오류", message, "확인");
				}
			} else {
				LibUtils.showAlert(getActivity(), "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cleared before the dialog is shown, so even if show() throws and this method returns
			// early, the listener stays blocked until the task ends.
			actionsEnabled = false;
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("찜도서 추가 중입니다.");
			// Backing out of the spinner cancels the task with interruption. AsyncTask then calls
			// onCancelled instead of onPostExecute, which is why onCancelled restores
			// actionsEnabled.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					AddBookTask.this.cancel(true);
				}
			});
			
			try {
				progressDialog.show();
			} catch (IllegalArgumentException e) {
				System.out.println("IllegalArgumentException occured");
				return;
			} catch (WindowManager.BadTokenException e) {
				System.out.println("BadTokenException occured");
				return;
			}
		}
	}
	
	/**
	 * Reserves the book; execute takes the book key at index 0. Dialog, flag and result handling
	 * match AddBookTask, except that success also disables the reservation buttons.
	 */
	private class ReserveBookTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;

		@Override
		protected ApiResponse doInBackground(String... bookKey) {
			// Calls service MB_02_03_02_SERVICE with the user id, the loaded book's library code,
			// the given key and the device type.
			String url = new StringBuffer()
							 .append(getResources().getString(R.string.url_suwon_web))
							 .append("serviceName=MB_02_03_02_SERVICE")
							 .append("&userId=" + LibUtils.getUserId(getActivity().getBaseContext(), true))
							 .append("&libCode=" + book.getLibCode())
							 .append("&bookKey=" + bookKey[0])
							 .append("&deviceType=" + getResources().getString(R.string.device_type))
							 .toString();

			return ApiClient.request(url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// onPostExecute is not called after a cancel, so re-enable the buttons here
			actionsEnabled = true;
		}

		@Override
		protected void onPostExecute(ApiResponse apiResponse) {
			if (progressDialog != null && progressDialog.isShowing() && isCancelled() == false) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					System.out.println("IllegalArgumentException occured");
					return;
				} catch (WindowManager.BadTokenException e) {
					System.out.println("BadTokenException occured");
					return;
				}
			}
			
			actionsEnabled = true;
			
			if (isCancelled()) {
				return;
			}
			
			if (apiResponse != null && apiResponse.isSuccess()) {
				if (apiResponse.getResultCode() != null && apiResponse.getResultCode().equals("Y")) {
					// The buttons are greyed before the alert, so the screen already shows the new
					// state when the notice appears.
					disableReservationButtons();
					
					LibUtils.showAlert(getActivity(), "알림", "예약 되었습니다.", "확인");
				} else {
					String message = (apiResponse.getMessage() == null || apiResponse.getMessage().length() == 0) ? "오류입니다." : apiResponse.getMessage();
					LibUtils.showAlert(getActivity(), "오류", message, "확인");
				}
			} else {
				LibUtils.showAlert(getActivity(), "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			actionsEnabled = false;
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("예약 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ReserveBookTask.this.cancel(true);
				}
			});
			
			try {
				progressDialog.show();
			} catch (IllegalArgumentException e) {
				System.out.println("IllegalArgumentException occured");
				return;
			} catch (WindowManager.BadTokenException e) {
				System.out.println("BadTokenException occured");
				return;
			}
		}
	}
	
	/**
	 * Copies the loaded book into the views, one field at a time. A null or blank value clears the
	 * text and leaves the content description as it was. Otherwise the text is set and a
	 * description "label value" is added. For registration number, ISBN, call number and location,
	 * that description goes on the parent row instead of the TextView.
	 */
	private void bindBookDetail() {
		// 커버 이미지
		if (book.getImageUrl() == null || book.getImageUrl().trim().length() == 0) {
			((ImageView) rootView.findViewById(R.id.imageBook)).setImageResource(R.drawable.bg_no_book);
		} else {
			// The cover description is set only on this branch, so a book without an image url
			// keeps whatever description the layout gives the ImageView.
			BookImageLoader.loadImage(book.getImageUrl(), ((ImageView) rootView.findViewById(R.id.imageBook)));
			((ImageView) rootView.findViewById(R.id.imageBook)).setContentDescription(new StringBuffer().append(book.getTitle()).append(" 커버 이미지").toString());
		}
		
		// 도서명
		if (book.getTitle() == null || book.getTitle().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textBookTitle)).setText("");
		} else {
			((TextView) rootView.findViewById(R.id.textBookTitle)).setText(book.getTitle());
			((TextView) rootView.findViewById(R.id.textBookTitle)).setContentDescription(new StringBuffer().append("도서명 ").append(book.getTitle()).toString());
		}
		
		// 저자
		if (book.getAuthor() == null || book.getAuthor().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textBookAuthor)).setText("");
		} else {
			((TextView) rootView.findViewById(R.id.textBookAuthor)).setText(book.getAuthor());
			((TextView) rootView.findViewById(R.id.textBookAuthor)).setContentDescription(new StringBuffer().append("저자 ").append(book.getAuthor()).toString());
		}
		
		// 출판사
		if (book.getPublisher() == null || book.getPublisher().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textPublisher)).setText("");
		} else {
			((TextView) rootView.findViewById(R.id.textPublisher)).setText(book.getPublisher());
			((TextView) rootView.findViewById(R.id.textPublisher)).setContentDescription(new StringBuffer().append("출판사 ").append(book.getPublisher()).toString());
		}
		
		// 등록번호
		if (book.getRegistNo() == null || book.getRegistNo().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textRegistNo)).setText("");
		} else {
			((TextView) rootView.findViewById(R.id.textRegistNo)).setText(book.getRegistNo());
			((View) ((TextView) rootView.findViewById(R.id.textRegistNo)).getParent()).setContentDescription(new StringBuffer().append("등록번호 ").append(book.getRegistNo()).toString());
		}
		
		// ISBN No.
		if (book.getIsbn() == null || book.getIsbn().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textIsbnNo)).setText("");
		} else {
			((TextView) rootView.findViewById(R.id.textIsbnNo)).setText(book.getIsbn());
			((View) ((TextView) rootView.findViewById(R.id.textIsbnNo)).getParent()).setContentDescription(new StringBuffer().append("ISBN ").append(book.getIsbn()).toString());
		}
		
		// 책상태
		if (book.getBookStatus() == null || book.getBookStatus().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textBookStatus)).setText("");
			// With no status there is nothing to annotate, so the extra return-date or reservation
			// line is hidden as well.
			rootView.findViewById(R.id.textReturnDate).setVisibility(View.GONE);
		} else {
			((TextView) rootView.findViewById(R.id.textBookStatus)).setText(book.getBookStatus());
			rootView.findViewById(R.id.bookStatusColumn).setContentDescription(new StringBuffer().append("책상태 ").append(book.getBookStatus()).toString());
			
			// A status without "예약자료" shows the return-due note when a due date exists. A status
			// with it shows the reservation note when the count is non-blank. Every other case
			// hides the line. These null checks must stay, because both note builders call trim()
			// without checking for null. Example: due date X gives the line "[반납예정:X]".
			if (book.getBookStatus() != null && book.getBookStatus().contains("예약자료") == false) {
				if (book.getReturnDueDate() == null || book.getReturnDueDate().trim().length() == 0) {
					rootView.findViewById(R.id.textReturnDate).setVisibility(View.GONE);
				} else {
					rootView.findViewById(R.id.textReturnDate).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.textReturnDate)).setText(Html.fromHtml(buildReturnDateNote()));
					// Appending the Spanned from Html.fromHtml to the StringBuffer keeps only its
					// plain text, so the description carries the note without markup.
					rootView.findViewById(R.id.bookStatusColumn).setContentDescription(new StringBuffer().append("책상태 ").append(book.getBookStatus()).append(Html.fromHtml(buildReturnDateNote())).toString());
				}
			} else {
				if (book.getBookStatus() != null && book.getBookStatus().contains("예약자료") == true && book.getReservationCount() != null && book.getReservationCount().trim().length() != 0) {
					rootView.findViewById(R.id.textReturnDate).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.textReturnDate)).setText(Html.fromHtml(buildReservationNote()));
					// Example: status S and count 3 give the description "책상태 S[예약:3명]", with no
					// font tag.
					rootView.findViewById(R.id.bookStatusColumn).setContentDescription(new StringBuffer().append("책상태 ").append(book.getBookStatus()).append(Html.fromHtml(buildReservationNote())).toString());
				} else {
					rootView.findViewById(R.id.textReturnDate).setVisibility(View.GONE);
				}
			}
		}
		
		// 청구기호
		if (book.getCallNo() == null || book.getCallNo().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textCallNo)).setText("");
		} else {
			((TextView) rootView.findViewById(R.id.textCallNo)).setText(book.getCallNo());
			((View) ((TextView) rootView.findViewById(R.id.textCallNo)).getParent()).setContentDescription(new StringBuffer().append("청구기호 ").append(book.getCallNo()).toString());
		}
		
		// 자료실
		if (book.getLocation() == null || book.getLocation().trim().length() == 0) {
			((TextView) rootView.findViewById(R.id.textLocation)).setText("");
		} else {
			((TextView) rootView.findViewById(R.id.textLocation)).setText(book.getLocation());
			((View) ((TextView) rootView.findViewById(R.id.textLocation)).getParent()).setContentDescription(new StringBuffer().append("자료실 ").append(book.getLocation()).toString());
		}
		
		// 예약
		if (book.getReservationYn() != null && book.getReservationYn().equalsIgnoreCase("Y")) {
			// All three action buttons follow one rule. A flag equal to "Y" in any case makes the
			// button green (#6cb740), attaches actionClickListener and enables it. Anything else,
			// including null, makes it grey (#e5e5e5), with no listener, and disables it.
			rootView.findViewById(R.id.btnReservation).setBackgroundColor(Color.parseColor("#6cb740"));
			rootView.findViewById(R.id.btnReservation).setOnClickListener(actionClickListener);
			rootView.findViewById(R.id.btnReservation).setEnabled(true);
		} else {
			rootView.findViewById(R.id.btnReservation).setBackgroundColor(Color.parseColor("#e5e5e5"));
			rootView.findViewById(R.id.btnReservation).setOnClickListener(null);
			rootView.findViewById(R.id.btnReservation).setEnabled(false);
		}
		
		// 책나루 무인 예약
		if (book.getUnmannedYn() != null && book.getUnmannedYn().equalsIgnoreCase("Y")) {
			rootView.findViewById(R.id.btnUnMan).setBackgroundColor(Color.parseColor("#6cb740"));
			rootView.findViewById(R.id.btnUnMan).setOnClickListener(actionClickListener);
			rootView.findViewById(R.id.btnUnMan).setEnabled(true);
		} else {
			rootView.findViewById(R.id.btnUnMan).setOnClickListener(null);
			rootView.findViewById(R.id.btnUnMan).setBackgroundColor(Color.parseColor("#e5e5e5"));
			rootView.findViewById(R.id.btnUnMan).setEnabled(false);
		}
		
		// 상호대차 신청
		if (book.getIllYn() != null && book.getIllYn().equalsIgnoreCase("Y")) {
			rootView.findViewById(R.id.btnIll).setBackgroundColor(Color.parseColor("#6cb740"));
			rootView.findViewById(R.id.btnIll).setOnClickListener(actionClickListener);
			rootView.findViewById(R.id.btnIll).setEnabled(true);
		} else {
			rootView.findViewById(R.id.btnIll).setOnClickListener(null);
			rootView.findViewById(R.id.btnIll).setBackgroundColor(Color.parseColor("#e5e5e5"));
			rootView.findViewById(R.id.btnIll).setEnabled(false);
		}
	}
	
	/**
	 * Loads and parses the detail for the url at index 0 on a background thread. An empty argument
	 * array yields null, which onPostExecute reports as a communication error.
	 */
	private class LoadBookTask extends AsyncTask<String, Integer, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(String... url) {
			if (url.length == 0) {
				return null;
			}
			
			return LibraryResponseParser.parseBookDetail(url[0]);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ApiResponse apiResponse) {
			// Ends in one of three states. Code "Y" with data binds the book. Code "Y" without
			// data hides the info layout but does not show the no-data layout. Any other code or a
			// failed response shows the no-data layout with a message.
			progressLayout.setVisibility(View.GONE);
			
			actionsEnabled = true;
			
			if (apiResponse != null && apiResponse.isSuccess()) {
				if (apiResponse.getResultCode() != null && apiResponse.getResultCode().equals("Y")) {
					if (apiResponse.getData() != null) {
						// The parser's data is cast to BookInfo here, so the parser must put a
						// BookInfo in the response for this screen.
						book = (BookInfo) apiResponse.getData();
						
						if (book != null) {
							bindBookDetail();
						} else {
							bookInfoLayout.setVisibility(View.GONE);
						}
					} else {
						bookInfoLayout.setVisibility(View.GONE);
					}
				} else {
					String message = (apiResponse.getMessage() == null || apiResponse.getMessage().length() == 0) ? "오류입니다." : apiResponse.getMessage();
					noDataLayout.setVisibility(View.VISIBLE);
					bookInfoLayout.setVisibility(View.GONE);
					noDataText.setText(message);
				}
			} else {
				noDataLayout.setVisibility(View.VISIBLE);
				bookInfoLayout.setVisibility(View.GONE);
				noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Blocks the favourite button, which already has its listener, until the detail has
			// loaded.
			actionsEnabled = false;
			
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One listener serves all four action buttons, dispatching on view id. Each branch first drops
	 * the tap while a task runs or no book is loaded. It then reads the certification flag from
	 * LibraryDbHelper: only "y" in any case proceeds, otherwise the login popup is shown. A break
	 * inside a nested if leaves the whole switch, so a failed check ends the click.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BaseFragment fragment = null;
			
			switch (view.getId()) {
				case R.id.btnUnMan:
					if (actionsEnabled == false || book == null) {
						break;
					}
					
                    String certifyYn = new LibraryDbHelper(getActivity().getBaseContext()).getCertifyYn();
                    if (certifyYn != null && certifyYn.equalsIgnoreCase("y") == true) {
                    	if (book.getLibCode() == null || book.getLibCode().trim().length() == 0) {
							LibUtils.showAlert(getActivity(), "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
							break;
						}
                    	
						if (book.getBookKey() == null || book.getBookKey().trim().length() == 0) {
							LibUtils.showAlert(getActivity(), "알림", "도서 정보를 찾을 수 없습니다.", "확인");
							break;
						}
                    	
						// Hands title, author, publisher, library code, library name and book key
						// to the unmanned-reservation screen, which FragmentNavigator then opens
						// under that title.
						fragment = BookDetailFragment2.newInstance(
							book.getTitle(),
							book.getAuthor(),
							book.getPublisher(),
							book.getLibCode(),
							book.getLibName(),
							book.getBookKey()
						);
						FragmentNavigator.showDetailFragment(getActivity(), fragment, "책나루(무인)예약");
                    } else {
                    	LibUtils.showLoginPopup(getActivity());
                    }
					break;
				
				case R.id.btnReservation:
					if (actionsEnabled == false || book == null) {
						break;
					}
					
                    String certifyYn1 = new LibraryDbHelper(getActivity().getBaseContext()).getCertifyYn();
                    if (certifyYn1 != null && certifyYn1.equalsIgnoreCase("y") == true) {
                    	// Unlike the other branches, this one checks library code and book key
                    	// together, and both share one message.
                    	if (book != null && (book.getLibCode() == null || book.getLibCode().trim().length() == 0 || book.getBookKey() == null || book.getBookKey().trim().length() == 0)) {
							LibUtils.showAlert(getActivity(), "알림", "도서 정보를 찾을 수 없습니다.", "확인");
							break;
						}
                    	
                    	// Reservation needs a confirmation first; confirmReservation starts
                    	// ReserveBookTask only when the user accepts.
                    	confirmReservation(book.getTitle());
                    } else {
                    	LibUtils.showLoginPopup(getActivity());
                    }
					
					break;
				
				case R.id.btnIll:
					if (actionsEnabled == false || book == null) {
						break;
					}
					
                    String certifyYn2 = new LibraryDbHelper(getActivity().getBaseContext()).getCertifyYn();
                    if (certifyYn2 != null && certifyYn2.equalsIgnoreCase("y") == true) {
                    	if (book.getLibCode() == null || book.getLibCode().trim().length() == 0) {
							LibUtils.showAlert(getActivity(), "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
							break;
						}
                    	
						if (book.getBookKey() == null || book.getBookKey().trim().length() == 0) {
							LibUtils.showAlert(getActivity(), "알림", "도서 정보를 찾을 수 없습니다.", "확인");
							break;
						}
                    	
						// Same arguments as the unmanned screen, plus a trailing "N" passed to
						// IllBookDetailFragment.
						fragment = IllBookDetailFragment.newInstance(
							book.getTitle(),
							book.getAuthor(),
							book.getPublisher(),
							book.getLibCode(),
							book.getLibName(),
							book.getBookKey(),
							"N"
						);
						FragmentNavigator.showDetailFragment(getActivity(), fragment, "상호대차");
                    } else {
                    	LibUtils.showLoginPopup(getActivity());
                    }
					break;
				
				case R.id.btnFavorite:
					if (actionsEnabled == false || book == null) {
						break;
					}
					
                    String certifyYn3 = new LibraryDbHelper(getActivity().getBaseContext()).getCertifyYn();
                    if (certifyYn3 != null && certifyYn3.equalsIgnoreCase("y") == true) {
                    	if (book.getLibCode() == null || book.getLibCode().trim().length() == 0) {
							LibUtils.showAlert(getActivity(), "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
							break;
						}
                    	
						if (book.getBookKey() == null || book.getBookKey().trim().length() == 0) {
							LibUtils.showAlert(getActivity(), "알림", "도서 정보를 찾을 수 없습니다.", "확인");
							break;
						}
                    	
						// The ISBN is passed as it is and may be null or blank; only library code
						// and book key are checked before the request.
						new AddBookTask().execute(new String[] {
							book.getBookKey(),
							book.getIsbn()
						});
                    } else {
                    	LibUtils.showLoginPopup(getActivity());
                    }
					break;
				
				default:
					break;
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reads back the url that newInstance stored under the same key.
        if (getArguments() != null) {
        	url = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Runs each time the view is created, so returning from the back stack rebuilds the views
    	// and loads the detail again. The hideMyLibLayout call below is paired with
    	// showMyLibLayout in onPause.
    	rootView = inflater.inflate(R.layout.lib_fragment_book_detail, container, false);
    	((MainActivity) getActivity()).hideMyLibLayout();
    	
    	progressLayout = (LinearLayout) rootView.findViewById(R.id.layoutProgress);
    	noDataLayout = (LinearLayout) rootView.findViewById(R.id.layoutNoData);
    	noDataText = (TextView) rootView.findViewById(R.id.textNoData);
    	bookInfoLayout = (LinearLayout) rootView.findViewById(R.id.layoutBookInfo);
    	
    	// Only the favourite button is wired here; the other three get the listener from
    	// bindBookDetail once the book's flags are known.
    	rootView.findViewById(R.id.btnFavorite).setOnClickListener(actionClickListener);
    	
    	// Stored so that onDestroyView can cancel the load before its callbacks reach views of a
    	// destroyed layout.
    	loadTask = (new LoadBookTask()).execute(new String[] {
			url
		});
        
        return rootView;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	Runnable runnable = new Runnable() {
    	    public void run() {
    		    // Sending TYPE_VIEW_FOCUSED makes accessibility services
    		    // move focus to this screen. The 300 ms delay gives the resumed view time to be
    		    // laid out before the event is sent.
    		    rootView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    	    }
    	};
    	
    	rootView.postDelayed(runnable, 300);
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Cancelling with interruption means LoadBookTask's onPostExecute will not run, so a late
    	// result is never bound to the old views. Pending add or reserve tasks are not cancelled
    	// here.
    	loadTask.cancel(true);
    }
    
    /**
     * Undoes the hideMyLibLayout from onCreateView and refreshes the activity title bar when this
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	
    	((MainActivity) getActivity()).showMyLibLayout();
    	((MainActivity) getActivity()).updateTitleBar();
    }
    
    /**
     * No-op: a library change does not reload this screen's book.
     */
    @Override
    public void onLibraryChanged(String libCode) {
    }
    
    /**
     * Asks for confirmation, with the title in the message; a null title appears as "null" because
     * StringBuffer appends it that way. "예약" dismisses the dialog and starts ReserveBookTask with
     * the book key read from the field at that moment, while "취소" only dismisses. If the activity
     * window has gone, show() throws BadTokenException and no dialog appears.
     */
    private void confirmReservation(String bookName) {
    	try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("알림");
			builder.setMessage(new StringBuffer().append(bookName).append(" 도서를 예약 하시겠습니까?").toString());
			builder.setPositiveButton("예약", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					(new ReserveBookTask()).execute(new String[] {
						book.getBookKey()
					});
				}
			});
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create();
			
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			System.out.println("BadTokenException occured");
			return;
		}
    }
}
