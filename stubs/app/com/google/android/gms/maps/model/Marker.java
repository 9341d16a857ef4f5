package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * Stand-in for Google Maps' Marker (Google Maps / Play services can't be had here): a marker kept by the map,
 * with its position, title, snippet and whether its info window is open. The map that made it is told of every
 * change (the constructor's second argument is this stand-in's own wiring; the real one is made by the map too).
 */
public final class Marker {

	private LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown;
	private final Consumer<Marker> map;

	public Marker(MarkerOptions options, Consumer<Marker> map) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.map = map;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		this.position = latlng;
		map.accept(this);
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		map.accept(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		map.accept(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
