/*
 * Holds one violation spot to mark on the map, with its radius, name, count and total fine as
 * strings and its position as a LatLng.
 */
package com.example.bean;

import com.amap.api.maps.model.LatLng;

/**
 * 首页高德地图中的标点
 * 
 */
public class DisobeyPlaceBean {

	public String range;	// 违章处的半径
	public String name;		// 违章处的名字
	public String times;	// 违章多少次
	public String totalMoney; // 总共多少罚款
	public LatLng postion;	// 违章的具体位置

	public DisobeyPlaceBean() {

	}

	public DisobeyPlaceBean(String range, String name, String times,
			String totalMoney, LatLng postion) {
		super();
		this.range = range;
		this.name = name;
		this.times = times;
		this.totalMoney = totalMoney;
		this.postion = postion;
	}

}
