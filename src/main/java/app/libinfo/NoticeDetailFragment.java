/*
 * Shows one notice fetched from the URL given to newInstance. onCreate copies the "url" argument
 * into noticeUrl. onCreateView inflates the layout, sets up the WebView for zooming and fitting
 * the page width, and starts NoticeLoadTask. When the task finishes, onPostExecute either fills
 * the title, body, date and writer through bindNotice or shows an error text. ContentChromeClient
 * turns page JavaScript alerts into modal dialogs and shows or hides the progress overlay while
 * the WebView loads the body. The host MainActivity's my-library layout is hidden while the view
 * exists; onDestroyView cancels the load and shows that layout again.
 */
package app.libinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.main.ApiClient;
import app.fragment.BaseFragment;
import app.main.MainActivity;
import eco.app.suwonlibrary.R;
import entity.Notice;
import helper.AppLog;
import api.ApiResponse;

public class NoticeDetailFragment extends BaseFragment {
    /**
     * Kept so bindNotice and the delayed accessibility event in onResume can reach views after
     * onCreateView has returned.
     */
    private View rootView = null;
    private LinearLayout noticeInfoLayout = null, progressLayout = null;
    private TextView noDataText = null;
    private WebView contentWebView = null;
    /**
     * Set only in onCreate from the "url" argument, and read on the background thread by
     * NoticeLoadTask.
     */
    private String noticeUrl = null;
    /**
     * Held so onDestroyView can cancel it; it is assigned in onCreateView, so onDestroyView
     * depends on that method having run first.
     */
    private AsyncTask<String, Integer, ApiResponse> loadTask = null;

