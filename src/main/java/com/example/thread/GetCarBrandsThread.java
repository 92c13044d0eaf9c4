/*
 * Downloads the car-brand catalogue from an endpoint that takes no parameters and converts each
 * element of the data array with JsonConvert. The list is fully built before any message is sent,
 * so an exception while converting any element discards the whole result and reports only the
 * error code. A status other than "success" also sends the error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.CarBrandBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background fetch of every car brand of the catalogue; success carries a List of CarBrandBean,
 * failure is sent with no payload.
 */
public class GetCarBrandsThread extends Thread{
	private Handler mGetCarBrandsHandler;
	private int getSuccessCode;
	private int getErrorCode;

	public GetCarBrandsThread(Handler mGetCarBrandsHandler, int getSuccessCode,
			int getErrorCode) {
		super();
		this.mGetCarBrandsHandler = mGetCarBrandsHandler;
		this.getSuccessCode = getSuccessCode;
		this.getErrorCode = getErrorCode;
	}

	@Override
	public void run() {
		try {
			String url = "http://203.0.113.10:8081/assistant/get_car_brands.php";
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				JSONArray jsonBrands = jsonResult.getJSONArray("data");
				List<CarBrandBean> carBrandBeans = new ArrayList<CarBrandBean>();
				// An empty data array is still a success and delivers an empty list rather than an
				// error.
				for (int i = 0; i < jsonBrands.length(); i++) {
					JSONObject jsonBrand = jsonBrands.getJSONObject(i);
					carBrandBeans.add(JsonConvert.jsonCarBrand2CarBrandBean(jsonBrand));
				}
				mGetCarBrandsHandler.obtainMessage(getSuccessCode, carBrandBeans).sendToTarget();
			} else {
				mGetCarBrandsHandler.sendEmptyMessage(getErrorCode);
			}
		} catch (Exception e) {
			mGetCarBrandsHandler.sendEmptyMessage(getErrorCode);
			e.printStackTrace();
		}
	}
}
