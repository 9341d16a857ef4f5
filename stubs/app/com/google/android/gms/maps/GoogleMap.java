package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Stand-in for Google Maps' GoogleMap (Google Maps / Play services, a map renderer that can't be had here): a map
 * that keeps its markers and camera in fields and draws them on its view (no tiles). A tap on a marker calls the
 * marker-click listener; unless that returns true, the camera centres on the marker and its info window opens
 * (the adapter's getInfoWindow, else getInfoContents in a plain frame, else title and snippet). A tap on the info
 * window calls the info-window-click listener; a tap elsewhere closes it.
 */
public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoContents(Marker marker);

		View getInfoWindow(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final ArrayList<Marker> markers = new ArrayList<Marker>();
	Marker infoWindowMarker;
	private LatLng cameraTarget = new LatLng(0.0, 0.0);
	private float cameraZoom = 2.0f;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private boolean myLocationEnabled;
	private MapSurface surface;

	GoogleMap(MapSurface surface) {
		attach(surface);
	}

	void attach(MapSurface surface) {
		this.surface = surface;
		surface.map = this;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this::markerChanged);
		markers.add(marker);
		surface.invalidate();
		return marker;
	}

	/** Moves the camera at once (the real map animates the move). */
	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = Math.max(2.0f, Math.min(21.0f, update.zoom));
		surface.requestLayout();
		surface.invalidate();
	}

	public void clear() {
		markers.clear();
		infoWindowMarker = null;
		surface.setInfoWindow(null);
		surface.invalidate();
	}

	public Projection getProjection() {
		return new Projection(cameraTarget, cameraZoom, surface.getWidth(), surface.getHeight(),
				surface.getResources().getDisplayMetrics().density);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	/** As the real map, needs a location permission. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled
				&& surface.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& surface.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		this.myLocationEnabled = enabled;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	/** A tap on the map view at (x, y), in the view's pixels. */
	void onTap(float x, float y) {
		Projection projection = getProjection();
		float r = surface.markerRadius();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.abs(x - point.x) <= 2 * r && y <= point.y + r && y >= point.y - 4 * r) {
				if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
					return;
				}
				cameraTarget = marker.getPosition();
				if (marker.getTitle() != null) {
					marker.showInfoWindow();
				}
				surface.requestLayout();
				surface.invalidate();
				return;
			}
		}
		if (infoWindowMarker != null) {
			infoWindowMarker.hideInfoWindow();
		}
	}

	void onInfoWindowTap() {
		if (infoWindowClickListener != null && infoWindowMarker != null) {
			infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
	}

	private void markerChanged(Marker marker) {
		if (marker.isInfoWindowShown() && marker != infoWindowMarker && markers.contains(marker)) {
			Marker previous = infoWindowMarker;
			infoWindowMarker = marker;
			if (previous != null) {
				previous.hideInfoWindow();
			}
			View window = null;
			if (infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(marker);
				if (window == null) {
					View contents = infoWindowAdapter.getInfoContents(marker);
					window = contents == null ? null : surface.frame(contents);
				}
			}
			if (window == null) {
				window = surface.frame(surface.defaultContents(marker.getTitle(), marker.getSnippet()));
			}
			surface.setInfoWindow(window);
		} else if (!marker.isInfoWindowShown() && marker == infoWindowMarker) {
			infoWindowMarker = null;
			surface.setInfoWindow(null);
		}
		surface.requestLayout();
		surface.invalidate();
	}
}
