/*
 * Removes one of a user's cars, identified by cid, through the delete endpoint on a background
 * thread and reports success or failure to the Handler as empty messages. Unlike the other delete
 * threads here, it takes uid and password from its caller rather than from the current user.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 删除用户的一辆车
 */
public class DelUserCarThread extends Thread {
	private Handler mHandler;
	private String uid, password, cid;
	private int delUserCarSuccessCode, delUserCarErrorCode;

	public DelUserCarThread(Handler mHandler, String uid, String password, String cid,
			int delUserCarSuccessCode, int delUserCarErrorCode) {
		super();
		this.mHandler = mHandler;
		this.uid = uid;
		this.password = password;
		this.cid = cid;
		this.delUserCarSuccessCode = delUserCarSuccessCode;
		this.delUserCarErrorCode = delUserCarErrorCode;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("uid", uid);
			parmas.put("password", password);
			parmas.put("cid", cid);
			String url = "http://203.0.113.10:8081/assistant/del_user_car.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			// Only an exact "success" status counts; anything else, including a missing status key
			// that makes getString throw, ends in the error code.
			if ("success".equals(status)) {
				mHandler.sendEmptyMessage(delUserCarSuccessCode);
			} else {
				mHandler.sendEmptyMessage(delUserCarErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(delUserCarErrorCode);
			e.printStackTrace();
		}
	}
}
