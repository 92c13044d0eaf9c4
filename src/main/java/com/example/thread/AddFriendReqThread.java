/*
 * Sends a friend request from uid1 to uid2, authenticated with the given password, and reports
 * only success or failure to the handler, with no payload. The caller supplies all three values
 * instead of the thread reading the current user.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 加好友线程
 * 
 */
public class AddFriendReqThread extends Thread {
    private int addFriendReqSuccessCode;
    private int addFriendReqErrorCode;

    private String uid1;
    private String password;
    private String uid2;

    private Handler mHandler;

    public AddFriendReqThread(Handler mHandler, int addFriendReqSuccessCode,
            int addFriendReqErrorCode, String uid1, String password, String uid2) {
        super();
        this.mHandler = mHandler;
        this.addFriendReqSuccessCode = addFriendReqSuccessCode;
        this.addFriendReqErrorCode = addFriendReqErrorCode;
        this.uid1 = uid1;
        this.password = password;
        this.uid2 = uid2;
    }

    @Override
    public void run() {
        try {
            Map<String, String> parmas = new HashMap<String, String>();
            parmas.put("uid1", uid1);
            parmas.put("password", password);
            parmas.put("uid2", uid2);
            String url = "http://203.0.113.10:8081/assistant/add_friend_req.php?" + NetWorkUtils.mapToURLParams(parmas);
            String result = NetWorkUtils.sendHTTPRequestSimple(url);
            // 用json解析
            JSONObject jsonResult = new JSONObject(result);
            String status = jsonResult.getString("status");
            // Only the exact status success counts; any other status gives the error code, and a
            // failed request or unparsable JSON reaches the catch, which sends the same code.
            if ("success".equals(status))
                mHandler.sendEmptyMessage(addFriendReqSuccessCode);
            else
                mHandler.sendEmptyMessage(addFriendReqErrorCode);
        } catch (Exception e) {
            mHandler.sendEmptyMessage(addFriendReqErrorCode);
            e.printStackTrace();
        }
    }
}
