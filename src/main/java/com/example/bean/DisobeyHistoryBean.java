/*
 * Holds one violation record as thirteen public strings, among them the car id, the status, the
 * date and area, the city and province, a code, a description and the money due.
 */
package com.example.bean;

public class DisobeyHistoryBean {
	public String id;
	public String car_id;
	public String status;
	public String fen;
	public String officer;
	public String occur_date;
	public String occur_area;
	public String city_id;
	public String province_id;
	public String code;
	public String info;
	public String money;
	public String city_name;

	public DisobeyHistoryBean() {

	}

	/**
	 * Parameters follow declaration order; as all are Strings, a swapped pair still compiles.
	 */
	public DisobeyHistoryBean(String id, String car_id, String status,
			String fen, String officer, String occur_date, String occur_area,
			String city_id, String province_id, String code, String info,
			String money, String city_name) {
		super();
		this.id = id;
		this.car_id = car_id;
		this.status = status;
		this.fen = fen;
		this.officer = officer;
		this.occur_date = occur_date;
		this.occur_area = occur_area;
		this.city_id = city_id;
		this.province_id = province_id;
		this.code = code;
		this.info = info;
		this.money = money;
		this.city_name = city_name;
	}

}
