package push;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import app.state.AppState;
import eco.app.suwonlibrary.R;
import helper.LibUtils;

/**
 * Turns push notices off: {@code new PushUnregisterTask(activity).execute("")}. As with
 * PushRegisterTask the setting is kept on the device: pref suwon_push_use becomes "N", the screen's
 * imageCheck is cleared and AppState.pushReady is set back to true.
 */
public class PushUnregisterTask extends AsyncTask<String, Integer, Boolean> {

	private final Activity activity;

	public PushUnregisterTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return true;
	}

	@Override
	protected void onPostExecute(Boolean unregistered) {
		LibUtils.putStringPref(activity, activity.getResources().getString(R.string.suwon_push_use), unregistered ? "N" : "Y");

		View check = activity.findViewById(R.id.imageCheck);
		if (check != null) {
			check.setSelected(!unregistered);
		}

		AppState.pushReady = true;
	}
}
