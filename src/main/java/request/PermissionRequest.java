package request;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the system for permissions; the answer comes to the activity's onRequestPermissionsResult.
 */
public class PermissionRequest {

	public static boolean shouldShowRationale(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	public static void request(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
