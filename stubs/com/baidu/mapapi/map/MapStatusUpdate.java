// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of map centre and zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

	/** New centre, or null when the bounds decide it. */
	final LatLng target;
	/** New zoom level, NaN to keep the current one. */
	final float zoom;
	/** Area to show whole, or null. */
	final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
