/*
 * Fetches the cars under one type id from the server on a separate thread and hands them to the
 * caller's Handler. run() builds the query and sends it. It parses the JSON reply and turns each
 * element of its "data" array into a CarInfoBean. The resulting list is posted as the message obj
 * under the caller's success code. A status other than "success", or any exception, sends an empty
 * message with the caller's error code instead, so each path ends in one message.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.CarInfoBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCarInfosThread extends Thread{
	private Handler mGetCarInfosHandler;
	private String typeID;
	private int getSuccessCode;
	private int getErrorCode;

	public GetCarInfosThread(Handler mGetCarInfosHandler, String typeID,
			int getSuccessCode, int getErrorCode) {
		super();
		this.mGetCarInfosHandler = mGetCarInfosHandler;
		this.typeID = typeID;
		this.getSuccessCode = getSuccessCode;
		this.getErrorCode = getErrorCode;
	}
	
	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			// String.valueOf turns a null typeID into the text "null", so the map never holds a
			// null value here.
			parmas.put("id", String.valueOf(typeID));
			parmas.put("type", "cars");
			String url = "http://203.0.113.10:8081/assistant/get_car_data.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			// A reply without a "status" field makes getString throw, which lands in the catch
			// below and is reported with the same error code.
			if ("success".equals(status)) {
				JSONArray jsonCars = jsonResult.getJSONArray("data");
				List<CarInfoBean> carInfoBeans = new ArrayList<CarInfoBean>();
				for (int i = 0; i < jsonCars.length(); i++) {
					JSONObject jsonCar = jsonCars.getJSONObject(i);
					CarInfoBean carInfoBean = JsonConvert.jsonCarInfo2CarInfoBean(jsonCar);
					carInfoBeans.add(carInfoBean);
				}
				mGetCarInfosHandler.obtainMessage(getSuccessCode, carInfoBeans).sendToTarget();
			} else {
				mGetCarInfosHandler.sendEmptyMessage(getErrorCode);
			}
		} catch (Exception e) {
			mGetCarInfosHandler.sendEmptyMessage(getErrorCode);
			e.printStackTrace();
		}
	}
}
