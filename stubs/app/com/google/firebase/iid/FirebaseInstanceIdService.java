/*
 * Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceIdService), which is not
 * served here: a plain Service whose onTokenRefresh() a subclass overrides. Started (as Firebase starts
 * it with the INSTANCE_ID_EVENT action), it calls onTokenRefresh() once and stops.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	/** Called when the push token is new or has changed. */
	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
