package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (Google Maps / Play services, a map renderer that can't be had here): a marker
 * kept by the map, with its position, title and snippet, and whether the app hid its info window.
 */
public final class Marker {

	private LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowHidden;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		this.position = latlng;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void hideInfoWindow() {
		infoWindowHidden = true;
	}
}
