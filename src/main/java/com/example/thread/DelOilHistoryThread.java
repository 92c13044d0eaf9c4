/*
 * Deletes one top-up history record, by id, for the signed-in user on a background thread and
 * signals the Handler with an empty success or error message. Only an exact "success" status
 * counts as success; a failed request or unparsable reply also ends in the error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import org.json.JSONObject;

/**
 * 删除一条充值历史
 */
public class DelOilHistoryThread extends Thread {
	private Handler mHandler;
	private int delOilHistorySuccessCode, delOilHistoryErrorCode;
	private String id;

	public DelOilHistoryThread(Handler mHandler, int delOilHistorySuccessCode, int delOilHistoryErrorCode,
			String id) {
		super();
		this.mHandler = mHandler;
		this.delOilHistorySuccessCode = delOilHistorySuccessCode;
		this.delOilHistoryErrorCode = delOilHistoryErrorCode;
		this.id = id;
	}

	@Override
	public void run() {
		try {
			// uid and password are read from MyApplication at run time, and the values go in
			// without URLEncoder, apart from the characters that sendHTTPRequestSimple
			// percent-encodes.
			String url = "http://203.0.113.10:8081/assistant/del_oil_order_history.php?uid="
					+ MyApplication.getCurrentUser().uid + "&password="
					+ MyApplication.getCurrentUser().password + "&id=" + id;
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				mHandler.sendEmptyMessage(delOilHistorySuccessCode);
			} else {
				mHandler.sendEmptyMessage(delOilHistoryErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(delOilHistoryErrorCode);
			e.printStackTrace();
		}
	}
}
