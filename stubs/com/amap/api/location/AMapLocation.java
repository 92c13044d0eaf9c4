// Stand-in for the AMap location SDK (com.amap.api:location, not usable here: it only talks HTTPS with
// key checks to AMap's hosts): an Android location fix with the city it lies in.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String city;

	public AMapLocation(Location l) {
		super(l);
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/** 0: a good fix. */
	public int getErrorCode() {
		// Always 0 here, so no fix is ever reported as failed, unlike the SDK, which gives a
		// nonzero code for a failed fix.
		return 0;
	}
}
