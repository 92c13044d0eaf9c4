/*
 * Holds one gas station's details as strings, its fuel and service prices as maps from product key
 * to price, and its map position as a LatLng.
 */
package com.example.bean;

import com.amap.api.maps.model.LatLng;

import java.util.Map;

/**
 * 加油站详细信息, 需要的字段的中文定义如下 id： 加油站ID； name：加油站名字；area：所在区； areaname：所在区；
 * address：地址； brandname：品牌 type：类型；discount：折扣； gastprice：油品-汽油油品价格； price:
 * 服务-汽油服务价格；　fwlsmc：服务项目名称（CNG-ＣＮＧ加气,Wash-洗车,Dclean-室内清洁,Dmaint-室内保养,Nclean-外部清洗,
 * Net-网络订购,Yhk-加油卡支持,Aircenter-维修间
 * ,Fclean-车内清洁,Nmaint-外部保养,Musichall-音乐厅,Tcenter-轮胎中心,Bcenter-保险中心）
 * 
 */
public class GasStationBean {

	public String id;
	public String name;
	public String area;
	public String areaname;
	public String address;
	public String brandname;
	public String type;
	public String discount;
	/**
	 * Look a grade up by its key; get returns null for a grade this station does not list.
	 */
	public Map<String, String> gastprice; // 是一个Map,其中key值是： 0# RON92,RON93,RON95,RON97
	public Map<String, String> price; // 　是一个Map,　其中key值是：CNG
	/**
	 * All service names sit in one string; the class comment lists the codes it may contain.
	 */
	public String fwlsmc;
	public LatLng position;

	public GasStationBean() {

	}

	/**
	 * Both maps are stored by reference, so later changes made by the caller show through this
	 * bean.
	 */
	public GasStationBean(String id, String name, String area,
			String areaname, String address, String brandname, String type,
			String discount, Map<String, String> gastprice,
			Map<String, String> price, String fwlsmc, LatLng position) {
		super();
		this.id = id;
		this.name = name;
		this.area = area;
		this.areaname = areaname;
		this.address = address;
		this.brandname = brandname;
		this.type = type;
		this.discount = discount;
		this.gastprice = gastprice;
		this.price = price;
		this.fwlsmc = fwlsmc;
		this.position = position;
	}

}
