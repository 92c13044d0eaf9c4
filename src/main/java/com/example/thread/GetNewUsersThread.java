/*
 * Requests a page of user records, given by a begin offset and a number count, from the new-users
 * endpoint. On a "success" status it posts the success code with a List<UserBean> built entry by
 * entry; in every other case it posts the error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.UserBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNewUsersThread extends Thread {
	private int getNewUsersSuccessCode;
	private int begin, number, getNewUsersErrorCode;
	private Handler mHandler;

	public GetNewUsersThread(int begin, int number, Handler mHandler, int getNewUsersSuccessCode,
			int getNewUsersErrorCode) {
		super();
		this.begin = begin;
		this.number = number;
		this.mHandler = mHandler;
		this.getNewUsersSuccessCode = getNewUsersSuccessCode;
		this.getNewUsersErrorCode = getNewUsersErrorCode;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("begin", String.valueOf(begin));
			parmas.put("number", String.valueOf(number));

			String url = "http://203.0.113.1:8081/assistant/get_new_users.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			// Any status other than exactly "success" counts as failure and the data array is not
			// read.
			if ("success".equals(status)) {
				List<UserBean> userList = new ArrayList<UserBean>();

				JSONArray jsonUsers = jsonResult.getJSONArray("data");
				for (int i = 0; i < jsonUsers.length(); i++) {
					userList.add(JsonConvert.jsonUser2UserBean(jsonUsers.getJSONObject(i)));
				}
				mHandler.obtainMessage(getNewUsersSuccessCode, userList).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(getNewUsersErrorCode);
			}

		} catch (Exception e) {
			// Unlike most threads here, the exception is dropped without a stack trace, so a parse
			// or network error shows up only as the error code.
			mHandler.sendEmptyMessage(getNewUsersErrorCode);
		}
	}

}
