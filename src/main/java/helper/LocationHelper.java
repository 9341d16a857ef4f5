package helper;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Reports the device's location to a callback: the last known fix at once, then each new fix from the
 * GPS and network providers until stopped. It may be started from any thread.
 */
public class LocationHelper {

	public interface LocationCallback {
		void onLocationResult(Location location);
	}

	private LocationManager manager;
	private LocationListener listener;

	public LocationHelper(Activity activity) {
	}

	public void startLocationUpdates(Context context, final LocationCallback callback) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (!manager.isProviderEnabled(provider)) {
					continue;
				}
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					callback.onLocationResult(last);
				}
				manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// without the location permission no fix is reported
		}
	}

	public void stopLocationUpdates() {
		if (manager != null) {
			manager.removeUpdates(listener);
		}
	}
}
