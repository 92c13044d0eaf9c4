/*
 * Periodically moves a stored AMap nearby query to the user's current position and starts an
 * asynchronous nearby search with it. enable starts false, so runs do nothing until
 * setEnable(true) is called. Runs also do nothing while the current position or user is null.
 */
package com.example.timertask;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.nearby.NearbySearch;
import com.example.hddriverassistant.MyApplication;

import java.util.TimerTask;

public class GetNearbyUsersTimerTask extends TimerTask{
	
	private Context context;
	/**
	 * Changed on every run: its centre point is overwritten before each search.
	 */
	private NearbySearch.NearbyQuery nearbyQuery;
	/**
	 * 是否启用定时任务
	 */
	private boolean enable = false;
	
	
	/**
	 * 用 context和nearbyQuery作参数 执行searchNearbyInfoAsyn获取附近用户
	 * @param context
	 * @param nearbyQuery
	 */
	public GetNearbyUsersTimerTask(Context context, NearbySearch.NearbyQuery nearbyQuery) {
		super();
		this.context = context;
		this.nearbyQuery = nearbyQuery;
	}



	@Override
	public void run() {
		if(enable && MyApplication.getCntPosition() != null && MyApplication.getCurrentUser() != null) {
			//设置中心点
			 nearbyQuery.setCenterPoint(new LatLonPoint(MyApplication.getCntPosition().getLatitude(), MyApplication.getCntPosition().getLongitude()));
			 //开始搜索
			 NearbySearch.getInstance(context).searchNearbyInfoAsyn(nearbyQuery);
		}
	}


	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}




	
}
