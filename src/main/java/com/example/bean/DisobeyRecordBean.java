/*
 * Holds the province, city and plate number of one query together with its list of
 * DisobeyRecordItem results.
 */
package com.example.bean;

import java.util.List;

public class DisobeyRecordBean {

	public String province;
	public String city;
	public String hphm; // 车牌号
	public List<DisobeyRecordItem> lists;

	public DisobeyRecordBean(String province, String city, String hphm,
			List<DisobeyRecordItem> lists) {
		super();
		this.province = province;
		this.city = city;
		this.hphm = hphm;
		this.lists = lists;
	}

}
