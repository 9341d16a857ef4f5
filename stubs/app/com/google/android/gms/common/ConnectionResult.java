package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (Google Play services can't be had here): why a connection failed.
 */
public final class ConnectionResult {

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getErrorCode() {
		return statusCode;
	}
}
