// Stand-in for the AMap search SDK (com.amap.api:search, not usable here): a user's position to
// upload with NearbySearch.uploadNearbyInfoAsyn.
package com.amap.api.services.nearby;

import com.amap.api.services.core.LatLonPoint;

/**
 * There is no setCoordType here, unlike the SDK.
 */
public class UploadInfo {
	private String userID;
	private LatLonPoint point;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public LatLonPoint getPoint() {
		return point;
	}

	public void setPoint(LatLonPoint point) {
		this.point = point;
	}
}
