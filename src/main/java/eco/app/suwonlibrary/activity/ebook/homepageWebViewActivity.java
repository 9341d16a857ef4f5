package eco.app.suwonlibrary.activity.ebook;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

import app.main.MainActivity;
import androidx.core.content.ContextCompat;
import eco.app.suwonlibrary.R;
import helper.AppLog;
import helper.LibUtils;
import androidx.core.app.ActivityCompat;
import app.userdb.LibraryDbHelper;
import webview.LibChromeClient;

public class homepageWebViewActivity extends MainActivity {
    /**
     * Case-insensitive test for http, https and file URLs and for inline, data, about and
     * javascript URIs. Only these load inside the WebView once the login check passes.
     */
    private final Pattern urlPattern = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
    private Activity activity = this;
    private WebView webView = null;
    private ProgressDialog progressDialog = null;
    private LinearLayout popupLayout = null;
    private Boolean loaded = false;
    private String webViewUrl = null;
    private String lastUrl = null;

    @Override
    protected void attachBaseContext(Context context) {
        // attachBaseContext runs before onCreate, so every resource lookup in this activity
        // already sees the reset scale.
        super.attachBaseContext(resetFontScale(context));
    }

    private Context resetFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = (float) 1.0; //0.85 small size, 1 normal size, 1,15 big etc

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Tying scaledDensity to density makes 1sp equal 1dp at scale 1.0. For example, density
        // 3.0 gives scaledDensity 3.0 whatever the system font setting is. updateConfiguration
        // changes the Resources of the passed context in place.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);

        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate runs, as in the ebook activity.
        setContentView(R.layout.ebook_main_web);
        super.onCreate(savedInstanceState);

        if(getIntent().hasExtra("webViewUrl")) this.webViewUrl = getIntent().getStringExtra("webViewUrl");

        this.popupLayout = (LinearLayout)findViewById(R.id.layoutPopup);

        findViewById(R.id.btnMyLibrary).setVisibility(View.INVISIBLE);

        findViewById(R.id.bottomHistoryNextBtn).setOnClickListener(historyClickListener);
        findViewById(R.id.bottomHistoryPreBtn).setOnClickListener(historyClickListener);
        findViewById(R.id.bottomHistoryNextLayout).setOnClickListener(historyClickListener);
        findViewById(R.id.bottomHistoryPreLayout).setOnClickListener(historyClickListener);

        CookieSyncManager.createInstance(this);

