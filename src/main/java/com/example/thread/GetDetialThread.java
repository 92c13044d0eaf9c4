/*
 * Requests the detail record of either a car or a user on a separate thread and posts the parsed
 * object to the caller's Handler. The type string selects both the id parameter name and the
 * converter used on the reply's "data" object.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetDetialThread extends Thread{
	private Handler mHandler;
	
	private int getDetailSuccessCode;
	private int getDetailErrorCode;
	private String type;
	private String id;
	
	
	public GetDetialThread(Handler mHandler, int getDetailSuccessCode,
			int getDetailErrorCode, String type, String id) {
		super();
		this.mHandler = mHandler;
		this.getDetailSuccessCode = getDetailSuccessCode;
		this.getDetailErrorCode = getDetailErrorCode;
		this.type = type;
		this.id = id;
	}


	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("type", type);
			// "car" sends the id as cid and "user" sends it as uid. Any other type returns at once
			// without sending any message, so the Handler never hears back.
			if ("car".equals(type)) {
				parmas.put("cid", id);
			} else if ("user".equals(type)) {
				parmas.put("uid", id);
			} else {
				return;
			}
			String url = "http://203.0.113.10:8081/assistant/get.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				JSONObject jsonData = jsonResult.getJSONObject("data");
				// The obj is a user-car-info bean for "car" and a user bean for "user"; the
				// receiver must cast it according to the type it asked for.
				Object o = "car".equals(type) ? JsonConvert.jsonUserCarInfo2UserCarInfoBean(jsonData) : JsonConvert.jsonUser2UserBean(jsonData);
			 	mHandler.obtainMessage(getDetailSuccessCode,o).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(getDetailErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(getDetailErrorCode);
			e.printStackTrace();
		}
	}
}
