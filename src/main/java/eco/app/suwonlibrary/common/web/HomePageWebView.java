package eco.app.suwonlibrary.common.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eco.app.suwonlibrary.R;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

import helper.AppLog;
import helper.LibUtils;

import webview.LibChromeClient;

public class HomePageWebView extends Activity {
   private final Pattern externalUrlPattern = Pattern.compile(
         "(?i)" +
               "(" +
               "(?:" +
               "http|https|file" +
               ")://" +
               "|(?:" +
               "inline|data|about|javascript" +
               "):" +
               ")" +
               "(.*)" );

   private boolean hideComponent = false;
   private Activity activity = this;
   private WebView webView = null;
   private ProgressDialog progressDialog = null;
   private LinearLayout popupLayout = null;
   /**
    * Id of the most recently queued PDF download; -1 means none has been queued yet, which the
    * receiver checks before opening a file.
    */
   private long downloadId = -1;
   private DownloadManager       downloadManager = null;
   private IntentFilter downloadFilter   = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
   
   /**
    * Pins fontScale to 1.0 and scaledDensity to density on the passed context's resources in
    * place, so sp text does not follow the user's system size.
    */
   private Context resetFontScale(Context context)
   {
      Configuration configuration = context.getResources().getConfiguration();
      configuration.fontScale = (float)1.0;
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      metrics.scaledDensity = configuration.fontScale * metrics.density;
      context.getResources().updateConfiguration(configuration, metrics);
      
      return context;
   }

   @Override
   protected void attachBaseContext(Context newBase) {
      super.attachBaseContext(resetFontScale(newBase));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // 레이아웃 지정
      setContentView(R.layout.webview_homepage);

      // 전달받은 정보 처리
      String webViewUrl = null;
      String title = null;
      if (getIntent().hasExtra("webViewUrl")) {
         webViewUrl = getIntent().getStringExtra("webViewUrl");
      }
      // Defaults to false, so the bottom button bar is shown unless the caller asks to hide it.
      hideComponent = getIntent().getBooleanExtra("hideComponent", false);
      if (getIntent().hasExtra("title")) {
         title = getIntent().getStringExtra("title");
      }
      else {
         // Without a "title" extra the library name is used; an extra that is present but blank
         // selects the plain background and an empty title below.
         title = getResources().getString(R.string.lib_name);
      }

      // 타이틀 표시
      if (title == null || title.trim().length() == 0) {
         findViewById(R.id.layoutTitle).setBackgroundResource(R.drawable.bg_top);
         ((TextView)findViewById(R.id.textMenuTitle)).setText("");
      }
      else {
         findViewById(R.id.layoutTitle).setBackgroundResource(R.drawable.bg_top_none);
         ((TextView)findViewById(R.id.textMenuTitle)).setText(title);
      }

      // 로고 표시 안함.
      findViewById(R.id.layoutLogo).setVisibility(View.GONE);

      // 유효성 검사
      if (webViewUrl == null) {
         Toast.makeText(activity, "관리자에게 문의하세요.", Toast.LENGTH_SHORT).show();
         finish();
         return;
      }

      // 팝업용 레이아웃
      popupLayout = (LinearLayout)findViewById(R.id.layoutPopup);

      // 자주가는도서관 버튼 안보임
      findViewById(R.id.btnMyLibrary).setVisibility(View.GONE);

      // 하단 메뉴 버튼 이벤트 등록
      findViewById(R.id.bottomHistoryNextBtn).setOnClickListener(historyClickListener);
      findViewById(R.id.bottomHistoryPreBtn).setOnClickListener(historyClickListener);
      findViewById(R.id.bottomHistoryNextLayout).setOnClickListener(historyClickListener);
      findViewById(R.id.bottomHistoryPreLayout).setOnClickListener(historyClickListener);

      // 닫기 버튼
      findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
      findViewById(R.id.layoutClose).setOnClickListener(historyClickListener);

      // 하단 영역 처리
      if (hideComponent == true) {
         findViewById(R.id.bottomBtnLayout).setVisibility(View.GONE);
      }

      // 다운로드 매니저 초기화
      downloadManager   = (DownloadManager)HomePageWebView.this.getBaseContext()
         .getSystemService(Context.DOWNLOAD_SERVICE);

      // Download Receiver 는 onResume 에서 등록 (여기서도 등록하면 완료 알림을 두 번 받는다)

      // 웹뷰 설정
      CookieSyncManager.createInstance(this);      
      webView = (WebView) findViewById(R.id.libWebView);
      
      // 이미지를 Device에 맞추기 위해 설정한다.  
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setLoadWithOverviewMode(true);
      
      webView.setWebViewClient(new HomePageWebViewClient() );
      webView.setWebChromeClient(new LibChromeClient(activity, progressDialog, popupLayout));      
      webView.setVerticalScrollbarOverlay(true);
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setSupportZoom(true);
      settings.setBuiltInZoomControls(true);
      settings.setSavePassword(false);
      settings.setSaveFormData(false);
      settings.setGeolocationEnabled(true);
      settings.setSupportMultipleWindows(true);
      // The cache is wiped on every creation, so each visit fetches pages fresh; passwords and
      // form data are not saved either.
      webView.clearCache(true);		// 캐시 삭제

      webView.getSettings().setDomStorageEnabled(true);
      // Pages without a declared charset are decoded as EUC-KR.
      webView.getSettings().setDefaultTextEncodingName("euc-kr");
      webView.loadUrl(webViewUrl);

      // 프로그레스 다이얼로그를 준비한다.
      progressDialog = new ProgressDialog(activity);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("로딩 중입니다.");
      
      // Text zoom is fixed at 100 percent, matching the pinned font scale, so page text does not
      // grow with the system font size.
      webView.getSettings().setTextZoom(100);      
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      try {
         // onPause has normally unregistered the receiver already, so this call can throw
         // IllegalArgumentException, which is caught and logged. The field is nulled afterwards;
         // onResume skips registration when it is null.
         if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
         }
      }
      catch (IllegalArgumentException e) {
         AppLog.log("not registered");
      }

