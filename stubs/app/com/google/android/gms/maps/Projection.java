package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' Projection (Google Maps / Play services can't be had here): converts between map
 * points and screen pixels of the map view with the Web Mercator projection, 256 dp per world at zoom 0, the
 * camera target at the view's centre.
 */
public final class Projection {

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, int width, int height, float density) {
		this.worldSize = 256.0 * density * Math.pow(2.0, zoom);
		this.centerX = worldX(target.longitude);
		this.centerY = worldY(target.latitude);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(worldX(location.longitude) - centerX + width / 2.0),
				(int) Math.round(worldY(location.latitude) - centerY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = (point.x - width / 2.0 + centerX) / worldSize;
		double y = 0.5 - (point.y - height / 2.0 + centerY) / worldSize;
		double latitude = 90.0 - 360.0 * Math.atan(Math.exp(-y * 2.0 * Math.PI)) / Math.PI;
		return new LatLng(latitude, x * 360.0 - 180.0);
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
