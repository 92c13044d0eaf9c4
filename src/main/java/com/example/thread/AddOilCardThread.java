/*
 * Registers an oil card number and phone for the current user on the server in a background
 * thread. The query string is built by hand from the user's uid and password plus the two inputs.
 * On success the id the server returns is sent to the handler as arg1 with arg2 set to -1;
 * otherwise the error code is sent.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class AddOilCardThread extends Thread {

    private int addOilCardSuccessCode;
    private int addOilCardErrorCode;

    private Handler mHandler;
    private String number;
    private String phone;

    public AddOilCardThread(Handler mHandler, int addOilCardSuccessCode, int addOilCardErrorCode,
            String number, String phone) {

        this.mHandler = mHandler;
        this.addOilCardSuccessCode = addOilCardSuccessCode;
        this.addOilCardErrorCode = addOilCardErrorCode;
        this.number = number;
        this.phone = phone;

    }

    @Override
    public void run() {
        try {
            // number and phone are URL-encoded as UTF-8, so characters such as spaces or & in them
            // keep the query parameters intact.
            String url = "http://203.0.113.10:8081/assistant/add_oil_card.php?uid="
                    + MyApplication.getCurrentUser().uid + "&password="
                    + MyApplication.getCurrentUser().password + "&number=" + URLEncoder.encode(number, "UTF-8") + "&phone="
                    + URLEncoder.encode(phone, "UTF-8");
            String result = NetWorkUtils.sendHTTPRequestSimple(url);
            JSONObject jsonResult = new JSONObject(result);
            String status = jsonResult.getString("status");
            if ("success".equals(status)) {
                String id = jsonResult.getString("data");
                // Integer.valueOf throws on a non-numeric id, and the catch reports that as an
                // error too.
                mHandler.obtainMessage(addOilCardSuccessCode, Integer.valueOf(id), -1)
                        .sendToTarget();
            } else {
                mHandler.sendEmptyMessage(addOilCardErrorCode);
            }
        } catch (Exception e) {
            mHandler.sendEmptyMessage(addOilCardErrorCode);
            e.printStackTrace();
        }
    }

}
