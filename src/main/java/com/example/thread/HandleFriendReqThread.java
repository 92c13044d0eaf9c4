/*
 * Sends the answer to a friend request on behalf of uid1 (with password) about uid2, and reports
 * the outcome to the Handler. On success it picks the allow or reject success code from isAllow
 * and returns position in arg1, with arg2 fixed at -1, so the receiver can find the row the
 * request came from. Failures post the error code without position.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HandleFriendReqThread extends Thread {
	private Handler mHandler;
	private int handleFriendReqAllowSuccessCode, handleFriendReqRejectSuccessCode, handleFriendReqErrorCode;
	private String uid1, password, uid2;
	private boolean isAllow;
	/**
	 * Never sent to the server; it is only echoed back in the success message.
	 */
	private int position;

	public HandleFriendReqThread(Handler mHandler, int handleFriendReqAllowSuccessCode,
			int handleFriendReqRejectSuccessCode, int handleFriendReqErrorCode, String uid1, String password,
			String uid2, boolean isAllow, int position) {

		super();
		this.mHandler = mHandler;
		this.handleFriendReqAllowSuccessCode = handleFriendReqAllowSuccessCode;
		this.handleFriendReqRejectSuccessCode = handleFriendReqRejectSuccessCode;
		this.handleFriendReqErrorCode = handleFriendReqErrorCode;
		this.uid1 = uid1;
		this.password = password;
		this.uid2 = uid2;
		this.isAllow = isAllow;
		this.position = position;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("uid1", uid1);
			parmas.put("password", password);
			parmas.put("uid2", uid2);
			// The decision travels as "1" for allow and "0" for reject.
			parmas.put("isallow", isAllow ? "1" : "0");

			String url = "http://203.0.113.1:8081/assistant/handle_friend_req.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			if ("success".equals(status)) {
				if (isAllow) {
					mHandler.obtainMessage(handleFriendReqAllowSuccessCode, position, -1).sendToTarget();
				} else {
					mHandler.obtainMessage(handleFriendReqRejectSuccessCode, position, -1).sendToTarget();
				}
			} else {
				mHandler.sendEmptyMessage(handleFriendReqErrorCode);
			}

		} catch (Exception e) {
			// Network, parsing and missing-status errors all post the same error code.
			mHandler.sendEmptyMessage(handleFriendReqErrorCode);
			e.printStackTrace();
		}
	}
}
