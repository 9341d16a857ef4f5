package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * Part of the stand-in for Google Maps (which can't be had here): the view of a GoogleMap. It draws each marker
 * as a pin over a plain background, places the open info window above its marker, and passes taps to the map.
 */
final class MapSurface extends FrameLayout {

	GoogleMap map;
	private View infoWindow;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX;
	private float downY;

	MapSurface(Context context) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	float markerRadius() {
		return 8 * getResources().getDisplayMetrics().density;
	}

	void setInfoWindow(View window) {
		if (infoWindow != null) {
			removeView(infoWindow);
			infoWindow = null;
		}
		if (window != null) {
			FrameLayout holder = new FrameLayout(getContext()) {
				@Override
				public boolean onInterceptTouchEvent(MotionEvent event) {
					return true;
				}
			};
			holder.addView(detach(window));
			holder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onInfoWindowTap();
				}
			});
			infoWindow = holder;
			addView(holder, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	View frame(View contents) {
		FrameLayout frame = new FrameLayout(getContext());
		int padding = (int) markerRadius();
		frame.setPadding(padding, padding, padding, padding);
		frame.setBackgroundColor(Color.WHITE);
		frame.addView(detach(contents));
		return frame;
	}

	View defaultContents(String title, String snippet) {
		LinearLayout contents = new LinearLayout(getContext());
		contents.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(getContext());
		titleView.setTextColor(Color.BLACK);
		titleView.setText(title);
		contents.addView(titleView);
		if (snippet != null) {
			TextView snippetView = new TextView(getContext());
			snippetView.setTextColor(Color.DKGRAY);
			snippetView.setText(snippet);
			contents.addView(snippetView);
		}
		return contents;
	}

	private static View detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (infoWindow != null && map != null && map.infoWindowMarker != null) {
			Point point = map.getProjection().toScreenLocation(map.infoWindowMarker.getPosition());
			int w = infoWindow.getMeasuredWidth();
			int h = infoWindow.getMeasuredHeight();
			int x = point.x - w / 2;
			int y = (int) (point.y - 4 * markerRadius()) - h;
			infoWindow.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (map == null) {
			return;
		}
		Projection projection = map.getProjection();
		float r = markerRadius();
		for (Marker marker : map.markers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
			paint.setStrokeWidth(r / 3);
			canvas.drawLine(point.x, point.y, point.x, point.y - 2 * r, paint);
			canvas.drawCircle(point.x, point.y - 2.5f * r, r, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop && map != null) {
				map.onTap(event.getX(), event.getY());
			}
			return true;
		default:
			return true;
		}
	}
}
