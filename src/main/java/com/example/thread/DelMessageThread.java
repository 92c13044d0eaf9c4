/*
 * Deletes one of the signed-in user's posts, identified by mid, by calling the delete endpoint
 * with that user's uid and password on a background thread. Only a "success" status yields the
 * success code. Any other status or any exception sends the error code with no payload.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 删除自己的一条动态
 */
public class DelMessageThread extends Thread {
	private Handler mHandler;
	private int delMessageSuccessCode, delMessageErrorCode;
	private String mid;

	public DelMessageThread(Handler mHandler, int delMessageSuccessCode, int delMessageErrorCode, String mid) {
		super();
		this.mHandler = mHandler;
		this.delMessageSuccessCode = delMessageSuccessCode;
		this.delMessageErrorCode = delMessageErrorCode;
		this.mid = mid;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("mid", mid);
			// The current user is read when run executes, not when the thread is constructed, so
			// the credentials sent are those of whoever is signed in at that moment.
			parmas.put("uid", MyApplication.getCurrentUser().uid);
			parmas.put("password", MyApplication.getCurrentUser().password);
			String url = "http://203.0.113.10:8081/assistant/del_message.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				mHandler.sendEmptyMessage(delMessageSuccessCode);
			} else {
				mHandler.sendEmptyMessage(delMessageErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(delMessageErrorCode);
			e.printStackTrace();
		}
	}
}
