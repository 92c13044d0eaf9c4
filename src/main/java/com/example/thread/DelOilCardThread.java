/*
 * Deletes one stored fuel card, by id, for the signed-in user on a background thread and reports
 * only success or failure to the Handler as an empty message. Any status other than "success", and
 * any exception while requesting or parsing, both send the error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import org.json.JSONObject;

/**
 * 删除一张加油卡
 */
public class DelOilCardThread extends Thread {
	private Handler mHandler;
	private int delOilCardSuccessCode, delOilCardErrorCode;
	private String id;

	public DelOilCardThread(Handler mHandler, int delOilCardSuccessCode, int delOilCardErrorCode, String id) {
		super();
		this.mHandler = mHandler;
		this.delOilCardSuccessCode = delOilCardSuccessCode;
		this.delOilCardErrorCode = delOilCardErrorCode;
		this.id = id;
	}

	@Override
	public void run() {
		try {
			// Values are concatenated without URLEncoder here; sendHTTPRequestSimple only
			// percent-encodes spaces, control and non-ASCII characters, and '#'.
			String url = "http://203.0.113.10:8081/assistant/del_oil_card.php?uid="
					+ MyApplication.getCurrentUser().uid + "&password="
					+ MyApplication.getCurrentUser().password + "&id=" + id;
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				mHandler.sendEmptyMessage(delOilCardSuccessCode);
			} else {
				mHandler.sendEmptyMessage(delOilCardErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(delOilCardErrorCode);
			e.printStackTrace();
		}
	}
}
