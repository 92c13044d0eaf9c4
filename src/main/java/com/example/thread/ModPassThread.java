/*
 * Sends a mail, a verification code and a new password to the server. It posts the success code
 * when the reply status is "success" and the error code otherwise. Neither message carries data,
 * and network and JSON failures also yield the error code.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModPassThread extends Thread {
	private Handler mHandler;
	private int modPassSuccessCode;
	private int modPassErrorCode;
	private String mail;
	private String password;
	private String code;

	public ModPassThread(Handler mHandler, int modPassSuccessCode,
			int modPassErrorCode, String mail, String password, String code) {
		this.mHandler = mHandler;
		this.modPassSuccessCode = modPassSuccessCode;
		this.modPassErrorCode = modPassErrorCode;
		this.mail = mail;
		this.password = password;
		this.code = code;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("mail", mail);
			parmas.put("code", code);
			parmas.put("password", password);

			String url = "http://203.0.113.10:8081/assistant/mod_pass.php?"
					+ NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");

			if ("success".equals(status)) {
				mHandler.sendEmptyMessage(modPassSuccessCode);
			}  else {
				mHandler.sendEmptyMessage(modPassErrorCode);
			}

		} catch (Exception e) {

			// The exception is dropped without logging, so the handler sees a server rejection and
			// a failed request the same way.
			mHandler.sendEmptyMessage(modPassErrorCode);

		}

	}
}