    /**
     * Attached to contentWebView: it turns JavaScript alerts into native dialogs and lets load
     * progress drive progressLayout.
     */
    private class ContentChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView the alert is handled, and the page stays blocked
            // until result.confirm() runs from the OK button. If building or showing the dialog
            // throws, false is returned and the WebView falls back to its default alert handling.
            try {
                // dialog 생성
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                // With cancelling turned off, the dialog can close only through OK, which always
                // answers the JsResult.
                builder.setCancelable(false);
                // dialog 생성 및 보여주기
                builder.create();
                builder.show();
                return true;

            } catch (Exception e) {
                System.out.println("예외 발생");
            }
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each branch returns early when progressLayout is still null, before onCreateView has
            // assigned it.
            if (view == null) {
                return;
            }
            // Progress of 100 or more hides the overlay, and any lower value shows it. Visibility
            // is set only when it differs from the target state.
            if (newProgress >= 100) {
                if (progressLayout == null) {
                    return;
                }
                if (progressLayout.getVisibility() != View.GONE) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    return;
                }
            } else {
                if (progressLayout == null) {
                    return;
                }
                if (progressLayout.getVisibility() != View.VISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
            }
        }
    }

    private class NoticeLoadTask extends AsyncTask<String, Integer, ApiResponse> {
        protected ApiResponse doInBackground(String... args) {
            ApiResponse response = null;

            // The URL comes from the fragment arguments read in onCreate and may be null when no "url"
            // was supplied; the task arguments are not used.
            response = ApiClient.request(noticeUrl);

            AppLog.log(noticeUrl);

            return response;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread and hides the overlay first. A null or unsuccessful response shows
         * the communication error. Result code "Y" with a Notice shows and binds the info layout.
         * "Y" with no data hides the layout and leaves noDataText unchanged. Any other code shows
         * the server message, or the literal fallback when that message is empty.
         */
        protected void onPostExecute(ApiResponse response) {
            progressLayout.setVisibility(View.GONE);
            if (response == null || !response.isSuccess()) {
                noDataText.setVisibility(View.VISIBLE);
                noticeInfoLayout.setVisibility(View.GONE);

                noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
            } else {
                if (response.getResultCode() != null
                        && response.getResultCode().equals("Y")) {
                    if (response.getData() != null) {
                        // The cast assumes the data for this request is a Notice; any other type
                        // throws ClassCastException here.
                        Notice notice = (Notice) response.getData();
                        if (notice != null) {
                            noticeInfoLayout.setVisibility(View.VISIBLE);
                            bindNotice(notice);
                        } else {
                            noticeInfoLayout.setVisibility(View.GONE);
                        }
                    } else {
                        noticeInfoLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Used only when the server message is null or empty.
                    String msg = "오류입니다.";
                    if (response.getMessage() != null
                            && response.getMessage().length() != 0) {
                        msg = response.getMessage();
                    }
                    noDataText.setVisibility(View.VISIBLE);
                    noticeInfoLayout.setVisibility(View.GONE);
                    noDataText.setText(msg);
                }
            }
        }

        /**
         * The overlay appears before the request starts. It is hidden again by onPostExecute or by
         * ContentChromeClient once the body finishes loading.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    public NoticeDetailFragment() {
    }

    /**
     * The detail URL is stored under the "url" key, which onCreate reads back into noticeUrl.
     */
    public static NoticeDetailFragment newInstance(String aUrl) {
        NoticeDetailFragment fragment = new NoticeDetailFragment();
        Bundle args = new Bundle();
        args.putString("url", aUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLibraryChanged(String libCode) {
    }

    /**
     * Each null field sets empty text. The body has "user-scalable=no" removed, so a viewport meta
     * tag in the notice HTML cannot switch off the zoom enabled in onCreateView.
     */
    private void bindNotice(Notice aNotice) {
        if (aNotice.getTitle() != null) {
            ((TextView) rootView.findViewById(R.id.textNoticeTitle))
                    .setText(aNotice.getTitle());
        } else {
            ((TextView) rootView.findViewById(R.id.textNoticeTitle))
                    .setText("");
        }

        if (aNotice.getContent() != null) {
            // On API level 14 and below, the encoding is passed as its own argument. Newer levels
            // put the charset in the MIME type and pass a null encoding. Both calls use a null
            // base URL.
            if (Build.VERSION.SDK_INT <= 14) {
                contentWebView.loadDataWithBaseURL(null, aNotice.getContent()
                        .replace("user-scalable=no", ""), "text/html", "utf-8", null);
            } else {
                String contents = aNotice.getContent().replace("user-scalable=no", "");
                contentWebView.loadDataWithBaseURL(null, contents, "text/html; charset=UTF-8", null, null);
            }

        } else {
            // A notice with no body loads an empty page, which clears anything shown earlier.
            contentWebView.loadData("", "text/html", "utf-8");
        }

        if (aNotice.getDate() != null) {
            ((TextView) rootView.findViewById(R.id.textDate))
                    .setText(aNotice.getDate());
        } else {
            ((TextView) rootView.findViewById(R.id.textDate)).setText("");
        }

        if (aNotice.getWriter() != null) {
            ((TextView) rootView.findViewById(R.id.textWriter))
                    .setText(aNotice.getWriter());
        } else {
            ((TextView) rootView.findViewById(R.id.textWriter)).setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A focused accessibility event is sent for the root view 500 ms after resuming. rootView
        // is read when the runnable fires, not when it is posted.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                rootView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built without newInstance, and noticeUrl then
        // stays null.
        if (getArguments() != null) {
            noticeUrl = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).hideMyLibLayout();

        rootView = inflater.inflate(R.layout.lib_plus_fragment_notice_detail,
                container, false);

        progressLayout = (LinearLayout) rootView
                .findViewById(R.id.layoutProgress);
        noDataText = (TextView) rootView.findViewById(R.id.textNoData);
        noticeInfoLayout = (LinearLayout) rootView
                .findViewById(R.id.layoutNoticeInfo);
        contentWebView = (WebView) rootView.findViewById(R.id.webviewContent);
        // Wide viewport plus overview mode fits the page width to the screen, and zoom is enabled
        // with both built-in gestures and on-screen controls.
        contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        contentWebView.getSettings().setUseWideViewPort(true);        // wide viewport 사용 설정
        contentWebView.getSettings().setLoadWithOverviewMode(true);   // 화면에 맞추기 기능을 설정
        contentWebView.getSettings().setSupportZoom(true);            // 줌 지원 설정
        contentWebView.getSettings().setBuiltInZoomControls(true);    // 내장 줌 컨트롤 설정
        contentWebView.getSettings().setDisplayZoomControls(true);    // 화면상에 줌 컨트롤 설정
        contentWebView.setWebChromeClient(new ContentChromeClient());

        // Started without arguments because the task reads noticeUrl directly. A new task starts
        // each time the view is created.
        loadTask = new NoticeLoadTask().execute();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) interrupts a running request, and AsyncTask then calls onCancelled instead
        // of onPostExecute, so the views of this destroyed layout are not touched.
        loadTask.cancel(true);
        ((MainActivity) getActivity()).showMyLibLayout();
    }
}
