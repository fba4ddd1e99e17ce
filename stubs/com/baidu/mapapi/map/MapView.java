// Stand-in for the Baidu map SDK's MapView: a plain view that draws a background and, while
// resumed, the markers, the user's position and the popup of its BaiduMap. No map tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends View {

	private static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);

	private final BaiduMap mMap = new BaiduMap(this);
	private boolean mResumed;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!SDKInitializer.isInitialized()) {
			Log.w("MapView", "SDKInitializer.initialize was not called before the MapView was created");
		}
	}

	public final BaiduMap getMap() {
		return mMap;
	}

	public final void onResume() {
		mResumed = true;
		invalidate();
	}

	public final void onPause() {
		mResumed = false;
		invalidate();
	}

	public final void onDestroy() {
		mResumed = false;
		mMap.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		if (mResumed) {
			mMap.draw(canvas, this);
		}
	}
}
