// Stand-in for the AMap location SDK (com.amap.api:location, not usable here): receives the fixes of
// an AMapLocationClient on the main thread.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
