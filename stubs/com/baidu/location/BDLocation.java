// Stand-in for the Baidu location SDK's BDLocation: one position fix, taken from what Android's
// LocationManager reported.
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;

	BDLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mRadius = location.getAccuracy();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return mRadius;
	}
}
