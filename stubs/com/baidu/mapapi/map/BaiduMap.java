// Stand-in for the Baidu map SDK's BaiduMap: the state behind a MapView (centre, zoom, overlays,
// the user's position and the open popup). Status updates take effect at once, without animation.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		/** Returns true when the click was handled. */
		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		/** Returns true when the click was handled. */
		boolean onMarkerClick(Marker marker);
	}

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;

	private final MapView mMapView;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private LatLng mCenter;
	private float mZoom = 12;
	private MyLocationConfiguration mLocationConfig;
	private MyLocationData mLocationData;
	private boolean mMyLocationEnabled;
	private InfoWindow mInfoWindow;
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public final Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		mOverlays.add(overlay);
		mMapView.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
		mMapView.invalidate();
	}

	/**
	 * A bounds update centres the box and, once the view has a size, zooms so that it fits with a
	 * margin of a tenth of the view on each side (markers on the edge stay whole).
	 */
	public final void animateMapStatus(MapStatusUpdate update) {
		if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			mCenter = b.getCenter();
			double span = Math.max(b.northeast.longitude - b.southwest.longitude, b.northeast.latitude - b.southwest.latitude);
			int size = (int) (Math.min(mMapView.getWidth(), mMapView.getHeight()) * 0.8f);
			if (span > 0 && size > 0) {
				mZoom = clampZoom((float) (Math.log(size * 360 / (256 * span)) / Math.log(2)));
			}
		} else {
			mCenter = update.target;
			if (!Float.isNaN(update.zoom)) {
				mZoom = clampZoom(update.zoom);
			}
		}
		mMapView.invalidate();
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public final void setMyLocationConfigeration(MyLocationConfiguration config) {
		mLocationConfig = config;
		mMapView.invalidate();
	}

	public final void setMyLocationData(MyLocationData data) {
		mLocationData = data;
		mMapView.invalidate();
	}

	public final void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		mMapView.invalidate();
	}

	public final void showInfoWindow(InfoWindow infoWindow) {
		mInfoWindow = infoWindow;
		mMapView.invalidate();
	}

	public final void hideInfoWindow() {
		mInfoWindow = null;
		mMapView.invalidate();
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/** Removes every overlay and the popup. */
	void clear() {
		mOverlays.clear();
		mInfoWindow = null;
		mMapView.invalidate();
	}

	// What the user's touches on the renderer would do, and what the renderer shows; for tests.

	/** A tap on a marker that is on this map. Returns the listener's answer. */
	public boolean performMarkerClick(Marker marker) {
		return mOverlays.contains(marker) && mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}

	/** A tap on empty map at the given point. */
	public void performMapClick(LatLng point) {
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(point);
		}
	}

	/** A tap on the open popup. Returns false when no popup with a click listener is shown. */
	public boolean performInfoWindowClick() {
		if (mInfoWindow == null || mInfoWindow.mListener == null) {
			return false;
		}
		mInfoWindow.mListener.onInfoWindowClick();
		return true;
	}

	public List<Marker> getMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : mOverlays) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		return markers;
	}

	/** The centre set by the last status update, or null before the first. */
	public LatLng getMapCenter() {
		return mCenter;
	}

	public float getZoom() {
		return mZoom;
	}

	public InfoWindow getInfoWindow() {
		return mInfoWindow;
	}

	public MyLocationData getMyLocationData() {
		return mLocationData;
	}


	/**
	 * Equirectangular projection around the centre: 256 px span 360 degrees at zoom 0.
	 */
	PointF toScreen(LatLng point, MapView view) {
		double scale = 256 * Math.pow(2, mZoom) / 360;
		return new PointF((float) (view.getWidth() / 2f + (point.longitude - mCenter.longitude) * scale),
				(float) (view.getHeight() / 2f - (point.latitude - mCenter.latitude) * scale));
	}

	void draw(Canvas canvas, MapView view) {
		// Nothing can be placed before the first status update gives a centre.
		if (mCenter == null) {
			return;
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, view);
		}
		if (mMyLocationEnabled && mLocationData != null && mLocationConfig != null && mLocationConfig.customMarker != null) {
			Bitmap icon = mLocationConfig.customMarker.getBitmap(view.getResources());
			if (icon != null) {
				PointF p = toScreen(new LatLng(mLocationData.latitude, mLocationData.longitude), view);
				canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
			}
		}
		if (mInfoWindow != null) {
			Bitmap popup = mInfoWindow.mBitmap.getBitmap(view.getResources());
			if (popup != null) {
				PointF p = toScreen(mInfoWindow.mPosition, view);
				canvas.drawBitmap(popup, p.x - popup.getWidth() / 2f, p.y + mInfoWindow.mYOffset - popup.getHeight(), null);
			}
		}
	}
}
