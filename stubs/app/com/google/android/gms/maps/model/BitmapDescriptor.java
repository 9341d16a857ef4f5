package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (Google Maps / Play services, a map renderer that can't be had here):
 * the type of a marker's icon, which is not drawn here.
 */
public final class BitmapDescriptor {
}
