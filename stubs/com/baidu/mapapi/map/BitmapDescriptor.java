// Stand-in for the Baidu map SDK's BitmapDescriptor: an image drawn on the map, from a drawable
// resource or an already rendered bitmap.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final int mResId;
	private Bitmap mBitmap;

	BitmapDescriptor(int resId) {
		mResId = resId;
	}

	BitmapDescriptor(Bitmap bitmap) {
		mResId = 0;
		mBitmap = bitmap;
	}

	/**
	 * Decodes a resource image on first use; null when the resource is no bitmap.
	 */
	Bitmap getBitmap(Resources res) {
		if (mBitmap == null && mResId != 0) {
			mBitmap = BitmapFactory.decodeResource(res, mResId);
		}
		return mBitmap;
	}
}
