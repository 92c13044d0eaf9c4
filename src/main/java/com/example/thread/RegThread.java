/*
 * Registers a mail address with a code. When the server answers "success", its "data" object
 * becomes a UserBean sent as obj with the success code. Any other status, a failed request or a
 * parse error sends the empty error code instead.
 */
package com.example.thread;

import android.os.Handler;

import com.example.bean.UserBean;
import com.example.util.JsonConvert;
import com.example.util.NetWorkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegThread extends Thread {

	private Handler mHandler;
	private int regInfoSuccessCode;
	private int regInfoErrorCode;
	private String mail;
	private String code;
	

	public RegThread(Handler mHandler, int regInfoSuccessCode,
			int regInfoErrorCode, String mail, String code) {
		this.mHandler = mHandler;
		this.regInfoSuccessCode = regInfoSuccessCode;
		this.regInfoErrorCode = regInfoErrorCode;
		this.mail = mail;
		this.code = code;
	}

	@Override
	public void run() {
		try {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("mail", mail);
			parmas.put("code", code);

			String url = "http://203.0.113.10:8081/assistant/reg.php?"
					+ NetWorkUtils.mapToURLParams(parmas);
			String result = NetWorkUtils.sendHTTPRequestSimple(url);
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("status");

			if ("success".equals(status)) {
				// Only the success branch reads "data", so a failure reply need not contain it.
				jsonResult = jsonResult.getJSONObject("data");
				UserBean mUserBean = JsonConvert.jsonUser2UserBean(jsonResult);
				mHandler.obtainMessage(regInfoSuccessCode, mUserBean)
						.sendToTarget();
			} else {
				mHandler.sendEmptyMessage(regInfoErrorCode);
			}
		} catch (Exception e) {
			// Exceptions are swallowed without logging; the caller sees only the error code.
			mHandler.sendEmptyMessage(regInfoErrorCode);

		}
	}

}
