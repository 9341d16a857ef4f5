/*
 * Lets the user request an inter-library transfer of one book and choose where to collect it.
 * newInstance packs the book details into arguments, onCreate reads them back, and onCreateView
 * inflates the layout and starts LoadDetailTask. That task fetches the pickup libraries,
 * bindBookInfo fills the screen and showLibraries builds a picker that stores the chosen library
 * code in the apply button's tag. The apply click checks that tag and the local certification
 * flag, asks for confirmation, then runs ApplyTask. The enabled flag is cleared while either task
 * runs so clicks on both buttons are ignored.
 */
package app.bookdetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import eco.app.suwonlibrary.R;
import app.fragment.BaseFragment;
import helper.LibUtils;
import app.main.ApiClient;
import app.main.MainActivity;
import app.model.LibraryInfo;
import app.library.parse.LibraryResponseParser;
import picker.CategoryPopup;
import picker.PickerItem;
import api.ApiResponse;
import app.userdb.LibraryDbHelper;

/**
 * 자료 상호대차 신청 화면<br>
 * Layout : lib_fragment_book_detail_ill.xml
 */
public class IllBookDetailFragment extends BaseFragment {

    /** 자료정보 레이아웃 */
    private LinearLayout bookInfoLayout = null;
    /** 프로그래스바 레이아웃 */
    private LinearLayout progressLayout = null;
    /** No data 텍스트 */
    private TextView noDataText = null;
    /** 도서관 선택 버튼 */
    private Button libsButton = null;
    /** 상호대차신청 버튼 */
    private Button applyButton = null;
    /** 제목 텍스트 */
    private TextView titleText = null;
    /** 저자 텍스트 */
    private TextView authorText = null;
    /** 발행처 텍스트 */
    private TextView publisherText = null;
    /** 보유 도서관 텍스트 */
    private TextView haveLibText = null;
    /** 도서관 선택 다이얼로그 */
    private CategoryPopup libraryDialog = null;
    /** 현재 Fragment 의 루트 뷰 */
    private View rootView = null;
    /** 도서 제목(Intent parameter) */
    private String title = null;
    /** 도서 저자(Intent parameter) */
    private String author = null;
    /** 발행처(Intent parameter) */
    private String publisher = null;
    /** 보유 도서관명(Intent parameter) */
    private String libName = null;
    /** 보유 도서관코드(Intent parameter) */
    private String libCode = null;
    /** 도서key(Intent parameter) */
    private String bookKey = null;
    /** 상호대차 전환 여부(Intent parameter) */
    private String switchIllYN = "N";

    /** 서버 조회 중 클릭 방지용 */
    private boolean enabled = true;

