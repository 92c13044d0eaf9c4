// Stand-in for the cheshouye violation-query SDK (com.cheshouye.api.client, not available here):
// the reply of a violation query, with its JSON form.
package com.cheshouye.api.client.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WeizhangResponseJson {
	private int status;       // 2000 no records, 2001 records, 5002 unknown plate/city
	private int count;
	private int total_money;
	private int total_score;
	private List<WeizhangResponseHistoryJson> historys = new ArrayList<WeizhangResponseHistoryJson>();

	public int getStatus() {
		return status;
	}

	public int getCount() {
		return count;
	}

	public int getTotal_money() {
		return total_money;
	}

	public int getTotal_score() {
		return total_score;
	}

	public List<WeizhangResponseHistoryJson> getHistorys() {
		return historys;
	}

	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("status", status);
			json.put("count", count);
			json.put("total_money", total_money);
			json.put("total_score", total_score);
			JSONArray array = new JSONArray();
			for (WeizhangResponseHistoryJson history : historys) {
				array.put(history.toJsonObject());
			}
			json.put("historys", array);
			return json.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Parses the JSON form; null gives null. */
	public static WeizhangResponseJson fromJson(String jsonString) {
		if (jsonString == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			WeizhangResponseJson response = new WeizhangResponseJson();
			response.status = json.getInt("status");
			response.count = json.optInt("count");
			response.total_money = json.optInt("total_money");
			response.total_score = json.optInt("total_score");
			JSONArray array = json.optJSONArray("historys");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					response.historys.add(WeizhangResponseHistoryJson.fromJsonObject(array.getJSONObject(i)));
				}
			}
			return response;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
