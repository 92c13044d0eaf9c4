/*
 * Records an oil order id in the current user's order history on the server and reports the new
 * record's id to a Handler. A status other than success, or any exception, sends the error code
 * instead.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class AddOilHistoryThread extends Thread {

    private int addOilHistorySuccessCode;
    private int addOilHistoryErrorCode;

    private Handler mHandler;
    private String orderID;

    public AddOilHistoryThread(Handler mHandler, int addOilHistorySuccessCode,
            int addOilHistoryErrorCode, String orderID) {

        this.mHandler = mHandler;
        this.addOilHistorySuccessCode = addOilHistorySuccessCode;
        this.addOilHistoryErrorCode = addOilHistoryErrorCode;
        this.orderID = orderID;

    }

    @Override
    public void run() {
        try {
            // orderID is URL-encoded as UTF-8; uid and password come from the logged-in user, so
            // with no current user the call falls into the error path.
            String url = "http://203.0.113.10:8081/assistant/add_oil_order_history.php?uid="
                    + MyApplication.getCurrentUser().uid + "&password="
                    + MyApplication.getCurrentUser().password + "&orderID=" + URLEncoder.encode(orderID, "UTF-8");
            String result = NetWorkUtils.sendHTTPRequestSimple(url);
            JSONObject jsonResult = new JSONObject(result);
            String status = jsonResult.getString("status");
            if ("success".equals(status)) {
                String id = jsonResult.getString("data");
                // The id arrives as arg1 with arg2 fixed at -1, the same message shape the oil
                // card and comment threads use.
                mHandler.obtainMessage(addOilHistorySuccessCode, Integer.valueOf(id), -1)
                        .sendToTarget();
            } else {
                mHandler.sendEmptyMessage(addOilHistoryErrorCode);
            }
        } catch (Exception e) {
            mHandler.sendEmptyMessage(addOilHistoryErrorCode);
            e.printStackTrace();
        }
    }

}
