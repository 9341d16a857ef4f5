package com.google.android.gms.location;

/**
 * Stand-in for Play-services location's LocationRequest (Google Play services, a location service that can't be
 * had here): the builder calls the app makes; no updates are requested.
 */
public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}
}
