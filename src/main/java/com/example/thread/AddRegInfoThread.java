/*
 * Submits a mail address, user name and password to the registration endpoint on a background
 * thread and reports the outcome to the given Handler by message code. Success sends an empty
 * message. A server "exists" status, any other status and any exception all send the error code,
 * told apart by arg1 values of 100, 200 and 0.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提交注册信息,服务器向邮箱发送验证码
 */
public class AddRegInfoThread extends Thread {
	private Handler mHandler;
	private int addRegInfoSuccessCode;
	private int addRegInfoErrorCode;

	private String mail;
	private String username;
	private String password;

	public AddRegInfoThread(Handler mHandler, int addRegInfoSuccessCode, int addRegInfoErrorCode,
			String mail, String username, String password) {
		super();
		this.mHandler = mHandler;
		this.addRegInfoSuccessCode = addRegInfoSuccessCode;
		this.addRegInfoErrorCode = addRegInfoErrorCode;
		this.mail = mail;
		this.username = username;
		this.password = password;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("mail", mail);
			parmas.put("username", username);
			parmas.put("password", password);
			// Each value passes through URLEncoder in mapToURLParams, so a name or password
			// containing '&' or '=' cannot split into extra query parameters.
			String url = "http://203.0.113.10:8081/assistant/add_reg_info.php?" + NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");
			if ("success".equals(status)) {
				mHandler.sendEmptyMessage(addRegInfoSuccessCode);
			} else if ("exists".equals(status)) {
				// 邮箱已被注册
				mHandler.obtainMessage(addRegInfoErrorCode, 100, 0).sendToTarget();
			} else {
				mHandler.obtainMessage(addRegInfoErrorCode, 200, 0).sendToTarget();
			}
		} catch (Exception e) {
			// An exception here, such as a network failure, a body that is not JSON or a missing
			// status, reaches the handler with arg1 0, because an empty message carries no
			// arguments.
			mHandler.sendEmptyMessage(addRegInfoErrorCode);
			e.printStackTrace();
		}
	}
}
