package eco.app.suwonlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

/**
 * The startup notice: shows the notice page whose URL comes in the extra "url", with a "don't show
 * again" box. However it closes (the close button or Back), it finishes with RESULT_OK and the box's
 * state in the boolean extra "check", which MainActivity stores as hideNotice.
 */
public class NoticeActivity extends Activity {

	private CheckBox hideCheck = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		hideCheck = (CheckBox) findViewById(R.id.checkHideNotice);

		WebView webView = (WebView) findViewById(R.id.webNotice);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside the notice instead of a browser.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("check", hideCheck != null && hideCheck.isChecked());
		setResult(RESULT_OK, data);
		super.finish();
	}
}
