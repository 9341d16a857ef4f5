/*
 * Hosts the ebook site in a WebView. onCreate reads the target URL and credentials from intent
 * extras and sets up the WebView with JavaScript, zoom and DOM storage. It then POSTs either a
 * login form, when a password extra is non-empty, or a user-info form to that URL.
 * EbookWebViewClient loads standard schemes in place and sends other schemes to external apps,
 * with a store-page fallback for some. The popup layout is shared by LibChromeClient and the
 * history listener, which clears popups before going back. onPause removes the chrome client and
 * stops cookie sync, and onResume installs a new client and restarts sync.
 */
package eco.app.suwonlibrary.activity.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

import app.main.MainActivity;
import eco.app.suwonlibrary.R;
import webview.LibChromeClient;

public class EbookMainWebViewActivity extends MainActivity {

    private String webViewUrl = null;
    private final Pattern urlPattern = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
    /**
     * Alias of this, used as the Context for dialogs and the chrome client from inside inner
     * classes.
     */
    private Activity activity = this;
    private WebView webView = null;
    private ProgressDialog progressDialog = null;
    private LinearLayout popupLayout = null;
    private String password = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is installed before super.onCreate runs, the reverse of the usual order.
        setContentView(R.layout.ebook_main_web);
        super.onCreate(savedInstanceState);

        String userId = null;
        String userName = null;

        // Each extra is read only if present; absent ones stay null and decide which form is
        // posted below.
        if(getIntent().hasExtra("webViewUrl")) this.webViewUrl = getIntent().getStringExtra("webViewUrl");
        if(getIntent().hasExtra("userId"))userId = getIntent().getStringExtra("userId");
        if(getIntent().hasExtra("userName"))userName = getIntent().getStringExtra("userName");
        if(getIntent().hasExtra("passwd")) this.password = getIntent().getStringExtra("passwd");

        this.popupLayout = (LinearLayout)findViewById(R.id.layoutPopup);

        // INVISIBLE hides the button but keeps its space in the layout.
        findViewById(R.id.btnMyLibrary).setVisibility(View.INVISIBLE);

        findViewById(R.id.bottomHistoryNextBtn).setOnClickListener(historyClickListener);
        findViewById(R.id.bottomHistoryPreBtn).setOnClickListener(historyClickListener);
        findViewById(R.id.bottomHistoryNextLayout).setOnClickListener(historyClickListener);
        findViewById(R.id.bottomHistoryPreLayout).setOnClickListener(historyClickListener);

        // The sync manager must exist before onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        this.webView = (WebView)findViewById(R.id.libWebView);

		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.setWebViewClient(new EbookWebViewClient());
        this.webView.setWebChromeClient(new LibChromeClient(this.activity,this.progressDialog,this.popupLayout));
        this.webView.setVerticalScrollbarOverlay(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setSavePassword(false);
        this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.getSettings().setSupportMultipleWindows(true);
        // Clearing the cache, including disk files, before the first load makes each start of this
        // activity fetch pages fresh.
        this.webView.clearCache(true);

        // Used only for pages that declare no charset of their own.
        this.webView.getSettings().setDefaultTextEncodingName("euc-kr");

        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setDomStorageEnabled(true);

        // TextUtils.isEmpty treats null and "" alike, so either sends the user-info form instead
        // of the login form.
        if(!TextUtils.isEmpty(this.password)){
            postLogin(userId,this.password);
        }else {
            postUserInfo(userId,userName);
        }
        // The spinner dialog is built after the first chrome client is created; onResume, which
        // always runs after onCreate, hands this dialog to the new client.
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage("로딩 중입니다.");
    }

   private void postLogin(String userId,String password){

        StringBuffer postData = new StringBuffer();

        // Uri.encode percent-encodes reserved characters, so a "&" or "=" in the id or password
        // cannot split the form fields; url and ret_url are fixed fields.
        postData.append("id="+Uri.encode(userId));
        postData.append("&passwd=" + Uri.encode(password));
        postData.append("&url=gps");
        postData.append("&ret_url=");

        // postUrl sends the bytes as a form POST, and the WebView shows whatever page the server
        // returns.
        webView.postUrl(this.webViewUrl, EncodingUtils.getBytes(postData.toString(), "BASE64"));
    }

