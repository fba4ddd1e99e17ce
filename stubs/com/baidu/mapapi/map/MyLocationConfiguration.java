// Stand-in for the Baidu map SDK's MyLocationConfiguration: how the user's own position is shown.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		/** The dot moves; the map stays where it is. */
		NORMAL
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;
	/** Icon for the user's position. */
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
