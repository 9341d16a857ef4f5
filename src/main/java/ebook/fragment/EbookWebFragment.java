/*
 * Shows one web page, taken from the "pageUrl" argument, in a WebView and routes whatever the page
 * asks for. Ordinary web links load in place, e-book links wait for a certified login, other
 * schemes go to outside apps, and downloads go to the system download manager. Lifecycle callbacks
 * attach and detach the chrome client and start and stop cookie syncing. Back presses and the
 * bottom history buttons walk the WebView's history. When the view is destroyed, all WebView
 * cookies are cleared and MainActivity is told which layout to show, depending on whether the back
 * stack is empty.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import app.fragment.BaseFragment;
import app.main.MainActivity;
import app.userdb.LibraryDbHelper;
import androidx.core.content.ContextCompat;
import eco.app.suwonlibrary.R;
import helper.AppLog;
import helper.LibUtils;
import androidx.core.app.ActivityCompat;
import webview.LibChromeClient;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class EbookWebFragment extends BaseFragment {
	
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
	 * Assigned at the end of onCreateView, so the chrome client built earlier in onCreateView
	 * receives null, while those built later in onStart and onResume receive the dialog.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Popup container from the layout, handed to LibChromeClient; the back history button empties
	 * it instead of going back while it has children.
	 */
	private LinearLayout popupLayout = null;
	private final Boolean loadingFlag = false;
	private final String pendingUrl = null;
	
	public EbookWebFragment() {
		super();
	}

	public static EbookWebFragment newInstance(String url) {
		EbookWebFragment ebookWebFragment = new EbookWebFragment();
		// The URL travels in the arguments, which the fragment keeps when it is recreated.
		ebookWebFragment.setArguments(new Bundle());
		ebookWebFragment.getArguments().putString("pageUrl", url);
		
		return(ebookWebFragment);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			webView.setWebChromeClient(null);
		}
		// Pairs with startSync in onStart and onResume, so syncing runs only while the fragment is
		// started.
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Left empty: a library change does not reload this page.
	 */
	@Override
	public void onLibraryChanged(String libCode) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (webView != null) {
			// A new LibChromeClient is built each time, using the current values of progressDialog
			// and popupLayout.
			webView.setWebChromeClient(new LibChromeClient(getActivity(), progressDialog, popupLayout));
		}
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the same bundle as the fragment's own
        // state.
        webView.saveState(outState);
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    if (webView != null) {
            // Same steps as onResume, so the chrome client and cookie sync are restored in either
            // callback.
            webView.setWebChromeClient(new LibChromeClient(getActivity(), progressDialog, popupLayout));
        }
        CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    
	    if (webView != null) {
            // Same steps as onPause, which is harmless if both run.
            webView.setWebChromeClient(null);
        }
        CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back goes through the web history first, then leaves the fragment
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
			        // Disabling first is required: otherwise the activity's onBackPressed would
			        // hand the press straight back to this callback in a loop, instead of reaching
			        // the next handler or finishing.
			        setEnabled(false);
					requireActivity().onBackPressed();
				}
            }
        };
        
        // With the fragment as lifecycle owner, the callback is active only while the fragment is
        // started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(EbookWebFragment.this, callback);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the e-book layout, then adjusts MainActivity: the my-library area is hidden,
		// the default title is shown and the close control is made visible.
		View v = inflater.inflate(R.layout.ebook_web_fragment, container, false);
		
		((MainActivity)getActivity()).hideMyLibLayout();
		((MainActivity)getActivity()).updateTitleBar();
		((MainActivity)getActivity()).showDefaultTitle();

		((MainActivity)getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
		popupLayout = (LinearLayout)v.findViewById(R.id.layoutPopup);
		
		// The buttons and their surrounding layouts share one listener, so a tap on either area
		// acts the same, except that only the back button also closes popups.
		v.findViewById(R.id.bottomHistoryNextBtn) .setOnClickListener(historyClickListener);
		v.findViewById(R.id.bottomHistoryPreBtn).setOnClickListener(historyClickListener);
		
		v.findViewById(R.id.bottomHistoryNextLayout) .setOnClickListener(historyClickListener);
		v.findViewById(R.id.bottomHistoryPreLayout).setOnClickListener(historyClickListener); 
		
		// onStart and onResume call getInstance, which needs this instance; onCreateView runs
		// before both, so the order holds.
		CookieSyncManager.createInstance(getActivity());
		webView = (WebView)v.findViewById(R.id.libWebView);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebViewClient(new EbookWebViewClient());
		webView.setWebChromeClient(new LibChromeClient(getActivity(), progressDialog, popupLayout));
		webView.setVerticalScrollbarOverlay(true);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSavePassword(false);
		// With no cache and the cache cleared on every view creation, each visit fetches the page
		// from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		webSettings.setTextZoom(100);
		WebView.setWebContentsDebuggingEnabled(false);

		webSettings.setSupportMultipleWindows(true);
		// Pages that declare no charset are decoded as EUC-KR.
		webSettings.setDefaultTextEncodingName("euc-kr");
		// Pages loaded from file URLs may not read other files or other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setDomStorageEnabled(true);

		webView.setDownloadListener(new DownloadListener() {
	        @Override
	        public void onDownloadStart(String url, String userAgent,
	                                    String contentDisposition, String mimetype,
	                                    long contentLength) {
	        	try {
		            // The request carries the page's MIME type and user agent, so the server sees
		            // the same client as the WebView.
		            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		            request.setMimeType(mimetype);
		            request.addRequestHeader("User-Agent", userAgent);
		            request.setDescription("Downloadding file");
		            // The "inline: filename=" prefix becomes the fixed name, and quotes and a
		            // standard "attachment; filename=" prefix are removed; no header gives the fixed
		            // name. Example: inline: filename="a/b.pdf" yields "b.pdf" after baseFileName.
		            String file = contentDisposition == null ? "이용안내" : contentDisposition.replace("inline: filename=", "이용안내");
		            file = file.replaceAll("\"", "").replaceFirst("(?i)^(attachment|inline);\\s*filename=", "");
		            String fileName = baseFileName(file);
		            request.setTitle("이용안내");
		            request.allowScanningByMediaScanner();
		            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		            // Saved in the public Downloads folder under the reduced name from
		            // baseFileName.
		            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		            dm.enqueue(request);
		            Toast.makeText(getContext(), "Downloading File : 이용안내", Toast.LENGTH_LONG).show();
	        	} catch (SecurityException se) {
	        		// Reached when queueing throws SecurityException. Both branches show the same
	        		// notice and use request code 110, so the result arrives at the activity's
	        		// permission callback; this method does not retry the download.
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

		// Together with setSupportMultipleWindows, this lets page script open windows, and those
		// requests reach the chrome client.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// getArguments() must be non-null here, so the fragment has to be created through
		// newInstance.
		webView.loadUrl(getArguments().getString("pageUrl"));
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("로딩 중입니다.");
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clears every cookie in the app's WebView cookie store, so the next web view starts
		// without this page's session.
		CookieManager.getInstance().removeAllCookie();
		
		// An empty back stack means this was the last screen: the initial layout and the
		// my-library area return; otherwise the menu layout is kept with that area hidden.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount()==0) {
			((MainActivity)getActivity()).arrangeLayouts("init");
			((MainActivity)getActivity()).showMyLibLayout();
		} else {
			((MainActivity)getActivity()).arrangeLayouts("changeMenu");
			((MainActivity)getActivity()).hideMyLibLayout();
		}
		((MainActivity)getActivity()).updateTitleBar();
	}
	
	// Keeps only the last path segment so the file stays in the download folder
	private static String baseFileName(String name) {
		// Cuts after the last '/' or '\', whichever comes later. Example: "C:\docs\a.pdf" gives
		// "a.pdf", and "x/" gives "", which falls back to the fixed name, as "." and ".." also do.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			return "이용안내";
		}
		return base;
	}

	/**
	 * The next controls go forward and the back controls go back, each only when the WebView
	 * exists and has history in that direction.
	 */
	private final View.OnClickListener historyClickListener = new View.OnClickListener() {
		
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
				// Only the back button does this: an open popup is closed first, and that press
				// does not navigate.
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
	 * Decides for each navigation the page starts whether the WebView loads it; returning true
	 * means the app took the URL and the WebView stays on the current page.
	 */
	private class EbookWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			String lowerCaseUrl = url.toLowerCase(); 
			// The certification flag is read again from the local database for every URL.
			String certifyYn = new LibraryDbHelper(getActivity()).getCertifyYn();
			
			// E-book pages need a certified login first
			if(lowerCaseUrl.startsWith("http://ebook.library.example/") && (certifyYn == null || !certifyYn.equalsIgnoreCase("y"))) {
				LibUtils.showLoginPopup(getActivity());
				
				return true;
			}
			
			if (urlPattern.matcher(url).matches()) {
				// The base WebViewClient returns false, so the WebView loads the matched URL
				// itself.
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				Intent intent = null;
				
				if (lowerCaseUrl.startsWith("intent://")) {
					try {
						// parseUri reads the action, data, package and extras that the intent URI
						// carries.
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						
						// With BROWSABLE added and component and selector cleared, only activities
						// that accept link launches can receive it, not a class named inside the
						// URI.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						view.getContext().startActivity(intent);
					} catch(URISyntaxException e) {
						AppLog.log(e.getMessage());
					} catch(ActivityNotFoundException e) {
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
						// Any other scheme, such as market: or tel:, goes to whichever app handles
						// it; content-portal links and URLs naming the player package take the
						// branch below.
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch(ActivityNotFoundException e) {
						// No app takes the link: the page stays as it is.
					}
				} else {
					try {
						// These links open in a new task as a browsable view intent with no fixed
						// component.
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
			
			// Every path that reaches here has handed off or dropped the URL, so the WebView does
			// not load it.
			return true;
		}
	}
}
