/*
 * Sends the user's profile fields to the server. If the reply status is "success", it parses the
 * returned "data" into a new UserBean for the Handler's success code. Unlike the car update, uid
 * and password come from the bean passed in, not from the signed-in user. Other statuses and any
 * exception send the empty error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.UserBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户信息更新
 */
public class UpdateUserInfoThread extends Thread {

	private Handler mHandler;
	private UserBean mUserBean;
	private int updateUserInfoSuccessCode;
	private int updateUserInfoErrorCode;
	

	public UpdateUserInfoThread(Handler mHandler,
			UserBean mUserBean, int updateUserInfoSuccessCode,
			int updateUserInfoErrorCode) {
		this.mHandler = mHandler;
		this.mUserBean = mUserBean;
		this.updateUserInfoSuccessCode = updateUserInfoSuccessCode;
		this.updateUserInfoErrorCode = updateUserInfoErrorCode;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			//公共参数
			parmas.put("uid", mUserBean.uid);
			parmas.put("password", mUserBean.password);
			
			//数据信息
			parmas.put("username", mUserBean.username);
			parmas.put("isshowmyprivate", mUserBean.isShowMyPrivate);
			parmas.put("currentcarindex", mUserBean.currentCarIndex);
			parmas.put("sex", mUserBean.sex);
			parmas.put("phone", mUserBean.phone);
			parmas.put("firstdrive", mUserBean.firstDrive);
			parmas.put("birthday", mUserBean.birthday);
			

			String url = "http://203.0.113.10:8081/assistant/update_user_info.php?"
					+NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			if ("success".equals(status)) {
				jsonResult = jsonResult.getJSONObject("data");
				UserBean userBean = JsonConvert
						.jsonUser2UserBean(jsonResult);
				// The passed bean stays unchanged; the caller receives the server's copy as obj
				// and must apply it itself.
				mHandler.obtainMessage(updateUserInfoSuccessCode,
						userBean).sendToTarget();
			} 
			else {
				mHandler.sendEmptyMessage(updateUserInfoErrorCode);
			}

		} catch (Exception e) {

			mHandler.sendEmptyMessage(updateUserInfoErrorCode);
			e.printStackTrace();

		}

	}

}
