package app.security;

import android.os.Build;

import java.io.File;

/**
 * Device security checks made at startup.
 */
public class RootCheck {

	/** Where a su binary or a root manager sits on a rooted Android device. */
	private static final String[] ROOT_PATHS = {
		"/system/bin/su",
		"/system/xbin/su",
		"/system/sbin/su",
		"/system/bin/.ext/su",
		"/system/usr/we-need-root/su",
		"/su/bin/su",
		"/data/local/su",
		"/data/local/bin/su",
		"/data/local/xbin/su",
		"/system/app/Superuser.apk",
	};

	/**
	 * True when the system is built with test keys or a su binary is present.
	 */
	public static boolean isRootedDevice() {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : ROOT_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
