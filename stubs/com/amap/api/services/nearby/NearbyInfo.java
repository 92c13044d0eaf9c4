// Stand-in for the AMap search SDK (com.amap.api:search, not usable here): one user found by a
// nearby search.
package com.amap.api.services.nearby;

import com.amap.api.services.core.LatLonPoint;

public class NearbyInfo {
	private String userID;
	private int distance;     // metres from the search centre
	private LatLonPoint point;

	NearbyInfo(String userID, int distance, LatLonPoint point) {
		this.userID = userID;
		this.distance = distance;
		this.point = point;
	}

	public String getUserID() {
		return userID;
	}

	public int getDistance() {
		return distance;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
