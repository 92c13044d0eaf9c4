/*
 * Sends a user's custom car to the server on a background thread and reports the outcome to a
 * Handler. run() copies every field of the UserCarInfoBean plus the current user's password into
 * request parameters, sends them as a GET query and reads the JSON status. On success it parses
 * the returned car object into a new bean and sends it with the success code. A status other than
 * success, or any exception, sends the error code with no payload.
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

/*
 * 加车线程
 */
public class AddCarThread extends Thread {

    /**
     * Receives the result message; the caller picks which what values mean success and failure
     * through the two codes.
     */
    private Handler mAddCustomCarHandler;
    private UserCarInfoBean mUserCarInfoBean;
    private int addCustomCarSuccessCode;
    private int addCustomCarErrorCode;

    public AddCarThread(Handler mAddCustomCarHandler, int addCustomCarSuccessCode,
            int addCustomCarErrorCode, UserCarInfoBean mUserCarInfoBean) {
        super();
        this.mAddCustomCarHandler = mAddCustomCarHandler;
        this.addCustomCarSuccessCode = addCustomCarSuccessCode;
        this.addCustomCarErrorCode = addCustomCarErrorCode;
        this.mUserCarInfoBean = mUserCarInfoBean;
    }

    @Override
    public void run() {
        try {
            // Keys are the server's parameter names and differ from some bean fields, e.g. where
            // is sent as from_where and motorNum as motor_num.
            Map<String, String> parmas = new HashMap<String, String>();
            // The password comes from the logged-in user, not the bean, so with no current user
            // the call falls into the catch and reports an error.
            parmas.put("password", MyApplication.getCurrentUser().password);
            parmas.put("car_id", mUserCarInfoBean.carID);
            parmas.put("car_name", mUserCarInfoBean.name);
            parmas.put("nickName", mUserCarInfoBean.nickName);
            parmas.put("type_id", mUserCarInfoBean.typeID);
            parmas.put("type_name", mUserCarInfoBean.typeName);
            parmas.put("brand_id", mUserCarInfoBean.brandID);
            parmas.put("brand_name", mUserCarInfoBean.brandName);
            parmas.put("from_where", mUserCarInfoBean.where);
            parmas.put("level", mUserCarInfoBean.level);
            parmas.put("year", mUserCarInfoBean.year);
            parmas.put("displacement", mUserCarInfoBean.displacement);
            parmas.put("maximumSpeed", mUserCarInfoBean.maximumSpeed);
            parmas.put("officialAcceleration", mUserCarInfoBean.officialAcceleration);
            parmas.put("ministryOfIntegratedFuelConsumption",
                    mUserCarInfoBean.ministryOfIntegratedFuelConsumption);
            parmas.put("vehicleQuality", mUserCarInfoBean.vehicleQuality);
            parmas.put("longHighWith", mUserCarInfoBean.longHighWith);
            parmas.put("motor_num", mUserCarInfoBean.motorNum);
            parmas.put("bodyStructure1", mUserCarInfoBean.bodyStructure1);
            parmas.put("doorNum", mUserCarInfoBean.doorNum);
            parmas.put("seatNum", mUserCarInfoBean.seatNum);
            parmas.put("mailVolume", mUserCarInfoBean.mailVolume);
            parmas.put("model", mUserCarInfoBean.model);
            parmas.put("intakeForm", mUserCarInfoBean.intakeForm);
            parmas.put("fuelForm", mUserCarInfoBean.fuelForm);
            parmas.put("fuel", mUserCarInfoBean.fuel);
            parmas.put("fuleWay", mUserCarInfoBean.fuleWay);
            parmas.put("environmentalProtection", mUserCarInfoBean.environmentalProtection);
            parmas.put("gearbox", mUserCarInfoBean.gearbox);
            parmas.put("bodyStructure2", mUserCarInfoBean.bodyStructure2);
            parmas.put("frontBrakeType", mUserCarInfoBean.frontBrakeType);
            parmas.put("brakeType", mUserCarInfoBean.brakeType);
            parmas.put("parkingBrakeType", mUserCarInfoBean.parkingBrakeType);

            parmas.put("price", mUserCarInfoBean.price);
            parmas.put("uid", mUserCarInfoBean.uid);
            parmas.put("drivingMethod", mUserCarInfoBean.drivingMethod);
            parmas.put("VehicleID", mUserCarInfoBean.VehicleID);
            parmas.put("regNum", mUserCarInfoBean.regNum);
            parmas.put("licencePlate", mUserCarInfoBean.licencePlate);
            parmas.put("cntFuel", mUserCarInfoBean.cntFuel);
            parmas.put("runDistance", mUserCarInfoBean.runDistance);
            parmas.put("engineIsBroken", mUserCarInfoBean.engineIsBroken);
            parmas.put("gearBoxIsBroken", mUserCarInfoBean.gearBoxIsBroken);
            parmas.put("lightIsBroken", mUserCarInfoBean.lightIsBroken);
            parmas.put("buyDate", mUserCarInfoBean.buyDate);
            parmas.put("otherInfo", mUserCarInfoBean.otherInfo);

            // Every parameter is appended to the query string by NetWorkUtils.mapToURLParams.
            String url = "http://203.0.113.10:8081/assistant/add_custom_car.php?" + NetWorkUtils.mapToURLParams(parmas);
            String result = NetWorkUtils.sendHTTPRequestSimple(url);
            JSONObject jsonResult = new JSONObject(result);
            String status = jsonResult.getString("status");
            if ("success".equals(status)) {
                // The server returns the stored car, which is converted back into a bean so the
                // caller gets the server's values.
                JSONObject jsonUserCar = jsonResult.getJSONObject("data");
                UserCarInfoBean userCarInfoBean = JsonConvert
                        .jsonUserCarInfo2UserCarInfoBean(jsonUserCar);
                mAddCustomCarHandler.obtainMessage(addCustomCarSuccessCode, userCarInfoBean)
                        .sendToTarget();
            } else {
                mAddCustomCarHandler.sendEmptyMessage(addCustomCarErrorCode);
            }
        } catch (Exception e) {
            // Any failure, including a malformed response or a missing status key, reaches the
            // caller as the same error code.
            mAddCustomCarHandler.sendEmptyMessage(addCustomCarErrorCode);
            e.printStackTrace();
        }
    }

}
