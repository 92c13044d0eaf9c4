// Stand-in for the cheshouye violation-query SDK (com.cheshouye.api.client, not available here):
// the car that WeizhangClient.getWeizhang queries.
package com.cheshouye.api.client.json;

public class CarInfo {
	private String chepai_no;    // plate number
	private String chejia_no;    // frame (VIN) number
	private String engine_no;    // engine number
	private String register_no;  // registration certificate number
	private Integer city_id;     // city of the query

	public CarInfo() {
	}

	public String getChepai_no() {
		return chepai_no;
	}

	public void setChepai_no(String chepai_no) {
		this.chepai_no = chepai_no;
	}

	public String getChejia_no() {
		return chejia_no;
	}

	public void setChejia_no(String chejia_no) {
		this.chejia_no = chejia_no;
	}

	public String getEngine_no() {
		return engine_no;
	}

	public void setEngine_no(String engine_no) {
		this.engine_no = engine_no;
	}

	public String getRegister_no() {
		return register_no;
	}

	public void setRegister_no(String register_no) {
		this.register_no = register_no;
	}

	public Integer getCity_id() {
		return city_id;
	}

	public void setCity_id(Integer city_id) {
		this.city_id = city_id;
	}
}
