/*
 * Groups a city's name with its list of gas stations; the constructor stores the list reference
 * itself rather than a copy.
 */
package com.example.bean;

import java.util.List;

/**
 * 全部是按照城市进行组织
 * 
 */
public class CityAllGasStationBean {

	public String name;
	public List<GasStationBean> mGasStationBeans;

	public CityAllGasStationBean() {
	}

	public CityAllGasStationBean(String name,
			List<GasStationBean> mGasStationBeans) {
		super();
		this.name = name;
		this.mGasStationBeans = mGasStationBeans;
	}

}