        this.webView = (WebView)findViewById(R.id.libWebView);

        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.setWebViewClient(new HomepageWebViewClient());
        this.webView.setWebChromeClient(new LibChromeClient(this.activity,this.progressDialog,this.popupLayout));
        this.webView.setVerticalScrollbarOverlay(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSavePassword(false);

        this.webView.getSettings().setDefaultTextEncodingName("euc-kr");

        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setDomStorageEnabled(true);


        // 100% text zoom stops page text from following the system font size.
        this.webView.getSettings().setTextZoom(100);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    // The download is requested with the page's user agent, so the server sees the
                    // same client that showed the link.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloadding file");
                    // A null disposition falls back to a fixed name. Otherwise quotes and a
                    // leading "attachment;" or "inline;" plus "filename=" are stripped. For
                    // example, attachment; filename="guide.pdf" becomes attachment;
                    // filename=guide.pdf and then guide.pdf. The notification title stays fixed
                    // whatever the name is.
                    String filename = contentDisposition == null ? "이용안내" : contentDisposition.replace("inline: filename=", "이용안내");
                    filename = filename.replaceAll("\"", "").replaceFirst("(?i)^(attachment|inline);\\s*filename=", "");
                    request.setTitle("이용안내");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File : 이용안내", Toast.LENGTH_LONG).show();
                }catch (SecurityException e){
                    // If the permission is already granted, the exception ends the attempt without
                    // a message.
                    if (ContextCompat.checkSelfPermission(homepageWebViewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Both branches show the same toast and make the same request, so the
                        // rationale check does not change what the user sees.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(homepageWebViewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(homepageWebViewActivity.this.getBaseContext(),"첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(homepageWebViewActivity.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 110);
                        } else {
                            Toast.makeText(homepageWebViewActivity.this.getBaseContext(),"첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(homepageWebViewActivity.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 110);
                        }
                    }
                }
            }
        });

        // The page loads only after the download listener is set, so a download started by the
        // first page is still caught.
        this.webView.loadUrl(this.webViewUrl);

        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage("로딩 중입니다.");
    }

    private class HomepageWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String checkUrl = url.toLowerCase();
            // The certification flag is read fresh from the local database on each navigation, so
            // a login made during the session takes effect on the next link.
            LibraryDbHelper dbHelper = new LibraryDbHelper(homepageWebViewActivity.this.getApplicationContext());
            String certifyYn = dbHelper.getCertifyYn();
            // The host prefix is compared against the lower-cased URL but only with the http
            // scheme. A flag of "Y" or "y" lets the link through, while a null flag or any other
            // value shows the login popup and consumes the link.
            if(checkUrl.startsWith("http://ebook.suwonlib.go.kr/") && (certifyYn == null || !certifyYn.equalsIgnoreCase("y"))){
                LibUtils.showLoginPopup(homepageWebViewActivity.this);
                return true;
            }else{
                if (urlPattern.matcher(url).matches()) {
                    return super.shouldOverrideUrlLoading(view,url);
                }else{
                    if(checkUrl.startsWith("intent://")){
                        Intent intent = null;
                        try {
                            // Adding BROWSABLE and clearing the component and selector limit the
                            // parsed intent to activities that accept browsable links.
                            intent =  Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            homepageWebViewActivity.this.activity.startActivity(intent);
                            return true;
                        } catch (URISyntaxException e){
                            AppLog.log(e.getMessage());
                            return true;
                        } catch (ActivityNotFoundException e){
                            // The store page opens only when the intent names a package; otherwise
                            // the link is dropped.
                            if (intent == null || intent.getPackage() == null)return true;
                            homepageWebViewActivity.this.activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + intent.getPackage())));
                            return true;
                        }
                    }else if(checkUrl.startsWith("contentsportal://") || url.contains("com.conpo.CPDRMPlayer")){
                        Intent intent = null;
                        try{
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            homepageWebViewActivity.this.activity.startActivity(intent);
                            return true;
                        }catch (ActivityNotFoundException e) {
                            if (intent == null)
                                return true;
                            // a content link names no package: the player's store page
                            homepageWebViewActivity.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.conpo.CPDRMPlayer")));
                            return true;
                        }
                    }else{
                        // Every remaining scheme is offered to an external viewer and always
                        // returns true, so the WebView never loads it, even when no app takes it.
                        Uri linkUri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
                        try {
                            homepageWebViewActivity.this.activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // no app takes the link: the page stays
                        }
                        return true;
                    }
                }
            }
        }
    }

    /**
     * The forward controls go forward when history allows. The back button clears open popup views
     * before navigating, while the back area always steps back in history.
     */
    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bottomHistoryNextBtn:
                case R.id.bottomHistoryNextLayout:
                    if(homepageWebViewActivity.this.webView!=null && homepageWebViewActivity.this.webView.canGoForward())homepageWebViewActivity.this.webView.goForward();
                    break;

                case R.id.bottomHistoryPreBtn:
                    // While the popup layout has children, a back press only empties it; the next
                    // press goes back in history.
                    if(homepageWebViewActivity.this.popupLayout!=null && homepageWebViewActivity.this.popupLayout.getChildCount()!=0){
                        homepageWebViewActivity.this.popupLayout.removeAllViews();
                    }else{
                        if(homepageWebViewActivity.this.webView!=null && homepageWebViewActivity.this.webView.canGoBack())homepageWebViewActivity.this.webView.goBack();
                    }
                    break;
                case R.id.bottomHistoryPreLayout:
                    if(homepageWebViewActivity.this.webView!=null && homepageWebViewActivity.this.webView.canGoBack())homepageWebViewActivity.this.webView.goBack();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps back through WebView history and falls through to default
        // handling only at the first page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && homepageWebViewActivity.this.webView != null && homepageWebViewActivity.this.webView.canGoBack()) {
            homepageWebViewActivity.this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(homepageWebViewActivity.this.webView != null){
            // The chrome client is removed while paused and a new one is made in onResume with the
            // dialog that exists by then.
            homepageWebViewActivity.this.webView.setWebChromeClient(null);
        }
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(homepageWebViewActivity.this.webView != null){
            homepageWebViewActivity.this.webView.setWebChromeClient(new LibChromeClient(this.activity,this.progressDialog,popupLayout));
        }
        CookieSyncManager.getInstance().startSync();
    }
}
