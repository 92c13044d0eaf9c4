/*
 * Holds a city's id, its province id, its name and five more per-city strings, and implements
 * IDName with city_id as the id and city_name as the name.
 */
package com.example.bean;

import com.example.adapter.IDName;

public class CityBean implements IDName {
	public String city_id;
	public String province_id;
	public String city_name;
	public String car_head;
	public String engineno;
	public String classno;
	public String registno;
	public String vcode;

	/**
	 * Arguments follow field order; all are Strings, so a wrong order is not caught at compile
	 * time.
	 */
	public CityBean(String city_id, String province_id, String city_name,
			String car_head, String engineno, String classno, String registno,
			String vcode) {
		super();
		this.city_id = city_id;
		this.province_id = province_id;
		this.city_name = city_name;
		this.car_head = car_head;
		this.engineno = engineno;
		this.classno = classno;
		this.registno = registno;
		this.vcode = vcode;
	}

	@Override
	public String getID() {
		return city_id;
	}

	@Override
	public String getName() {
		return city_name;
	}
}
