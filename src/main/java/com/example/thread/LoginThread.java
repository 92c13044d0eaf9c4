/*
 * Signs a user in with mail and password and reports the outcome to the given Handler. A "success"
 * reply has its "data" object turned into a UserBean sent as obj, while the error code tells cases
 * apart through arg1.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.UserBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class LoginThread extends Thread {
	private String mail;
	private String password;
	private Handler loginHandler;
	private int loginSuccessCode;
	private int loginErrorCode;

	public LoginThread(String mail, String password, Handler loginHandler,
			int loginSuccessCode, int loginErrorCode) {
		this.mail = mail;
		this.password = password;
		this.loginHandler = loginHandler;
		this.loginSuccessCode = loginSuccessCode;
		this.loginErrorCode = loginErrorCode;

	}

	@Override
	public void run() {
		
		try {
			String url = "http://203.0.113.10:8081/assistant/login.php"
					+ "?mail=" + URLEncoder.encode(mail, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8");

			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			// result is reused from here on to hold the status string.
			result = jsonResult.getString("status");

			if ("success".equals(result)) {
				jsonResult = jsonResult.getJSONObject("data");
				/* 登陆成功 */
				UserBean mUserBean = JsonConvert
						.jsonUser2UserBean(jsonResult);
				loginHandler.obtainMessage(loginSuccessCode, mUserBean)
						.sendToTarget();
			} else if ("exists".equals(result)){ 
				// arg1 100 marks an "exists" status; 200 marks any other non-success status.
				loginHandler.obtainMessage(loginErrorCode, 100, 0)
						.sendToTarget();
			}
			else{
				loginHandler.obtainMessage(loginErrorCode, 200, 0)
				.sendToTarget();
			}

		} catch (Exception e) {
			// Network or parse failures send the error code with arg1 left at 0, so the handler
			// can tell them from the 100 and 200 cases.
			loginHandler.sendEmptyMessage(loginErrorCode);
			e.printStackTrace();
		}

	}

}
