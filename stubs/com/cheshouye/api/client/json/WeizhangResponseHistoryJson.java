// Stand-in for the cheshouye violation-query SDK (com.cheshouye.api.client, not available here):
// one violation record of a WeizhangResponseJson.
package com.cheshouye.api.client.json;

import org.json.JSONException;
import org.json.JSONObject;

public class WeizhangResponseHistoryJson {
	private String status;      // "Y" handled, "N" not handled
	private String city_name;
	private String occur_date;  // "yyyy-MM-dd HH:mm:ss"
	private String officer;
	private String occur_area;
	private String info;
	private int fen;            // penalty points
	private int money;          // fine in yuan

	public String getStatus() {
		return status;
	}

	public String getCity_name() {
		return city_name;
	}

	public String getOccur_date() {
		return occur_date;
	}

	public String getOfficer() {
		return officer;
	}

	public String getOccur_area() {
		return occur_area;
	}

	public String getInfo() {
		return info;
	}

	public int getFen() {
		return fen;
	}

	public int getMoney() {
		return money;
	}

	JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("status", status);
		json.put("city_name", city_name);
		json.put("occur_date", occur_date);
		json.put("officer", officer);
		json.put("occur_area", occur_area);
		json.put("info", info);
		json.put("fen", fen);
		json.put("money", money);
		return json;
	}

	static WeizhangResponseHistoryJson fromJsonObject(JSONObject json) throws JSONException {
		WeizhangResponseHistoryJson history = new WeizhangResponseHistoryJson();
		history.status = json.optString("status", null);
		history.city_name = json.optString("city_name", null);
		history.occur_date = json.optString("occur_date", null);
		history.officer = json.optString("officer", null);
		history.occur_area = json.optString("occur_area", null);
		history.info = json.optString("info", null);
		history.fen = json.getInt("fen");
		history.money = json.getInt("money");
		return history;
	}
}
