/*
 * Shows the details of a library book identified by an NFC tag and lets the user borrow it.
 * onCreate reads the user number, tag id and tag type from the launching intent and starts a
 * background lookup. On success the book's fields are bound to the layout and the loan button gets
 * its listener. Pressing it checks the loaded keys, asks for confirmation and runs a second
 * background request; on success a dialog asks for a second tag scan and hands off to the NFC
 * activity. Both tasks toggle the shared clickable flag and progress panel, and NFC foreground
 * dispatch is on only while the activity is resumed.
 */
package eco.app.suwonlibrary.activity.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.library.parse.LibraryResponseParser;

import app.model.BookInfo;

import image.BookImageLoader;

import eco.app.suwonlibrary.R;

import kr.co.obrinex.common.nfc.NfcActivity;

import api.ApiResponse;

import helper.LibUtils;

import app.state.AppState;

import app.main.ApiClient;

/**
 * NFC 대출 도서 상세보기
 */
public class LibPlusNFCBookDetailActivity extends Activity {
	/**
	 * Obtained once in onCreate and used by the dispatch enable and disable calls in onResume and
	 * onPause.
	 */
	private NfcAdapter nfcAdapter = null;
	/**
	 * Stays null until a lookup returns result code "Y" with data; the loan request later reads
	 * its user and book keys.
	 */
	private BookInfo book = null;
	private LinearLayout noDataLayout = null;
	private LinearLayout bookInfoLayout = null;
	private LinearLayout progressLayout = null;
	private TextView noDataText = null;
	/**
	 * Taken from the intent extra "nfcType"; after a successful loan it picks the stage value, and
	 * a blank value means the security release step is skipped.
	 */
	private String nfcType = null;
	/**
	 * Set false in each task's onPreExecute and back to true in onPostExecute, so loan taps are
	 * ignored while a request is running.
	 */
	private boolean clickable = true;
	private String userNo = null;
	private String tagId = null;
	/**
	 * Callers check for null first. For a count of "2" this yields "[<font
	 * color=#0000FF>예약:2명</font>]", which Html.fromHtml renders in blue; a blank count yields "".
	 */
	private String getReservationText() {
		if (book.getReservationCount().trim().length() != 0) {
			return "[<font color=#0000FF>예약:" + book.getReservationCount() + "명</font>]";
		}
		return "";
	}
	/**
	 * For a due date D this yields "[반납예정:D]"; a blank date yields "". Callers check for null
	 * first.
	 */
	private String getReturnScheduleText() {
		if (book.getReturnDueDate().trim().length() != 0) {
			return "[반납예정:" + book.getReturnDueDate() + "]";
		}
		return "";
	}
	/**
	 * Shared by the close button and the loan button, told apart by view id.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnLoan) {
				if (!clickable) {return;}
				// A book marked "N" stops the loan here; the server's reason is shown only when it
				// is non-blank, otherwise the tap is ignored.
				if (book != null && book.getLoanAvailableYn().equals("N")) {
					if (book.getLoanUnavailableMessage() != null && book.getLoanUnavailableMessage().trim().length() != 0) {
						LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "알림", book.getLoanUnavailableMessage(), "확인");
					}
					return;
				}
				if (userNo == null || userNo.trim().length() == 0) {
					LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "오류", "대출자 번호를 찾을 수 없습니다.", "확인");
					return;
				}
				if (book == null) {
					LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "오류", "책 정보를 찾을 수 없습니다.", "확인");
					return;
				}
				// The user key and book key go straight into the loan request URL, so blank keys
				// are rejected before any network call.
				if (book.getUserKey() == null || book.getUserKey().trim().length() == 0) {
					LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "오류", "이용자 키를 찾을 수 없습니다.", "확인");
					return;
				}
				if (book.getBookKey() == null || book.getBookKey().trim().length() == 0) {
					LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "오류", "책 키를 찾을 수 없습니다.", "확인");
					return;
				}
				showLoanConfirm();
			} else if (id == R.id.layoutClose) {
				finish();
			}
		}
	};
	private void showReturnTagDialog() {
		showMessageDialog("대출처리중", "태그를 한번 더 인식하여 보안 해제를 하시면 대출이 완료 됩니다.", "확인");
	}
	private void enableNfcDispatch() {
		// SINGLE_TOP sends a scanned tag to the running instance instead of stacking a new copy of
		// this screen.
		Intent intent = new Intent(this, getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The intent must be mutable so the system can add the tag's extras to it when it fires.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
		IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			techFilter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			System.out.println("예외 발생");
			return;
		}
		IntentFilter[] intentFilter = new IntentFilter[] {techFilter};
		// Only tags that expose the NfcV technology are routed to this activity by the tech list.
		String[][] techList = new String[][] {new String[]{NfcV.class.getName()}};
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, techList);
	}
	private class BookLookupTask extends AsyncTask<String, Integer, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(String... query) {
			// A null result is handled in onPostExecute the same way as a failed call, as a
			// communication error.
			if (userNo == null || userNo.trim().length() == 0 || tagId == null || tagId.trim().length() == 0) {
				return null;
			}
			// The base URL resource is followed directly by the query parameters, so it has to end
			// where a parameter can begin.
			String url = new StringBuffer()
				.append(getResources().getString(R.string.url_suwon_web))
				.append("serviceName=MB_12_01_02_SERVICE")
				.append("&libUserNo=" + userNo)
				.append("&tagUid=" + tagId)
				.append("&deviceType=" + getResources().getString(R.string.device_type))
				.toString();
			return LibraryResponseParser.parseBookLoanDetail(url);
		}
		@Override
		protected void onPostExecute(ApiResponse ar) {
			progressLayout.setVisibility(View.GONE);
			clickable = true;
			// Three outcomes: success with "Y" binds the book, success with another code shows the
			// server message or a default, and a null or failed response shows the communication
			// error.
			if (ar != null && ar.isSuccess()) {
				if (ar.getResultCode() != null && ar.getResultCode().equals("Y")) {
					if (ar.getData() != null) {
						// parseBookLoanDetail is expected to put a BookInfo into the response
						// data.
						book = (BookInfo) ar.getData();
						if (book != null) {
							bindBookInfo();
						} else {
							// Here only the book panel is hidden; the no-data panel is not shown
							// and its text is not set.
							bookInfoLayout.setVisibility(View.GONE);
						}
					} else {
						bookInfoLayout.setVisibility(View.GONE);
					}
				} else {
					String msg = "오류입니다.";
					if (ar.getMessage() != null && ar.getMessage().length() != 0) {
						msg = ar.getMessage();
					}
					noDataLayout.setVisibility(View.VISIBLE);
					bookInfoLayout.setVisibility(View.GONE);
					noDataText.setText(msg);
				}
			} else {
				noDataLayout.setVisibility(View.VISIBLE);
				bookInfoLayout.setVisibility(View.GONE);
				noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the button is locked before the
			// request starts.
			clickable = false;
			progressLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Blank or null fields are written as "" so that values from an earlier binding never stay on
	 * screen.
	 */
	private void bindBookInfo() {
		if (book.getImageUrl() != null && book.getImageUrl().trim().length() != 0) {
			BookImageLoader.loadImage(book.getImageUrl(), (ImageView) findViewById(R.id.imageBook));
		} else {
			((ImageView) findViewById(R.id.imageBook)).setImageResource(R.drawable.bg_no_book);
		}
		if (book.getTitle() != null && book.getTitle().trim().length() != 0) {
			((TextView) findViewById(R.id.textBookTitle)).setText(book.getTitle());
		} else {
			((TextView) findViewById(R.id.textBookTitle)).setText("");
		}
		if (book.getAuthor() != null && book.getAuthor().trim().length() != 0) {
			((TextView) findViewById(R.id.textBookAuthor)).setText(book.getAuthor());
		} else {
			((TextView) findViewById(R.id.textBookAuthor)).setText("");
		}
		if (book.getPublisher() != null && book.getPublisher().trim().length() != 0) {
			((TextView) findViewById(R.id.textPublisher)).setText(book.getPublisher());
		} else {
			((TextView) findViewById(R.id.textPublisher)).setText("");
		}
		if (book.getRegistNo() != null && book.getRegistNo().trim().length() != 0) {
			((TextView) findViewById(R.id.textRegistNo)).setText(book.getRegistNo());
		} else {
			((TextView) findViewById(R.id.textRegistNo)).setText("");
		}
		if (book.getIsbn() != null && book.getIsbn().trim().length() != 0) {
			((TextView) findViewById(R.id.textIsbnNo)).setText(book.getIsbn());
		} else {
			((TextView) findViewById(R.id.textIsbnNo)).setText("");
		}
		if (book.getBookStatus() != null && book.getBookStatus().trim().length() != 0) {
			((TextView) findViewById(R.id.textBookStatus)).setText(book.getBookStatus());
			// The status text decides the extra line: loaned books show the return date, reserved
			// books show the reservation count, and anything else hides the line.
			if (book.getBookStatus() != null && book.getBookStatus().contains("대출자료")) {
				if (book.getReturnDueDate() != null && book.getReturnDueDate().trim().length() != 0) {
					findViewById(R.id.textReturnDate).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textReturnDate)).setText(Html.fromHtml(getReturnScheduleText()));
				} else {
					findViewById(R.id.textReturnDate).setVisibility(View.GONE);
				}
			} else if (book.getBookStatus() != null && book.getBookStatus().contains("예약자료")) {
				if (book.getReservationCount() != null && book.getReservationCount().trim().length() != 0) {
					findViewById(R.id.textReturnDate).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textReturnDate)).setText(Html.fromHtml(getReservationText()));
				} else {
					findViewById(R.id.textReturnDate).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.textReturnDate).setVisibility(View.GONE);
			}
		} else {
			((TextView) findViewById(R.id.textBookStatus)).setText("");
			findViewById(R.id.textReturnDate).setVisibility(View.GONE);
		}
		if (book.getCallNo() != null && book.getCallNo().trim().length() != 0) {
			((TextView) findViewById(R.id.textCallNo)).setText(book.getCallNo());
		} else {
			((TextView) findViewById(R.id.textCallNo)).setText("");
		}
		if (book.getLocation() != null && book.getLocation().trim().length() != 0) {
			((TextView) findViewById(R.id.textLocation)).setText(book.getLocation());
		} else {
			((TextView) findViewById(R.id.textLocation)).setText("");
		}
		// The loan button gets its listener only here, after a book has been bound.
		TextView btn = (TextView) findViewById(R.id.btnLoan);
		btn.setText("대출하기");
		btn.setOnClickListener(buttonListener);
	}
	private class LoanTask extends AsyncTask<String, Integer, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(String... query) {
			// Reads the keys that the button listener checked before the confirm dialog.
			String url = new StringBuffer()
				.append(getResources().getString(R.string.url_suwon_web))
				.append("serviceName=MB_12_01_03_SERVICE")
				.append("&libUserNo=" + userNo)
				.append("&userKey=" + book.getUserKey())
				.append("&bookKey=" + book.getBookKey())
				.append("&deviceType=" + getResources().getString(R.string.device_type))
				.toString();
			return ApiClient.request(url);
		}
		@Override
		protected void onPostExecute(ApiResponse ar) {
			progressLayout.setVisibility(View.GONE);
			clickable = true;
			if (ar != null && ar.isSuccess()) {
				if (ar.getResultCode() != null && ar.getResultCode().equals("Y")) {
					// On success the screen stays open, because the loan is only complete after
					// the tag is scanned again.
					showReturnTagDialog();
				} else {
					String msg = "오류입니다.";
					if (ar.getMessage() != null && ar.getMessage().length() != 0) {
						msg = ar.getMessage();
					}
					LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "오류", msg, "확인");
				}
			} else {
				LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			clickable = false;
			progressLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * BadTokenException is caught because showing a dialog fails when the activity's window is no
	 * longer valid.
	 */
	private void showLoanConfirm() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage(book.getTitle() + " 도서를 대출 하시겠습니까?");
			builder.setPositiveButton("대출", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					// A new task is built on every confirm, since an AsyncTask instance can be
					// executed only once.
					new LoanTask().execute();
				}
			});
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			builder.create();
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			System.out.println("예외 발생");
			return;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_book_detail_nfc);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		progressLayout = (LinearLayout) findViewById(R.id.layoutProgress);
		noDataText = (TextView) findViewById(R.id.textNoData);
		bookInfoLayout = (LinearLayout) findViewById(R.id.layoutBookInfo);
		noDataLayout = (LinearLayout) findViewById(R.id.layoutNoData);
		// INVISIBLE keeps the button's space in the layout.
		findViewById(R.id.LayoutMyLibBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutClose).setOnClickListener(buttonListener);
		findViewById(R.id.layoutTitle).setBackgroundResource(R.drawable.bg_top_none);
		((TextView) findViewById(R.id.textMenuTitle)).setText("상세보기");
		// Each extra is optional; a missing one leaves its field null, and a missing userNo or
		// tagId makes the lookup fail.
		if (getIntent().hasExtra("nfcType")) {
			nfcType = getIntent().getStringExtra("nfcType");
		}
		if (getIntent().hasExtra("userNo")) {
			userNo = getIntent().getStringExtra("userNo");
		}
		if (getIntent().hasExtra("tagId")) {
			tagId = getIntent().getStringExtra("tagId");
		}
		// The lookup starts as soon as the views are bound; its result decides which panel is
		// shown.
		new BookLookupTask().execute();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Used for the post-loan prompt; pressing its button either reports that security was not
	 * released or moves on to the NFC activity.
	 */
	private void showMessageDialog(String title, String message, String btnText) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					// Without a tag type the loan stands, but the user is told to ask staff to
					// release the security.
					if (nfcType == null || nfcType.trim().length() == 0){
						LibUtils.showAlert(LibPlusNFCBookDetailActivity.this, "알림", "대출 되었으나 보안 해제 되지 않았습니다.\n도서관 직원에게 문의 바랍니다.", "확인");
						return;
					}
					// 태그 종류에 따라 보안 해제 방식을 선택
					if (nfcType.equalsIgnoreCase("3M")) {
						// AppState.stage is a static shared value; "3M" in any case (for example
						// "3m") gives 1, and any other non-blank type gives 3.
						AppState.stage = 1;
					} else {
						AppState.stage = 3;
					}
					Intent intent = new Intent(LibPlusNFCBookDetailActivity.this, NfcActivity.class);
					intent.putExtra("isResult", true);
					startActivity(intent);
					// Finishing keeps the back button from returning to this book after the
					// hand-off.
					finish();
				}
			});
			builder.create();
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			System.out.println("예외 발생");
			return;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch has to be turned off before the activity leaves the foreground, so
		// it is paired with the enable in onResume.
		disableNfcDispatch();
	}
	private void disableNfcDispatch() {
		nfcAdapter.disableForegroundDispatch(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		enableNfcDispatch();
	}
}
