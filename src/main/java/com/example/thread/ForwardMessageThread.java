/*
 * Asks the forward endpoint to repost the post mid as the current user and reports the result to
 * the Handler. position is never sent to the server; it is only echoed back in the success
 * message. Any non-success status or exception yields an empty error message.
 */
package com.example.thread;

import android.os.Handler;

import com.example.hddriverassistant.MyApplication;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 转发一条动态,成功时arg1为新动态的mid,arg2为被转发动态在列表中的位置,obj为被转发动态的mid
 */
public class ForwardMessageThread extends Thread {
	private Handler mHandler;
	private int forwardSuccessCode, forwardErrorCode;
	private String mid;
	private int position;

	public ForwardMessageThread(Handler mHandler, int forwardSuccessCode, int forwardErrorCode,
			String mid, int position) {
		super();
		this.mHandler = mHandler;
		this.forwardSuccessCode = forwardSuccessCode;
		this.forwardErrorCode = forwardErrorCode;
		this.mid = mid;
		this.position = position;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("mid", mid);
			parmas.put("uid", MyApplication.getCurrentUser().uid);
			parmas.put("password", MyApplication.getCurrentUser().password);
			String url = "http://203.0.113.10:8081/assistant/forward_message.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				String newMid = jsonResult.getString("data");
				// Integer.valueOf needs data to be a decimal int string: "1042" gives arg1 1042,
				// while a non-numeric or out-of-range id throws NumberFormatException and is
				// reported through the error code.
				mHandler.obtainMessage(forwardSuccessCode, Integer.valueOf(newMid), position, mid).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(forwardErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(forwardErrorCode);
			e.printStackTrace();
		}
	}
}
