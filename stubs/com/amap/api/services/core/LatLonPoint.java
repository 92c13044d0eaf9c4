// Stand-in for the AMap search SDK (com.amap.api:search, not usable here: it only talks HTTPS with
// key checks to AMap's hosts): a point by latitude and longitude.
package com.amap.api.services.core;

public class LatLonPoint {
	private double latitude;
	private double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
