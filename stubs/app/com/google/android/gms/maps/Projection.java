package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' Projection (Google Maps / Play services, a map renderer that can't be had here): with
 * no screen, a point is the location in hundred-thousandths of a degree, y growing southward.
 */
public final class Projection {

	public Point toScreenLocation(LatLng location) {
		return new Point((int) (location.longitude * 1e5), (int) (-location.latitude * 1e5));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(-point.y / 1e5, point.x / 1e5);
	}
}
