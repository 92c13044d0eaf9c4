// Stand-in for the AMap location SDK (com.amap.api:location, not usable here: it only talks HTTPS with
// key checks to AMap's hosts). Takes fixes from Android's LocationManager (GPS and network), asks
// http://restapi.amap.com/v3/geocode/regeo for the city of each one on a worker thread and hands the
// fix on to the listener on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.example.util.NetWorkUtils;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

public class AMapLocationClient {
	private static final String REGEO_URL = "http://restapi.amap.com/v3/geocode/regeo";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManager mLocationManager;
	private AMapLocationListener mListener;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread mWorker;     // city look-ups, one after another in the order of the fixes
	private Handler mWorkerHandler;
	private boolean started;

	private LocationListener mProviderListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			handleFix(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public AMapLocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void startLocation() {
		started = true;
		if (mWorker == null) {
			mWorker = new HandlerThread("AMapLocationClient");
			mWorker.start();
			mWorkerHandler = new Handler(mWorker.getLooper());
		}
		List<String> existing = mLocationManager.getAllProviders();
		Location last = null;
		for (String provider : PROVIDERS) {
			if (!existing.contains(provider)) {
				continue;
			}
			try {
				// The interval (1000 ms) and the providers (GPS and network) are fixed here. The
				// SDK sets these through AMapLocationClientOption.
				mLocationManager.requestLocationUpdates(provider, 1000, 0, mProviderListener, Looper.getMainLooper());
				Location known = mLocationManager.getLastKnownLocation(provider);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		// the newest known fix goes out at once, as a first result
		if (last != null) {
			handleFix(last);
		}
	}

	public void stopLocation() {
		started = false;
		mLocationManager.removeUpdates(mProviderListener);
	}

	public void onDestroy() {
		stopLocation();
		if (mWorker != null) {
			mWorker.quit();
			mWorker = null;
			mWorkerHandler = null;
		}
	}

	private void handleFix(Location location) {
		if (!started) {
			return;
		}
		final AMapLocation aMapLocation = new AMapLocation(location);
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				aMapLocation.setCity(lookUpCity(aMapLocation.getLongitude(), aMapLocation.getLatitude()));
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (started && mListener != null) {
							mListener.onLocationChanged(aMapLocation);
						}
					}
				});
			}
		});
	}

	// City of the point, or null when the look-up fails.
	private static String lookUpCity(double lon, double lat) {
		try {
			String url = REGEO_URL + "?location=" + URLEncoder.encode(lon + "," + lat, "UTF-8");
			JSONObject json = new JSONObject(NetWorkUtils.sendHTTPRequestSimple(url));
			if ("1".equals(json.optString("status"))) {
				return json.optString("city", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
