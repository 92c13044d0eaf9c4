/*
 * Holds a province's id, full name and short name, and implements IDName with province_id as the
 * id and the full name, not the short one, as the name.
 */
package com.example.bean;

import com.example.adapter.IDName;

public class ProvinceBean implements IDName {
	public String province_id;
	public String province_name;
	public String province_short_name;

	public ProvinceBean(String province_id, String province_name,
			String province_short_name) {
		super();
		this.province_id = province_id;
		this.province_name = province_name;
		this.province_short_name = province_short_name;
	}

	@Override
	public String getID() {
		return province_id;
	}

	@Override
	public String getName() {
		return province_name;
	}
}
