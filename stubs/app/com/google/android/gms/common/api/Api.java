package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api (Google Play services, a location service that can't be had here): the type of
 * the API a GoogleApiClient adds.
 */
public final class Api {
}
