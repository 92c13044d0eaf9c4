// Stand-in for the AMap search SDK (com.amap.api:search, not usable here): the users of a nearby
// search, nearest first.
package com.amap.api.services.nearby;

import java.util.List;

public class NearbySearchResult {
	private List<NearbyInfo> nearbyInfoList;

	NearbySearchResult(List<NearbyInfo> nearbyInfoList) {
		this.nearbyInfoList = nearbyInfoList;
	}

	public List<NearbyInfo> getNearbyInfoList() {
		return nearbyInfoList;
	}
}