      downloadReceiver = null;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back stops the page load and closes the loading dialog before the default handling runs;
      // if dismissing throws, false is returned and the default handling is skipped.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (webView != null) {
            webView.stopLoading();
         }

         if (progressDialog != null && progressDialog.isShowing()) {
            try {
               progressDialog.dismiss();
               progressDialog = null;
            }
            catch(WindowManager.BadTokenException | IllegalArgumentException e) {
               System.out.println("예외 발생");
               return false;
            }
         }
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onPause() {
      super.onPause();

      // The chrome client is dropped while paused and rebuilt in onResume.
      if (webView != null)
         webView.setWebChromeClient(null);

      CookieSyncManager.getInstance().stopSync();

      try {
         if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
         }
      }
      catch (IllegalArgumentException e) {
         AppLog.log("not registered");
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      if (webView != null) {
         // Rebuilt on every resume with the current progressDialog and popupLayout, since onPause
         // clears the chrome client.
         webView.setWebChromeClient(new LibChromeClient(activity, progressDialog, popupLayout));
      }

      CookieSyncManager.getInstance().startSync();

      // Registered on each resume to pair with the unregister in onPause. From Android 13
      // (TIRAMISU) an export flag is required, and RECEIVER_EXPORTED lets the system
      // DownloadManager broadcast reach the receiver.
      if (downloadReceiver != null)
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, downloadFilter, RECEIVER_EXPORTED);
         }
         else {
            registerReceiver(downloadReceiver, downloadFilter);
         }
   }

   /**
    * 하단 버튼 클릭 이벤트 리스너
    */
   private View.OnClickListener historyClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         switch (v.getId()) {
         case R.id.bottomHistoryNextBtn:
         case R.id.bottomHistoryNextLayout:
            if (webView != null && webView.canGoForward()) {
               webView.goForward();
            }
            break;
         case R.id.bottomHistoryPreBtn:
            // The back button first closes any popup views held in popupLayout and navigates
            // history only when it is empty; the back layout skips this check and always goes
            // back.
            if (popupLayout.getChildCount() != 0) {
               popupLayout.removeAllViews();
            }
            else if (webView != null && webView.canGoBack()) {
               webView.goBack();
            }
            break;
         case R.id.bottomHistoryPreLayout:
            if (webView != null && webView.canGoBack()) {
               webView.goBack();
            }
            break;
         // Closing stops the current load and finishes the activity without walking the history.
         case R.id.layoutClose:
            if (webView != null) {
               webView.stopLoading();
            }
            finish();
            break;
         }
      }
   };

   /**
    * HomePageWebView Webview Client
    *
    */
   private class HomePageWebViewClient extends WebViewClient {

      @Override
      public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError sslError) {
         StringBuffer message = new StringBuffer();

         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               handler.cancel();
            }
         }).setNegativeButton("취소",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               handler.cancel();
            }
         });

         switch(sslError.getPrimaryError()) {
         case android.net.http.SslError.SSL_UNTRUSTED: 
         case android.net.http.SslError.SSL_EXPIRED:
         case android.net.http.SslError.SSL_IDMISMATCH:
         case android.net.http.SslError.SSL_NOTYETVALID:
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
      public boolean shouldOverrideUrlLoading(final WebView view, String url) {
         AppLog.log(url);

         if (!externalUrlPattern.matcher(url).matches()) {
            // 인텐트 처리
            if (url.toLowerCase().startsWith("intent://")) {
               Intent intent = null;
               try
               {
                  intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                  intent.addCategory(Intent.CATEGORY_BROWSABLE);

                  // Clearing the component and selector and adding the BROWSABLE category makes
                  // the parsed intent resolve only to apps that accept browser links, instead of
                  // to any explicit component named in the URL.
                  intent.setComponent(null);
                  intent.setSelector(null);
                  view.getContext().startActivity(intent);
                  return true;
               }
               catch(URISyntaxException ex)
               {
               }
               catch(ActivityNotFoundException e)
               {
                  // When no app handles the intent but it names a package, the store page for that
                  // package is opened instead; the URL counts as handled either way.
                  if(intent != null && intent.getPackage() != null) {
                     startActivity(new Intent(Intent.ACTION_VIEW,
                           Uri.parse("market://details?id="+intent.getPackage()))
                           );
                  }
                  return true;
               }
            }
            else {
               Uri uri = Uri.parse(url);
               Intent intent = new Intent(Intent.ACTION_VIEW,uri);
               try {
                  startActivity(intent); 
               }
               catch(ActivityNotFoundException e)
               {
                  // 처리할 앱이 없으면 현재 페이지 유지
               }
               return true;
            }

            System.out.println("예외 발생");
            return false;
         }
         
         // A .pdf URL is queued with DownloadManager, and its id is kept for the completion
         // receiver. It still falls through to the default WebViewClient handling, which returns
         // false, so the WebView loads the URL as well.
         if ( url.toLowerCase().endsWith(".pdf") ) {
        	 downloadId = LibUtils.enqueueDownload(downloadManager, url, HomePageWebView.this.activity.getBaseContext());
         }

         return super.shouldOverrideUrlLoading(view, url);
      }
   } 


   /**
    * 다운로드 완료 시 브로드 캐스트 수신
    */
   private BroadcastReceiver downloadReceiver  = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Runs on the download-complete broadcast while the activity is resumed. With downloadId
         // still -1 only the toast appears; otherwise the file of the last queued PDF is resolved
         // and opened through LibUtils.
         Toast.makeText(context, "다운로드 완료.", Toast.LENGTH_LONG).show();
         AppLog.log(String.valueOf(downloadId));

         if (downloadManager != null && downloadId != -1) {
            Uri file = downloadManager.getUriForDownloadedFile(downloadId);

            LibUtils.openDownloadedFile(downloadId, file, activity);
         }
      }
   };
}
