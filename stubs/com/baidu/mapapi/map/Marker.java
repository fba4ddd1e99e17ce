// Stand-in for the Baidu map SDK's Marker: an icon pinned to a point, bottom centre on the point.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon) {
		super(map);
		mPosition = position;
		mIcon = icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		Bitmap bitmap = mIcon == null ? null : mIcon.getBitmap(view.getResources());
		if (bitmap != null) {
			PointF p = mMap.toScreen(mPosition, view);
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
		}
	}
}
