/*
 * Keeps a car's database id and full name private and exposes them only through the IDName
 * getters.
 */
package com.example.bean;

import com.example.adapter.IDName;

/**
 * 当前用户拥有的车辆的主要信息
 * 
 */
public class SimpleCarBean implements IDName {

	private String cid; // 车在数据库中的id
	private String carName; // 车的全称

	/**
	 * With no setters, both fields stay null for beans made this way.
	 */
	public SimpleCarBean() {

	}

	public SimpleCarBean(String cid, String carName) {
		super();
		this.cid = cid;
		this.carName = carName;
	}

	@Override
	public String getID() {
		return cid;
	}

	@Override
	public String getName() {
		return carName;
	}
}
