/*
 * Stores each refreshed Firebase instance ID token under the "pushToken" preference, which the
 * settings screen passes to PushRegisterTask.
 */
package eco.app.suwonlibrary.common.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import helper.LibUtils;

public class FCMRegistService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		LibUtils.putStringPref(FCMRegistService.this, "pushToken", FirebaseInstanceId.getInstance().getToken());
	}
}
