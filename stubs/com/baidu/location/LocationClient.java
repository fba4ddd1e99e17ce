// Stand-in for the Baidu location SDK's LocationClient: passes on the fixes that Android's own
// LocationManager reports (network provider, plus GPS when the option opens it).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {

	private static final String TAG = "LocationClient";

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mDeviceListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/** Takes effect at the next start(). */
	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/**
	 * Subscribes to the providers the device has; does nothing when already started. The newest
	 * last known fix, if any, is delivered soon after on the main thread.
	 */
	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (mOption.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		Location last = null;
		for (String provider : providers) {
			if (!lm.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				lm.requestLocationUpdates(provider, Math.max(0, mOption.scanSpan), 0, mDeviceListener, Looper.getMainLooper());
				Location known = lm.getLastKnownLocation(provider);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "no permission for provider " + provider, e);
			}
		}
		if (last != null) {
			final Location first = last;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mStarted) {
						deliver(first);
					}
				}
			});
		}
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(mDeviceListener);
	}

	private void deliver(Location location) {
		BDLocation fix = new BDLocation(location);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			try {
				listener.onReceiveLocation(fix);
			} catch (RuntimeException e) {
				Log.e(TAG, "location listener failed", e);
			}
		}
	}
}
