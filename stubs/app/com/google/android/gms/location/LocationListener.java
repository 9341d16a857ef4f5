package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play-services location's LocationListener (Google Play services, a location service that can't be
 * had here).
 */
public interface LocationListener {

	void onLocationChanged(Location location);
}
