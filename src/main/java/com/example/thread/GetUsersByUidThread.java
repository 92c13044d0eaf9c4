/*
 * Fetches the user records for the given uids string. It posts successCode with a List<UserBean>
 * in reply order, or errorCode on a status other than "success" or on any exception.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.UserBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsersByUidThread extends Thread {
	private Handler mHandler;
	private int successCode, errorCode;
	private String uids;

	public GetUsersByUidThread(Handler mHandler, int successCode, int errorCode, String uids) {
		super();
		this.mHandler = mHandler;
		this.successCode = successCode;
		this.errorCode = errorCode;
		this.uids = uids;
	}

	@Override
	public void run() {
		try {
			// uids is appended as given, without going through mapToURLParams; a null uids becomes
			// the text "null" in the query.
			String url = "http://203.0.113.1:8081/assistant/get_users_by_uids.php?uids=" + uids;
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			if ("success".equals(status)) {
				List<UserBean> userList = new ArrayList<UserBean>();

				JSONArray jsonUsers = jsonResult.getJSONArray("data");
				// Each data entry becomes one UserBean; an empty array still yields success with
				// an empty list.
				for (int i = 0; i < jsonUsers.length(); i++) {
					userList.add(JsonConvert.jsonUser2UserBean(jsonUsers.getJSONObject(i)));
				}

				mHandler.obtainMessage(successCode, userList).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(errorCode);
			}

		} catch (Exception e) {
			mHandler.sendEmptyMessage(errorCode);
			e.printStackTrace();
		}
	}
}
