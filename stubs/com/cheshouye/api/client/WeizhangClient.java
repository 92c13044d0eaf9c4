// Stand-in for the cheshouye violation-query SDK (com.cheshouye.api.client, not available here):
// sends the car to the violation service over HTTP and parses its reply.
package com.cheshouye.api.client;

import com.cheshouye.api.client.json.CarInfo;
import com.cheshouye.api.client.json.WeizhangResponseJson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
		return WeizhangResponseJson.fromJson(get(url));
	}

	private static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
