/*
 * Handles a WebView's browser-side callbacks: window.open popups become new WebViews added to the
 * given container, JavaScript alert, confirm and geolocation prompts become native dialogs, and a
 * progress dialog shows during the first load. Each popup reuses this same client and gets a
 * PageWebViewClient, which sends non-web URL schemes to other apps and reports SSL errors. The
 * activity, progress dialog and container are shared by the main view and every popup, and the
 * progress dialog field is cleared after its first dismissal.
 */
package webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

import helper.AppLog;

public class LibChromeClient extends WebChromeClient {
    private Activity activity = null;
    /**
     * Set to null once progress reaches 100, after which this client shows no progress dialog
     * again.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Holds popup WebViews; when null, popup requests go to the default handling, which returns
     * false, so no window opens.
     */
    private LinearLayout container = null;

    public LibChromeClient(Activity activity, ProgressDialog progressDialog, LinearLayout container) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.container = container;
    }

    @Override
    public void onCloseWindow(WebView webView) {

        // Removes every view in the container, not only the closing popup, so all open popups go
        // away together.
        if (container != null) {
            container.removeAllViews();
        }

        super.onCloseWindow(webView);
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isUserGesture, boolean isDialog,
                                  Message resultMsg) {

        /**
         * 팝업을 VIEW 형태로 생성하여 처리
         */
        if (container != null) {
            // The popup gets JavaScript, DOM storage and multiple-window support, so pages in it
            // can open further popups, which come back to this method.
            WebView newWebView = new WebView(this.activity);

            WebSettings webSettings = newWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);

            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webSettings.setLoadWithOverviewMode(true);
            newWebView.setInitialScale(100);
            // Reusing this client lets alerts, progress and nested popups inside the popup be
            // handled as in the main view.
            newWebView.setWebChromeClient(this);

            newWebView.setWebViewClient(new PageWebViewClient());

            // The transport in resultMsg carries the new WebView back to the engine; sendToTarget
            // must follow setWebView, or the popup never receives its content.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            container.addView(newWebView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Returning true tells WebView a window was created for the request.
            return true;
        }

        return super.onCreateWindow(webView, isUserGesture, isDialog, resultMsg);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setMessage(origin + "\n위치 정보 사용을 허용하시겠습니까?");
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The third argument false means the choice is not remembered, so the prompt
                    // comes back the next time this origin asks.
                    callback.invoke(origin, true, false);
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            });
            // Not cancelable, so the callback is always answered by one of the two buttons.
            alert.setCancelable(false);

            alert.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
            // When the dialog cannot be shown, location is denied at once so the page is not left
            // waiting.
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setMessage(message);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // confirm must be called for the page's script to continue past alert().
                    result.confirm();
                }
            });
            alert.setCancelable(false);

            alert.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
            result.confirm();
        }

        // Returning true tells WebView the alert was handled here, so it shows no dialog of its
        // own.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setMessage(message);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // confirm makes the page's confirm() return true; cancel below makes it return
                    // false.
                    result.confirm();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);

            alert.create();
            alert.show();

        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
            // Without a window for the dialog, the page's confirm() receives false.
            result.cancel();
        }
        return true;
    }

    /**
     * 프로그래스바 작동을 처리한다.
     * <li>progressDialog가 떠 있지 않으면 띄운다.
     * <li>progress 값이 100 이상이면 progressDialog를 닫는다.
     * 
     */
    @Override
    public void onProgressChanged(WebView view, int progress) {

        // Example: progress 10 shows the dialog if hidden; progress 100 dismisses it and clears
        // the field, so later calls, popups included, find it null and show nothing.
        if (view != null) {

            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    try {
                        progressDialog.setMessage("로딩 중입니다.");
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        System.out.println("예외 발생");
                    } catch (IllegalArgumentException e) {
                        System.out.println("예외 발생");
                    }
                }

            }

            if (progress >= 100) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                            progressDialog = null;
                        } catch (WindowManager.BadTokenException e) {
                            System.out.println("예외 발생");
                        } catch (IllegalArgumentException e) {
                            System.out.println("예외 발생");
                        }
                    }
                }
            }
        }
    }

    private class PageWebViewClient extends WebViewClient {
        /**
         * Case-insensitive; matches http, https and file URLs and the inline, data, about and
         * javascript schemes, which the WebView loads itself. Any other scheme goes to the
         * app-launch branches in shouldOverrideUrlLoading.
         */
        private final Pattern urlPattern = Pattern
            .compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Forces a redraw of the popup once its page has loaded.
            view.invalidate();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            String message = "보안 인증서에 오류가 있습니다.\n";

            StringBuffer msgBuffer = new StringBuffer();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Both buttons call handler.cancel(), so the load stops whichever one the user picks.
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            // Expired, mismatched, not-yet-valid and untrusted certificates get the untrusted-site
            // message; other error codes keep the general one.
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                case SslError.SSL_IDMISMATCH:
                case SslError.SSL_NOTYETVALID:
                case SslError.SSL_UNTRUSTED:
                    message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n";
                    break;
            }

            msgBuffer.append(message);
            msgBuffer.append("계속 진행하시겠습니까?");

            // 대화상자 설정
            builder.setTitle("SSL 인증 오류").setMessage(msgBuffer.toString());

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * 웹 URL이 아니면 외부 앱으로 연다.
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         *      java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            // Only URLs outside the pattern reach the branches below; each returns true so the
            // WebView does not try to load a scheme it cannot handle.
            if (urlPattern.matcher(url).matches() == false) {

                String lowerUrl = url.toLowerCase();
                Log.e("lowerUrl - ", lowerUrl);
                if (lowerUrl.startsWith("intent://")) {
                    Intent intent = null;
                    try {
                        // The BROWSABLE category and the cleared component and selector limit the
                        // parsed intent to activities that accept browsable links, instead of a
                        // component named in the URL.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        activity.startActivity(intent);
                        return true;
                    } catch (URISyntaxException e) {
                        AppLog.log(e.getMessage());
                        return true;
                    } catch (ActivityNotFoundException e) {
                        if (intent == null || intent.getPackage() == null) {
                            return true;
                        }
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + intent.getPackage())));
                        return true;
                    }
                }
                else if (lowerUrl.startsWith("contentsportal://")
                         || lowerUrl.contains("com.conpo.cpdrmplayer")) {
                    Intent intent = null;
                    try {
                        // Content-portal and player links are opened as they are, in a new task.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        if (intent == null) {
                            return true;
                        }
                        // 콘텐츠 링크에는 패키지가 없으므로 플레이어의 스토어 페이지를 연다
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.conpo.CPDRMPlayer")));
                        return true;
                    }
                }
                else {
                    // Any other scheme, for example mailto:, goes to whichever app handles it; if
                    // none does, the click is ignored and the current page stays.
                    Uri uri = Uri.parse(url);
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        activity.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        // 처리할 앱이 없으면 현재 페이지 유지
                    }
                    return true;
                }
            }
            // Web URLs go to the default handling, which returns false and lets the WebView load
            // them itself.
            return super.shouldOverrideUrlLoading(webview, url);
        }
    }

}
