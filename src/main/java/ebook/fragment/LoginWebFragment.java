/*
 * Opens a login page in a WebView, either by loading it plainly or, when a password is given, by
 * posting an encoded form with the user id, password and site code. The four values arrive as
 * fragment arguments and are copied into fields in onCreate, before onCreateView uses them. Web
 * schemes load in place, e-book links need a certified login, other schemes go to outside apps,
 * and downloads go to the system download manager. Lifecycle callbacks manage the chrome client
 * and cookie sync, and back and forward controls walk the history. When the view is destroyed,
 * MainActivity is told which layout to restore, based on the back stack.
 */
package ebook.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.fragment.BaseFragment;
import app.main.MainActivity;
import app.userdb.LibraryDbHelper;
import androidx.core.content.ContextCompat;
import eco.app.suwonlibrary.R;
import helper.AppLog;
import helper.LibUtils;
import androidx.core.app.ActivityCompat;
import webview.LibChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class LoginWebFragment extends BaseFragment {
	
	/**
	 * Each instance reads these from its arguments in onCreate.
	 */
	private String loginUrl;
	private String userId;
	/**
	 * An empty or null password makes onCreateView load the page without posting.
	 */
	private String password;
	/**
	 * Sent unencoded as the "url" form field; "sk" applies until onCreate reads the given one.
	 */
	private String siteCode = "sk";
	
	private final Pattern urlPattern = Pattern.compile(
	        "(?i)" +                    // Switch on case insensitive matching
	        "(" +                       // Begin group (capture)
	        "(?:" +                     // Begin hierarchical scheme group
	        "http|https|file" +         // Hierarchical schemes
	        ")" +                       // End hierarchical scheme group
	        ":\\/\\/" +                 // Scheme separator
	        "|" +                       //   or
	        "(?:" +                     // Begin non-hierarchical scheme group
	        "inline|data|about|javascript" + // Non-hierarchical schemes
	        ")" +                       // End non-hierarchical scheme group
	        ":" +                       // Scheme separator
	        ")" +                       // End group (capture)
	        "(.*)"                      // Anything afterward is assumed specific scheme part
	    );
	
	/**
	 * Assigned in onCreateView and null until then.
	 */
	private WebView webView = null;
	/**
	 * The chrome client built in onCreateView gets null here, because the dialog is created only
	 * at the end of that method; clients built later in onResume get the dialog.
	 */
	private ProgressDialog progressDialog = null;
	private LinearLayout popupLayout = null;
	private Boolean loadingFlag = false;
	private String pendingUrl = null;
	
	public LoginWebFragment() {
		super();
	}

	/**
	 * The values go into the fragment's arguments, which it keeps when it is recreated.
	 */
	public static LoginWebFragment newInstance(String url, String userId, String password, String siteCode) {
		LoginWebFragment loginFragment = new LoginWebFragment();
		loginFragment.setArguments(new Bundle());
		loginFragment.getArguments().putString("loginUrl", url);
		loginFragment.getArguments().putString("userId", userId);
		loginFragment.getArguments().putString("password", password);
		loginFragment.getArguments().putString("siteCode", siteCode);
		
		return(loginFragment);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Without a chrome client while paused, the WebView uses its default callbacks; onResume
		// attaches a new LibChromeClient.
		if (webView != null) {
			webView.setWebChromeClient(null);
		}
		// Pairs with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Empty: a library change leaves the login page as it is.
	 */
	@Override
	public void onLibraryChanged(String libCode) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.setWebChromeClient(new LibChromeClient(getActivity(), progressDialog, popupLayout));
		}
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the fragment's saved state bundle.
        webView.saveState(outState);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, so instances come from newInstance; a missing key
		// yields null and replaces the field's previous value.
		loginUrl = getArguments().getString("loginUrl");
		userId = getArguments().getString("userId");
		password = getArguments().getString("password");
		siteCode = getArguments().getString("siteCode");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the shared web layout, then hides the my-library area, shows the default title
		// and makes MainActivity's close control visible.
		View v = inflater.inflate(R.layout.ebook_web_fragment, container, false);
		
		((MainActivity)getActivity()).hideMyLibLayout();
		((MainActivity)getActivity()).updateTitleBar();
		((MainActivity)getActivity()).showDefaultTitle();

		((MainActivity)getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
		popupLayout = (LinearLayout)v.findViewById(R.id.layoutPopup);
		
		// The button and layout of each direction share one listener, so either area handles the
		// tap.
		v.findViewById(R.id.bottomHistoryNextBtn) .setOnClickListener(historyClickListener);
		v.findViewById(R.id.bottomHistoryPreBtn).setOnClickListener(historyClickListener);
		
		v.findViewById(R.id.bottomHistoryNextLayout) .setOnClickListener(historyClickListener);
		v.findViewById(R.id.bottomHistoryPreLayout).setOnClickListener(historyClickListener); 
		
		// This must run before any getInstance call in onPause or onResume.
		CookieSyncManager.createInstance(getActivity());
		webView = (WebView)v.findViewById(R.id.libWebView);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebViewClient(new LoginWebViewClient());
		webView.setWebChromeClient(new LibChromeClient(getActivity(), progressDialog, popupLayout));
		webView.setVerticalScrollbarOverlay(true);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// Keeps the WebView from offering to store passwords typed into the page.
		webSettings.setSavePassword(false);
		webSettings.setSupportMultipleWindows(true);
		// Pages without a declared charset are read as EUC-KR, and pages loaded from file URLs are
		// kept from reading other files or origins.
		webSettings.setDefaultTextEncodingName("euc-kr");
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setDomStorageEnabled(true);

		webView.setDownloadListener(new DownloadListener() {
	        @Override
	        public void onDownloadStart(String url, String userAgent,
	                                    String contentDisposition, String mimetype,
	                                    long contentLength) {
	        	try {
		            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		            // The queued request repeats the page's MIME type and user agent.
		            request.setMimeType(mimetype);
		            request.addRequestHeader("User-Agent", userAgent);
		            request.setDescription("Downloadding file");
		            // An "inline: filename=" prefix is replaced by the fixed name, then quotes and a
		            // standard "attachment; filename=" prefix are removed; no header gives the fixed
		            // name. Example: inline: filename="a/b.pdf" becomes the fixed name plus
		            // a/b.pdf, and baseFileName returns "b.pdf".
		            String file = contentDisposition == null ? "이용안내" : contentDisposition.replace("inline: filename=", "이용안내");
		            file = file.replaceAll("\"", "").replaceFirst("(?i)^(attachment|inline);\\s*filename=", "");
		            String fileName = baseFileName(file);
		            request.setTitle("이용안내");
		            request.allowScanningByMediaScanner();
		            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		            // The file lands in the public Downloads folder, and a notification stays
		            // after completion.
		            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		            dm.enqueue(request);
		            Toast.makeText(getContext(), "Downloading File : 이용안내", Toast.LENGTH_LONG).show();
	        	} catch (SecurityException se) {
	        		// Reached when queueing throws SecurityException. Both branches request write
	        		// permission with code 110 after the same notice, and this method does not
	        		// requeue the download.
	        		int accessWE = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        		if(accessWE!= PackageManager.PERMISSION_GRANTED) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
							Toast.makeText(getContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
							String[] strPermission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
							ActivityCompat.requestPermissions(getActivity(), strPermission, 110);
						} else {
							Toast.makeText(getContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
							String[] strPermission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
							ActivityCompat.requestPermissions(getActivity(), strPermission, 110);	
						}
					}
	        	}
	        }
	    });

		// TextUtils.isEmpty is true for both null and "", so either case loads the page by GET
		// with no credentials; any other password posts the form.
		if (TextUtils.isEmpty(this.password)) {
			webView.loadUrl(loginUrl);
		} else {
			postLogin(this.userId, this.password);
		}
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("로딩 중입니다.");
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// With nothing left on the back stack, the initial layout and the my-library area come
		// back; otherwise the menu layout stays and the area is hidden.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount()==0) {
			((MainActivity)getActivity()).arrangeLayouts("init");
			((MainActivity)getActivity()).showMyLibLayout();
		} else {
			((MainActivity)getActivity()).arrangeLayouts("changeMenu");
			((MainActivity)getActivity()).hideMyLibLayout();
		}
		((MainActivity)getActivity()).updateTitleBar();
	}

	private void postLogin(String userId, String password) {
		
		// Example: id "a b", password "p&1" and site code "sk" give
		// id=a+b&passwd=p%261&url=sk&ret_url=&apl_code=app, with ret_url sent empty and apl_code
		// fixed.
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + encodeParam(userId));
		sb.append("&passwd=" + encodeParam(password));
		sb.append("&url=" + siteCode);
		sb.append("&ret_url=");
		sb.append("&apl_code=app");
		
		byte[] postBytes = EncodingUtils.getBytes(sb.toString(), "BASE64");
		
		// postUrl loads loginUrl with a POST whose body is these bytes, so the first page shown is
		// the server's answer to the login.
		webView.postUrl(loginUrl, postBytes);
	}

	// Form values must be URL-encoded so that '&', '=' or '%' in them stay part of the value
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns null into the text "null" before encoding. UTF-8 is a charset
			// every Java platform must support, so the raw fallback is not expected to run.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	// Keeps only the last path segment so the file stays in the download folder
	private static String baseFileName(String name) {
		// Keeps what follows the later of the last '/' and '\'. Example: "a\b.txt" gives "b.txt",
		// and "x/y/" gives "", which becomes the fixed name.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			return "이용안내";
		}
		return base;
	}
	
	/**
	 * Forward controls call goForward and back controls call goBack, each only if the WebView
	 * exists and has history that way.
	 */
	private View.OnClickListener historyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.bottomHistoryNextLayout:
			case R.id.bottomHistoryNextBtn:
				if(null == webView)
					return;
				if(!webView.canGoForward())
					return;
				webView.goForward();
				break;
			case R.id.bottomHistoryPreLayout:
				if(null == webView)
					return;
				if(!webView.canGoBack())
					return;
				webView.goBack();
				break;
			case R.id.bottomHistoryPreBtn:
				// The back button closes an open popup first and does not navigate on that press.
				if(null != popupLayout && popupLayout.getChildCount() != 0){
					popupLayout.removeAllViews();
					return;
				}
				if(null == webView)
					return;
				if(!webView.canGoBack())
					return;
				webView.goBack();
				break;
			}
		}
	};
	
	/**
	 * Returning true keeps the WebView on the current page because the app has taken the URL;
	 * returning false lets the WebView load it.
	 */
	private class LoginWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			String lowerCaseUrl = url.toLowerCase(); 
			// The certification flag is read fresh from the local database on every navigation.
			String certifyYn = new LibraryDbHelper(getActivity()).getCertifyYn();
			
			// E-book pages need a certified login first
			if(lowerCaseUrl.startsWith("https://ebook.library.example/") && (certifyYn == null || !certifyYn.equalsIgnoreCase("y"))) {
				LibUtils.showLoginPopup(getActivity());
				
				return true;
			}
			
			if (urlPattern.matcher(url).matches()) {
				// The base WebViewClient returns false, so matched web schemes load inside the
				// WebView.
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				Intent intent = null;
				
				if (lowerCaseUrl.startsWith("intent://")) {
					try {
						// The intent's action, data, package and extras all come from the URI.
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						
						// The intent is limited to link-launchable activities, with any component
						// or selector from the URI cleared.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						view.getContext().startActivity(intent);
					} catch(URISyntaxException e) {
						AppLog.log(e.getMessage());
					} catch(ActivityNotFoundException e) {
						// Without a package in the URI there is no store page to open, and the
						// link is dropped.
						if(null != intent) {
							if(null != intent.getPackage() ) {
								try {
									getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
								} catch(ActivityNotFoundException noStore) {
									// No store either: the link is dropped.
								}
							}
						}
					}
				} else if (!lowerCaseUrl.startsWith("contentsportal://") && !lowerCaseUrl.contains("com.conpo.cpdrmplayer")) {
					try {
						// Other schemes are handed to whatever app claims them; content-portal and
						// player links go to the branch below instead.
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch(ActivityNotFoundException e) {
						// No app takes the link: the page stays as it is.
					}
				} else {
					try {
						// Content links are started in a new task as a browsable view intent with
						// no fixed target.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						view.getContext().startActivity(intent);
					} catch(ActivityNotFoundException e) {
						// A content link names no package: the player's store page opens.
						if(null != intent) {
							try {
								getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.conpo.CPDRMPlayer")));
							} catch(ActivityNotFoundException noStore) {
								// No store either: the link is dropped.
							}
						}
					}
				}
			}
			
			// No path that ends here lets the WebView load the URL.
			return true;
		}
	}
}
