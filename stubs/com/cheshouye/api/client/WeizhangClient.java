// Stand-in for the cheshouye violation-query SDK (com.cheshouye.api.client, not available here):
// sends the car to the violation service over HTTP and parses its reply.
package com.cheshouye.api.client;

import com.cheshouye.api.client.json.CarInfo;
import com.cheshouye.api.client.json.WeizhangResponseJson;
import com.example.util.NetWorkUtils;

import java.net.URLEncoder;

public class WeizhangClient {
	private static final String QUERY_URL = "http://api.cheshouye.com/weizhang/query";

	public static WeizhangResponseJson getWeizhang(CarInfo car) throws Exception {
		String url = QUERY_URL
				+ "?chepai_no=" + encode(car.getChepai_no())
				+ "&chejia_no=" + encode(car.getChejia_no())
				+ "&engine_no=" + encode(car.getEngine_no())
				+ "&register_no=" + encode(car.getRegister_no())
				+ "&city_id=" + encode(car.getCity_id() == null ? null : car.getCity_id().toString());
		return WeizhangResponseJson.fromJson(NetWorkUtils.sendHTTPRequestSimple(url));
	}

	private static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