    /**
     * 상호대차 신청 화면에서 발생하는 클릭 이벤트 핸들
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both branches return early while enabled is false, that is, between a task's
            // onPreExecute and onPostExecute.
            if (id == R.id.btnLibs) {
                if (!enabled)
                    return;
                // libraryDialog stays null until showLibraries runs, which only happens when the
                // loaded library list is non-empty.
                if (libraryDialog != null)
                    libraryDialog.show(v);
            } else if (id == R.id.btnApply) {
                if (!enabled)
                    return;
                // The tag holds the code of the picked pickup library; it is null before any pick
                // and after the placeholder row is picked.
                if (applyButton.getTag() == null) {
                    LibUtils.showAlert(getActivity(), "알림", "수령도서관을 선택해 주세요.", "확인");
                    return;
                }
                // Certification comes from the local database; null or anything other than "y" in
                // any case opens the login popup instead of continuing.
                String certifyYn = new LibraryDbHelper(getActivity().getBaseContext()).getCertifyYn();
                if (certifyYn == null || !certifyYn.equalsIgnoreCase("y")) {
                    LibUtils.showLoginPopup(getActivity());
                    return;
                }
                // The tag is checked again for blank text, so a library whose code is empty or
                // only spaces is treated as no selection.
                String provideLibCode = (String) applyButton.getTag();
                if (provideLibCode == null || provideLibCode.trim().length() == 0) {
                    LibUtils.showAlert(getActivity(), "알림", "수령도서관을 선택해 주세요.", "확인");
                } else {
                    showApplyConfirm(provideLibCode);
                }
            }
        }
    };

    /**
     * 상호대차 선택 화면 생성할때 필요한 파라메터를 지정한다.
     * 
     * @param title
     *            도서제목
     * @param author
     *            도서저자
     * @param publisher
     *            출판사
     * @param libCode
     *            도서관코드
     * @param libName
     *            도서관명
     * @param bookKey
     *            도서key값
     * @param switchIllYN
     *            상호대차 전환 여부
     * 
     * @return IllBookDetailFragment
     */
    public static IllBookDetailFragment newInstance(String title, String author,
            String publisher, String libCode, String libName, String bookKey,
            String switchIllYN) {
        // Each argument is stored under a key equal to its parameter name, and onCreate reads the
        // same keys back; null values are stored as null.
        IllBookDetailFragment fragment = new IllBookDetailFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("author", author);
        args.putString("publisher", publisher);
        args.putString("libCode", libCode);
        args.putString("libName", libName);
        args.putString("bookKey", bookKey);
        args.putString("switchIllYN", switchIllYN);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 화면에 조회한 자료정보를 Bind 한다.
     * 
     * @param infos
     *            수령 도서관 목록
     */
    private void bindBookInfo(ArrayList<LibraryInfo> infos) {
        // Each null book field is shown as an empty string rather than leaving earlier text in
        // place.
        if (title != null)
            titleText.setText(title);
        else
            titleText.setText("");
        if (author != null)
            authorText.setText(author);
        else
            authorText.setText("");
        if (publisher != null)
            publisherText.setText(publisher);
        else
            publisherText.setText("");
        if (libName != null)
            haveLibText.setText(libName);
        else
            haveLibText.setText("");
        // With no pickup libraries the apply button is greyed and neither button gets
        // clickListener here, so the screen offers no way to apply.
        if (infos == null || infos.size() == 0) {
            applyButton.setBackgroundColor(Color.parseColor("#e5e5e5"));
            libsButton.setText("수령도서관이 없습니다.");
        } else {
            applyButton.setOnClickListener(clickListener);
            libsButton.setOnClickListener(clickListener);
            showLibraries(infos);
        }
    }

    /**
     * 수령 가능한 도서관 목록을 화면에 bind 한다.
     * 
     * @param items
     *            도서관 정보
     */
    private void showLibraries(final ArrayList<LibraryInfo> items) {
        if (items == null || items.size() == 0)
            return;
        // A new popup is built on each call and replaces any earlier one held in libraryDialog.
        libraryDialog = new CategoryPopup(getActivity().getBaseContext());
        libraryDialog.setMaxVisible(3);
        if (libraryDialog != null) {
            // Row 0 is a placeholder, so list item i appears at popup position i + 1.
            PickerItem emptyItem = new PickerItem();
            emptyItem.setTitle("수령도서관을 선택해 주세요.");
            libraryDialog.addItem(emptyItem);
            for (int i = 0; i < items.size(); i++) {
                PickerItem item = new PickerItem();
                item.setTitle(items.get(i).getName());
                libraryDialog.addItem(item);
            }
        }
        libraryDialog.setPickerListener(new CategoryPopup.PickerListener() {
            @Override
            public void onPicked(int position) {
                // Position 0 clears the selection by nulling the tag, which makes the apply click
                // show the prompt again. Other positions map back by subtracting one: with two
                // libraries, position 2 selects items.get(1). A position past the list end changes
                // nothing and leaves the popup open.
                if (position == 0) {
                    libsButton.setText("수령도서관을 선택해 주세요.");
                    applyButton.setTag(null);
                    libraryDialog.dismiss();
                } else {
                    if (items.size() > position - 1) {
                        libsButton.setText(items.get(position - 1).getName());
                        libraryDialog.dismiss();
                        applyButton.setTag(items.get(position - 1).getCode());
                    }
                }
                // Focus.
                new Handler(getActivity().getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // One second after any pick, focus returns to the library button
                                // and a focused accessibility event is sent from it.
                                libsButton.requestFocus();
                                libsButton
                                        .sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }, 1000);
            }
        });
        // The initial button text matches the placeholder row, so no library appears chosen until
        // the user picks one.
        libsButton.setText("수령도서관을 선택해 주세요.");
    }

