/*
 * Looks up users matching a keyword and hands the caller's Handler a List<UserBean> built from the
 * reply's "data" array, in the server's order. Any non-success status or exception sends the empty
 * error code.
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

public class SearchUserThread extends Thread {
	private Handler mHandler;
	private int searchUserSuccessCode;
	private int searchUserErrorCode;
	private String keyword;

	public SearchUserThread(Handler mHandler, int searchUserSuccessCode,
			int searchUserErrorCode, String keyword) {
		this.mHandler = mHandler;
		this.searchUserSuccessCode = searchUserSuccessCode;
		this.searchUserErrorCode = searchUserErrorCode;
		this.keyword = keyword;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("keyword", keyword);
			
			String url = "http://203.0.113.10:8081/assistant/search_user.php?"
					+ NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");

			if ("success".equals(status)) {
				JSONArray jsonUsers = json.getJSONArray("data");
				List<UserBean> users = new ArrayList<UserBean>();
				// An empty array yields an empty list that is still sent with the success code, so
				// the handler must treat zero results apart from an error.
				for (int i = 0; i < jsonUsers.length(); i++) {
					// A malformed element throws out of the loop, drops the users already
					// converted and sends the error code.
					UserBean userBean = JsonConvert
							.jsonUser2UserBean(jsonUsers.getJSONObject(i));
					users.add(userBean);
				}
				mHandler.obtainMessage(searchUserSuccessCode, users)
						.sendToTarget();
			} else {
				mHandler.sendEmptyMessage(searchUserErrorCode);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(searchUserErrorCode);
			e.printStackTrace();
		}
	}
}
