/*
 * Shows a notice dialog whose body comes from a web service. onCreate inflates the layout, looks
 * up its views, reads the library code through LibUtils, wires the close button and starts
 * NoticeTask. The task shows the progress layout on the UI thread, then builds and sends the
 * request on a background thread. Back on the UI thread it hides the progress layout and either
 * shows a communication-error alert or renders the returned HTML into the content view.
 */
package eco.app.suwonlibrary;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiResponse;
import app.main.ApiClient;
import helper.LibUtils;

public class PopupActivity extends Activity {
	private String content = null;
	private String libCode = null;
	private TextView contentView = null;
	private LinearLayout progressLayout = null;
	private View.OnClickListener closeListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_dialog);
		this.contentView = (TextView) findViewById(R.id.content);
		this.content = getIntent().getStringExtra("content");
        this.libCode = LibUtils.getLibCode(this);
        this.progressLayout = (LinearLayout) findViewById(R.id.layoutProgress);

        findViewById(R.id.close).setOnClickListener(this.closeListener);

		// The task starts only after every view field is assigned, because onPreExecute and
		// onPostExecute use progressLayout and contentView.
		new NoticeTask().execute();
	}

	private class NoticeTask extends AsyncTask<String,Integer,ApiResponse>{
		@Override
        protected ApiResponse doInBackground(String... params) {
			StringBuffer url = new StringBuffer();
			// The base URL resource is followed by "&"-joined parameters, so it must already carry
			// a query part that these parameters extend.
			url.append(getString(R.string.url_suwon_web));
			url.append("&serviceName=MB_01_05_09_SERVICE");
			url.append("&libCode="+PopupActivity.this.libCode);
			url.append("&deviceType="+getString(R.string.device_type));
			return ApiClient.request(url.toString());
		}

		@Override
        protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PopupActivity.this.progressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			PopupActivity.this.progressLayout.setVisibility(View.GONE);

			// On a null or failed response the alert is shown and the content view keeps its
			// layout text; the dialog stays open until the close button is tapped.
			if(result == null || !result.isSuccess()){
                LibUtils.showAlert(PopupActivity.this,"알림",getResources().getString(R.string.msg_can_not_communication),"확인");
                return;
            }else {
                // The HTML body is rendered only when the second data field is "Y" in any letter
                // case; any other value leaves the text view unchanged.
                if (((String) result.getSecondData()).equalsIgnoreCase("Y")) {
                    PopupActivity.this.contentView.setText(Html.fromHtml((String) result.getData()));
                }
            }
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