    /**
     * 상호대차 신청 confirm 표시 Dialog
     * 
     * @param provideLibCode
     *            도서관 코드
     */
    private void showApplyConfirm(final String provideLibCode) {
        // BadTokenException is thrown by Android when the dialog's window token is no longer
        // valid; in that case no dialog appears and only a line is printed.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("알림");
            builder.setMessage("상호대차신청을 하시겠습니까?");
            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                            // Only the confirm button starts ApplyTask, passing the chosen code as
                            // its single parameter; cancel just closes the dialog.
                            new ApplyTask().execute(provideLibCode);
                        }
                    });
            builder.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("BadTokenException occured");
        }
    }

    /**
     * 상호대차 신청을 서버에 요청하는 Task
     */
    private class ApplyTask extends AsyncTask<String, Integer, ApiResponse> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute and onPostExecute run on the UI thread; together they block clicks and
            // show the progress layout for exactly the span of the request.
            enabled = false;
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // With no parameters the task returns null, which onPostExecute reports as a
            // communication error.
            if (params.length == 0)
                return null;
            String provideLibCode = params[0];
            ApiResponse response = null;
            // If the chosen code, the holding library code or the book key is null, no request is
            // sent and the null result leads to the communication-error alert.
            if (provideLibCode != null && libCode != null && bookKey != null) {
                // The request URL is the base URL resource followed by query parameters. The
                // holding library's code goes in requestLibcode, the picked library in
                // provideLibcode, and switchIllYN is sent as switchBookDanbiYn.
                StringBuffer buffer = new StringBuffer();
                buffer.append(getResources().getString(R.string.url_suwon_web));
                buffer.append("serviceName=MB_07_01_02_SERVICE");
                buffer.append("&requestLibcode=" + libCode);
                buffer.append("&provideLibcode=" + provideLibCode);
                buffer.append("&bookKey=" + bookKey);
                buffer.append("&userId=" + LibUtils.getUserId(getActivity().getBaseContext(), true));
                buffer.append("&deviceType=" + getResources().getString(R.string.device_type));
                buffer.append("&switchBookDanbiYn=" + switchIllYN);
                response = ApiClient.request(buffer.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            progressLayout.setVisibility(View.GONE);
            enabled = true;
            // A result code of "Y" shows the server's message, or a default when it is empty, and
            // disables the apply button. Any other code shows the server's message or a default
            // error text. A null or unsuccessful response shows the communication-error string.
            if (result != null && result.isSuccess()) {
                if (result.getResultCode() != null
                        && result.getResultCode().equals("Y")) {
                    String message = "신청 되었습니다.";
                    if (result.getMessage() != null && result.getMessage().length() != 0) {
                        message = result.getMessage();
                    }

                    applyButton.setBackgroundColor(Color.parseColor("#e5e5e5"));
                    // Removing the listener after success stops a second request for the same book
                    // from this screen instance.
                    applyButton.setOnClickListener(null);
                    LibUtils.showAlert(getActivity(), "알림", message, "확인");
                } else {
                    String errorMessage = "오류입니다.";
                    if (result.getMessage() != null && result.getMessage().length() != 0) {
                        errorMessage = result.getMessage();
                    }
                    LibUtils.showAlert(getActivity(), "오류", errorMessage, "확인");
                }
            } else {
                LibUtils.showAlert(getActivity(), "오류",
                        getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }
    }

    /**
     * 상호 대차 정보를 서버에서 조회하는 Task
     */
    private class LoadDetailTask extends
            AsyncTask<String, Integer, ApiResponse> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            enabled = false;
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            ApiResponse result = null;
            // Without a holding library code nothing is requested, and the null result shows the
            // communication error in noDataText.
            if (libCode != null) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(getResources().getString(R.string.url_suwon_web));
                buffer.append("serviceName=MB_07_01_01_SERVICE");
                buffer.append("&libCode=" + libCode);
                buffer.append("&bookKey=" + bookKey);
                buffer.append("&deviceType=" + getResources().getString(R.string.device_type));
                // The parser receives the full URL and returns a response whose data is expected
                // to be the list of pickup libraries.
                result = LibraryResponseParser.parseLibraryList(buffer.toString());

            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            progressLayout.setVisibility(View.GONE);
            enabled = true;
            // Code "Y" with data shows the book layout. Code "Y" without data only hides it. Any
            // other code shows the server's message or a default in noDataText. A null or failed
            // response shows the communication-error string there.
            if (result != null && result.isSuccess()) {
                if (result.getResultCode() != null
                        && result.getResultCode().equals("Y")) {
                    if (result.getData() != null) {
                        // The cast is unchecked; data of any other runtime type than ArrayList
                        // would throw ClassCastException here.
                        ArrayList<LibraryInfo> info = (ArrayList<LibraryInfo>) result
                                .getData();
                        if (info != null) {
                            bookInfoLayout.setVisibility(View.VISIBLE);
                            bindBookInfo(info);
                        } else {
                            bookInfoLayout.setVisibility(View.GONE);
                        }
                    } else {
                        bookInfoLayout.setVisibility(View.GONE);
                    }
                } else {
                    String errorMessage = "오류입니다.";
                    if (result.getMessage() != null && result.getMessage().length() != 0) {
                        errorMessage = result.getMessage();
                    }
                    // On failure the book layout is hidden and the text view is reused to show the
                    // error message.
                    noDataText.setVisibility(View.VISIBLE);
                    bookInfoLayout.setVisibility(View.GONE);
                    noDataText.setText(errorMessage);
                }
            } else {
                noDataText.setVisibility(View.VISIBLE);
                bookInfoLayout.setVisibility(View.GONE);
                noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }
    }

    /**
     * A library change from the base class has no effect on this screen.
     */
    @Override
    public void onLibraryChanged(String libCode) {
        //Do nothing.
    }

    @Override
    public void onResume() {
        super.onResume();
        //Focus.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each time the fragment resumes, after 500 ms the root view sends a focused
                // accessibility event; rootView is set in onCreateView, which runs before
                // onResume.
                rootView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null and switchIllYN keeps "N". With arguments that
        // lack a key, getString returns null, which replaces the "N" default for switchIllYN.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            author = getArguments().getString("author");
            publisher = getArguments().getString(
                    "publisher");
            libCode = getArguments().getString("libCode");
            libName = getArguments().getString(
                    "libName");
            bookKey = getArguments().getString("bookKey");
            switchIllYN = getArguments().getString("switchIllYN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lib_fragment_book_detail_ill, container, false);
        progressLayout = (LinearLayout) rootView
                .findViewById(R.id.layoutProgress);
        noDataText = (TextView) rootView.findViewById(R.id.textNoData);
        bookInfoLayout = (LinearLayout) rootView
                .findViewById(R.id.layoutBookInfo);
        libsButton = (Button) rootView.findViewById(R.id.btnLibs);
        applyButton = (Button) rootView.findViewById(R.id.btnApply);
        titleText = (TextView) rootView.findViewById(R.id.textBookTitle);
        authorText = (TextView) rootView.findViewById(R.id.textBookAuthor);
        publisherText = (TextView) rootView.findViewById(R.id.textPublisher);
        haveLibText = (TextView) rootView.findViewById(R.id.textHaveLib);
        // A "toIll" argument, when present, overrides the value onCreate read for switchIllYN,
        // since onCreateView runs after onCreate.
        if (getArguments() != null && getArguments().containsKey("toIll")) {
            switchIllYN = getArguments().getString("toIll");
        }
        // The library list is fetched again each time the view is created, before the view is
        // returned.
        new LoadDetailTask().execute();
        return rootView;
    }

    @Override
    public void onDetach() {
        // The activity must be a MainActivity, or the cast throws. The broadcast of the
        // "intent.my_lib_reserve_refresh" action lets its receivers refresh after this screen
        // closes.
        super.onDetach();
        ((MainActivity) getActivity()).updateTitleBar();
        getActivity().sendBroadcast(new Intent("intent.my_lib_reserve_refresh"));
    }
}
