package constants;

import java.util.List;

/**
 * The answer to a PermissionRequester permission request.
 */
public interface PermissionListener {

	/** Every requested permission is granted. */
	void onGranted();

	/** At least one permission was refused; the list holds the refused ones. */
	void onDenied(List<String> deniedPermissions);
}
