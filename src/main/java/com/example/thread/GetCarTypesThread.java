/*
 * Fetches the car types under one brand id on a separate thread and delivers them to the caller's
 * Handler. It uses the same script and flow as the car list request, with "types" as the type
 * parameter. Each element of the reply's "data" array is turned into a CarTypeBean. The caller
 * chooses both message codes. On success the list travels as the message obj; every failure,
 * whether a bad status or an exception, sends an empty message with the error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.CarTypeBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCarTypesThread extends Thread{
	private Handler mGetCarTypesHandler;
	private String brandID;
	private int getSuccessCode;
	private int getErrorCode;

	public GetCarTypesThread(Handler mGetCarTypesHandler, String brandID,
			int getSuccessCode, int getErrorCode) {
		super();
		this.mGetCarTypesHandler = mGetCarTypesHandler;
		this.brandID = brandID;
		this.getSuccessCode = getSuccessCode;
		this.getErrorCode = getErrorCode;
	}
	
	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			// A null brandID is sent as the text "null" rather than failing here.
			parmas.put("id", String.valueOf(brandID));
			parmas.put("type", "types");
			String url = "http://203.0.113.10:8081/assistant/get_car_data.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				JSONArray jsonTypes = jsonResult.getJSONArray("data");
				List<CarTypeBean> carTypeBeans = new ArrayList<CarTypeBean>();
				for (int i = 0; i < jsonTypes.length(); i++) {
					JSONObject jsonType = jsonTypes.getJSONObject(i);
					CarTypeBean carTypeBean = JsonConvert.jsonCarType2CarTypeBean(jsonType);
					carTypeBeans.add(carTypeBean);
				}
				// The list may be empty when the server returns an empty "data" array; that still
				// counts as success.
				mGetCarTypesHandler.obtainMessage(getSuccessCode, carTypeBeans).sendToTarget();
			} else {
				mGetCarTypesHandler.sendEmptyMessage(getErrorCode);
			}
		} catch (Exception e) {
			mGetCarTypesHandler.sendEmptyMessage(getErrorCode);
			e.printStackTrace();
		}
	}
}
