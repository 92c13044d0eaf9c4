/*
 * Pushes every field of one user car record to the server as URL query parameters and returns the
 * server's stored version. On a "success" status the reply's "data" object is parsed into a fresh
 * UserCarInfoBean and sent as obj with the success code. Otherwise, or on any exception, the empty
 * error code is sent. The bean passed in is only read, never changed.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.UserCarInfoBean;
import com.example.hddriverassistant.MyApplication;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户车辆信息更新
 */
public class UpdateUserCarInfoThread extends Thread {

	private Handler mHandler;
	private UserCarInfoBean mUserCarInfoBean;
	private int updateUserCarInfoSuccessCode;
	private int updateUserCarInfoErrorCode;

	public UpdateUserCarInfoThread(Handler mHandler,
			UserCarInfoBean mUserCarInfoBean, int updateUserCarInfoSuccessCode,
			int updateUserCarInfoErrorCode) {
		this.mHandler = mHandler;
		this.mUserCarInfoBean = mUserCarInfoBean;
		this.updateUserCarInfoSuccessCode = updateUserCarInfoSuccessCode;
		this.updateUserCarInfoErrorCode = updateUserCarInfoErrorCode;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			// cid and uid come from the bean, but the password comes from the signed-in user
			// rather than the bean.
			parmas.put("cid", mUserCarInfoBean.cid);
			parmas.put("uid", mUserCarInfoBean.uid);
			parmas.put("password", MyApplication.getCurrentUser().password);

			// The request carries these key strings, not the field names, and some differ: where
			// goes out as from_where and motorNum as motor_num, so renaming a bean field must
			// leave its key as is.
			parmas.put("from_where", mUserCarInfoBean.where);
			parmas.put("level", mUserCarInfoBean.level);
			parmas.put("year", mUserCarInfoBean.year);
			parmas.put("displacement", mUserCarInfoBean.displacement);
			parmas.put("maximumSpeed", mUserCarInfoBean.maximumSpeed);
			parmas.put("ministryOfIntegratedFuelConsumption",
					mUserCarInfoBean.ministryOfIntegratedFuelConsumption);
			parmas.put("vehicleQuality", mUserCarInfoBean.vehicleQuality);
			parmas.put("longHighWith", mUserCarInfoBean.longHighWith);
			parmas.put("bodyStructure1", mUserCarInfoBean.bodyStructure1);
			parmas.put("doorNum", mUserCarInfoBean.doorNum);
			parmas.put("seatNum", mUserCarInfoBean.seatNum);
			parmas.put("mailVolume", mUserCarInfoBean.mailVolume);

			parmas.put("regNum", mUserCarInfoBean.regNum);
			parmas.put("motor_num", mUserCarInfoBean.motorNum);
			parmas.put("licencePlate", mUserCarInfoBean.licencePlate);
			parmas.put("model", mUserCarInfoBean.model);
			parmas.put("intakeForm", mUserCarInfoBean.intakeForm);
			parmas.put("fuelForm", mUserCarInfoBean.fuelForm);
			parmas.put("fuel", mUserCarInfoBean.fuel);
			parmas.put("fuleWay", mUserCarInfoBean.fuleWay);
			parmas.put("environmentalProtection",
					mUserCarInfoBean.environmentalProtection);
			parmas.put("gearbox", mUserCarInfoBean.gearbox);
			parmas.put("drivingMethod", mUserCarInfoBean.drivingMethod);
			parmas.put("bodyStructure2", mUserCarInfoBean.bodyStructure2);
			parmas.put("frontBrakeType", mUserCarInfoBean.frontBrakeType);
			parmas.put("brakeType", mUserCarInfoBean.brakeType);
			parmas.put("parkingBrakeType", mUserCarInfoBean.parkingBrakeType);

			parmas.put("price", mUserCarInfoBean.price);
			parmas.put("nickName", mUserCarInfoBean.nickName);

			parmas.put("VehicleID", mUserCarInfoBean.VehicleID);
			parmas.put("cntFuel", mUserCarInfoBean.cntFuel);
			parmas.put("runDistance", mUserCarInfoBean.runDistance);
			parmas.put("engineIsBroken", mUserCarInfoBean.engineIsBroken);
			parmas.put("gearBoxIsBroken", mUserCarInfoBean.gearBoxIsBroken);
			parmas.put("lightIsBroken", mUserCarInfoBean.lightIsBroken);
			parmas.put("buyDate", mUserCarInfoBean.buyDate);
			parmas.put("otherInfo", mUserCarInfoBean.otherInfo);

			// mapToURLParams builds the query string from the map; as a HashMap it gives no fixed
			// parameter order.
			String url = "http://203.0.113.10:8081/assistant/update_user_car_info.php?"
					+ NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			if ("success".equals(status)) {
				// The caller gets this parsed bean, built from what the server returned, rather
				// than the one it sent.
				jsonResult = jsonResult.getJSONObject("data");
				UserCarInfoBean userCarInfoBean = JsonConvert
						.jsonUserCarInfo2UserCarInfoBean(jsonResult);
				mHandler.obtainMessage(updateUserCarInfoSuccessCode,
						userCarInfoBean).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(updateUserCarInfoErrorCode);
			}

		} catch (Exception e) {

			// A failure gives the handler no detail; the stack trace is only printed.
			mHandler.sendEmptyMessage(updateUserCarInfoErrorCode);
			e.printStackTrace();

		}

	}

}
