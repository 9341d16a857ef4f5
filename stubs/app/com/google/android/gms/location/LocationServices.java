package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Play-services location's LocationServices (Google Play services, a location service that can't be
 * had here): the API a GoogleApiClient adds.
 */
public final class LocationServices {

	public static final Api API = new Api();
}
