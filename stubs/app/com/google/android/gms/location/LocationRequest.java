package com.google.android.gms.location;

/**
 * Stand-in for Play-services location's LocationRequest (Google Play services, a location service that can't be
 * had here): the priority and intervals wanted for location updates.
 */
public final class LocationRequest {

	private int priority = 102;
	private long interval = 3600000L;
	private long fastestInterval = 600000L;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}
}