    private void postUserInfo(String userId,String userName){

        StringBuffer postData = new StringBuffer();
        try {
            // URLEncoder turns a space into "+", so "Kim Lee" is sent as "Kim+Lee". String.valueOf
            // turns a null name into the text "null" before encoding.
            postData.append("user_id="+ URLEncoder.encode(userId,"utf-8"));
            postData.append("&user_name="+ URLEncoder.encode(String.valueOf(userName),"utf-8"));
            // The post sits inside the try, so if encoding throws, nothing is posted.
            webView.postUrl(this.webViewUrl, EncodingUtils.getBytes(postData.toString(), "BASE64"));
        }catch (UnsupportedEncodingException e){
            // utf-8 is always supported
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The forward button and forward area both go forward when history allows. The back button
     * first clears any open popup, while the back area always steps back in history.
     */
    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bottomHistoryNextBtn:
                case R.id.bottomHistoryNextLayout:
                    if(EbookMainWebViewActivity.this.webView!=null && EbookMainWebViewActivity.this.webView.canGoForward())EbookMainWebViewActivity.this.webView.goForward();
                    break;

                case R.id.bottomHistoryPreBtn:
                    // One press with a popup open only removes the popup views; the next press
                    // navigates back.
                    if(EbookMainWebViewActivity.this.popupLayout!=null && EbookMainWebViewActivity.this.popupLayout.getChildCount()!=0){
                        EbookMainWebViewActivity.this.popupLayout.removeAllViews();
                    }else{
                        if(EbookMainWebViewActivity.this.webView!=null && EbookMainWebViewActivity.this.webView.canGoBack())EbookMainWebViewActivity.this.webView.goBack();
                    }
                    break;
                case R.id.bottomHistoryPreLayout:
                    if(EbookMainWebViewActivity.this.webView!=null && EbookMainWebViewActivity.this.webView.canGoBack())EbookMainWebViewActivity.this.webView.goBack();
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The chrome client is detached while paused and rebuilt in onResume, so it holds no
        // callbacks into a paused activity.
        if(EbookMainWebViewActivity.this.webView != null){
            EbookMainWebViewActivity.this.webView.setWebChromeClient(null);
        }
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(EbookMainWebViewActivity.this.webView != null){
            EbookMainWebViewActivity.this.webView.setWebChromeClient(new LibChromeClient(this.activity,this.progressDialog,popupLayout));
        }
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key walks WebView history first. Only when there is no page to return
        // to does the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && EbookMainWebViewActivity.this.webView != null && EbookMainWebViewActivity.this.webView.canGoBack()) {
            EbookMainWebViewActivity.this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class EbookWebViewClient extends WebViewClient{

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            StringBuffer message = new StringBuffer();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
            // Untrusted, expired, host-mismatch and not-yet-valid certificates get the first
            // message, and any other error code gets the general one. Both end with the same
            // question line.
            switch(error.getPrimaryError()){
                case SslError.SSL_UNTRUSTED:
                case SslError.SSL_EXPIRED:
                case SslError.SSL_IDMISMATCH:
                case SslError.SSL_NOTYETVALID:
                    message.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
                    break;
                default:
                    message.append("보안 인증서에 오류가 있습니다.\n");
                    break;
            }
            message.append("계속 진행하시겠습니까?");
            builder.setTitle("SSL 인증 오류");
            builder.setMessage(message.toString());
            builder.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the superclass result lets the WebView load standard schemes itself.
            if (urlPattern.matcher(url).matches()) {
                return super.shouldOverrideUrlLoading(view,url);
            }else{
                String checkUrl = url.toLowerCase();
                // Links with this scheme are consumed and do nothing.
                if(checkUrl.startsWith("suwonebookloanlist://")){
                    return true;
                }else if(checkUrl.startsWith("intent://")) {
                    Intent intent = null;
                    try {
                        intent =  Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.getContext().startActivity(intent);
                        return true;
                    } catch (URISyntaxException e){
                        System.out.println("URISyntaxException occured");
                        return false;
                    } catch (ActivityNotFoundException e){
                        // When no app handles the intent, its named package opens in the store.
                        // With no package the link is simply consumed.
                        if (intent == null || intent.getPackage() == null)return true;
                        EbookMainWebViewActivity.this.activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + intent.getPackage())));
                        return true;
                    }
                }else {
                    try{
                        // Any other scheme is offered to whichever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        EbookMainWebViewActivity.this.startActivity(intent);
                        return true;
                    }catch (ActivityNotFoundException e){
                        // Only this one scheme has a store-page fallback; other unhandled schemes
                        // return false and go back to the WebView.
                        if(checkUrl.startsWith("wjopms://")) {
                            EbookMainWebViewActivity.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.wjopms.ebooklibrary")));
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
    }
}
