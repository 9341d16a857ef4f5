package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (Google Play services, a location service that can't be had here):
 * the type the app's onConnectionFailed takes.
 */
public final class ConnectionResult {
}
