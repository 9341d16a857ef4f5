package push;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import app.state.AppState;
import eco.app.suwonlibrary.R;
import helper.LibUtils;

/**
 * Turns push notices on: {@code new PushRegisterTask(activity).execute(token)}, the token being the one
 * FCMRegistService stored as "pushToken". The app names no server service for push registration, so
 * the setting is kept on the device: with a token, pref suwon_push_use becomes "Y"; without one there
 * is nothing to register and it becomes "N". The screen's imageCheck (the settings menu's push box)
 * then shows the stored state, and AppState.pushReady is set back to true so the toggle works again.
 */
public class PushRegisterTask extends AsyncTask<String, Integer, Boolean> {

	private final Activity activity;

	public PushRegisterTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String token = params.length > 0 ? params[0] : null;
		return token != null && token.trim().length() != 0;
	}

	@Override
	protected void onPostExecute(Boolean registered) {
		LibUtils.putStringPref(activity, activity.getResources().getString(R.string.suwon_push_use), registered ? "Y" : "N");

		View check = activity.findViewById(R.id.imageCheck);
		if (check != null) {
			check.setSelected(registered);
		}

		AppState.pushReady = true;
	}
}
