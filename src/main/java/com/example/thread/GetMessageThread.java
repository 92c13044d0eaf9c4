/*
 * Fetches a page of messages from the server on a background thread and reports the result through
 * the given Handler. The constructor used decides which messages are wanted: a user list, a ready
 * uid string, or neither, in which case no uid filter is sent. run builds the query from begin and
 * number plus the optional uid, parses the JSON reply, and posts either the success code with a
 * List<MessageBean> or the bare error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.MessageBean;
import com.example.bean.UserBean;
import com.example.hddriverassistant.MyApplication;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessageThread extends Thread {
	private Handler mHandler;
	private int getMessageSuccessCode, getMessageErrorCode;
	private List<UserBean> users;

	private int begin, number;
	private String uids;
	private boolean incMe;

	/**
	 * With this constructor, incMe decides whether the current user's uid joins the list built
	 * from users.
	 */
	public GetMessageThread(Handler mHandler, int getMessageSuccessCode, int getMessageErrorCode,
			List<UserBean> users, int begin, int number, boolean incMe) {
		this.mHandler = mHandler;
		this.getMessageSuccessCode = getMessageSuccessCode;
		this.getMessageErrorCode = getMessageErrorCode;
		this.users = users;
		this.begin = begin;
		this.number = number;
		this.incMe = incMe;
	}

	/**
	 * The uid string is sent unchanged; incMe is stored, but run only reads it when a user list
	 * was given.
	 */
	public GetMessageThread(Handler mHandler, int getMessageSuccessCode, int getMessageErrorCode, String uids,
			int begin, int number, boolean incMe) {
		super();
		this.mHandler = mHandler;
		this.getMessageSuccessCode = getMessageSuccessCode;
		this.getMessageErrorCode = getMessageErrorCode;
		this.begin = begin;
		this.number = number;
		this.uids = uids;
		this.incMe = incMe;
	}

	/**
	 * Leaves users and uids null, so run sends no uid parameter.
	 */
	public GetMessageThread(Handler mHandler, int getMessageSuccessCode, int getMessageErrorCode, int begin, int number) {
		super();
		this.mHandler = mHandler;
		this.getMessageSuccessCode = getMessageSuccessCode;
		this.getMessageErrorCode = getMessageErrorCode;
		this.begin = begin;
		this.number = number;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("begin", String.valueOf(begin));
			parmas.put("number", String.valueOf(number));
			// A user list takes precedence over a uid string. Uids are joined with trailing
			// commas, so users 3 and 5 give "3,5,". With incMe the current uid is appended
			// ("3,5,9"); otherwise the last comma is cut ("3,5").
			if (users != null) {
				uids = "";
				for (UserBean userBean : users) {
					uids += userBean.uid + ",";
				}

				if (incMe) {
					uids += MyApplication.getCurrentUser().uid;
				} else {
					// With an empty list and incMe false, uids is "" here, so this substring
					// throws and the catch posts the error code.
					uids = uids.substring(0, uids.length() - 1);
				}

				parmas.put("uid", uids);
			} else if (uids != null) {
				parmas.put("uid", uids);
			}

			String url = "http://203.0.113.1:8081/assistant/get_message.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			if ("success".equals(status)) {
				JSONArray jsonMsgs = jsonResult.getJSONArray("data");
				List<MessageBean> msgList = new ArrayList<MessageBean>();
				for (int i = 0; i < jsonMsgs.length(); i++) {
					msgList.add(JsonConvert.jsonMessage2MessageBean(jsonMsgs.getJSONObject(i)));
				}
				mHandler.obtainMessage(getMessageSuccessCode, msgList).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(getMessageErrorCode);
			}
		} catch (Exception e) {
			// Network failures, malformed JSON and a missing status or data key all end here and
			// post the error code with no payload.
			mHandler.sendEmptyMessage(getMessageErrorCode);
			e.printStackTrace();
		}
	}

}
