package constants;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Asks for runtime permissions and tells a PermissionListener the outcome:
 * {@code PermissionRequester.with(activity).setListener(l).setPermissions(...).start()}.
 * Permissions already held are not asked again. The others are requested by a small headless
 * fragment added to the activity, which receives the system's answer in onRequestPermissionsResult,
 * removes itself and calls onGranted or onDenied with the refused permissions.
 */
public class PermissionRequester {

	private static final String FRAGMENT_TAG = "constants.PermissionRequester.request";
	private static final int REQUEST_CODE = 1;

	private final FragmentActivity activity;
	private PermissionListener listener = null;
	private String[] permissions = new String[0];

	private PermissionRequester(FragmentActivity activity) {
		this.activity = activity;
	}

	public static PermissionRequester with(FragmentActivity activity) {
		return new PermissionRequester(activity);
	}

	public PermissionRequester setListener(PermissionListener listener) {
		this.listener = listener;
		return this;
	}

	public PermissionRequester setPermissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public void start() {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}

		if (missing.isEmpty()) {
			if (listener != null) {
				listener.onGranted();
			}
			return;
		}

		RequestFragment fragment = new RequestFragment();
		fragment.listener = listener;
		fragment.permissions = missing.toArray(new String[0]);
		activity.getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
	}

	/**
	 * The headless fragment that makes the request, so the answer comes back to it.
	 */
	public static class RequestFragment extends Fragment {

		private PermissionListener listener = null;
		private String[] permissions = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (permissions == null) {
				// Recreated by the system without a request to make.
				removeSelf();
				return;
			}
			requestPermissions(permissions, REQUEST_CODE);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] asked, int[] grantResults) {
			if (requestCode != REQUEST_CODE) {
				return;
			}
			ArrayList<String> denied = new ArrayList<String>();
			if (grantResults.length == 0) {
				// An interrupted request comes back empty: nothing was granted.
				for (String permission : permissions) {
					denied.add(permission);
				}
			}
			for (int i = 0; i < asked.length && i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					denied.add(asked[i]);
				}
			}
			removeSelf();

			if (listener == null) {
				return;
			}
			if (denied.isEmpty()) {
				listener.onGranted();
			} else {
				listener.onDenied(denied);
			}
		}

		private void removeSelf() {
			if (getFragmentManager() != null) {
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			}
		}
	}
}
