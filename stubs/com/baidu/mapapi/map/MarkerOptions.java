// Stand-in for the Baidu map SDK's MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

	private BitmapDescriptor mIcon;
	private LatLng mPosition;

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	/**
	 * @throws IllegalArgumentException when no position was set
	 */
	@Override
	Overlay createOverlay(BaiduMap map) {
		if (mPosition == null) {
			throw new IllegalArgumentException("marker position not set");
		}
		return new Marker(map, mPosition, mIcon);
	}
}
