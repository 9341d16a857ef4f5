package push;

import android.app.Activity;

/**
 * Turns push notices off: {@code new PushUnregisterTask(activity).execute("")}. As with
 * PushRegisterTask the setting is kept on the device: pref suwon_push_use becomes "N", the screen's
 * imageCheck is cleared and AppState.pushReady is set back to true.
 */
public class PushUnregisterTask extends PushRegisterTask {

	public PushUnregisterTask(Activity activity) {
		super(activity);
	}

	/** Nothing stays registered. */
	@Override
	protected Boolean doInBackground(String... params) {
		return false;
	}
}
