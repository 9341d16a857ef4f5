package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (Google Maps / Play services, a map renderer that can't be had
 * here).
 */
public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
