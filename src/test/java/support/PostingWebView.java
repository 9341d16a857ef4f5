package support;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A WebView shadow that also keeps what postUrl was given, its bytes and their UTF-8 text (Robolectric's keeps only loadUrl): use with @Config(shadows = PostingWebView.class). */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
	public String postedUrl;
	public String postedBody;
	public byte[] postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = postData;
		postedBody = new String(postData, StandardCharsets.UTF_8);
	}
}
