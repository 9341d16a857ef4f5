package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Stand-in for Google Maps' SupportMapFragment (Google Maps / Play services, a map renderer that can't be had
 * here): an androidx Fragment whose view shows one GoogleMap. getMapAsync calls back on the main thread once the
 * fragment's view (and so the map) exists.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapSurface surface = new MapSurface(inflater.getContext());
		if (map == null) {
			map = new GoogleMap(surface);
		} else {
			map.attach(surface);
		}
		for (OnMapReadyCallback callback : waiting) {
			deliver(callback);
		}
		waiting.clear();
		return surface;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			waiting.add(callback);
		} else {
			deliver(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		final GoogleMap ready = map;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(ready);
			}
		});
	}
}
